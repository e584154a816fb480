/*
 * Posts forms through one shared OkHttpClient and returns the reply body as text.
 */
package com.jalvotec.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Utils {
	private static final OkHttpClient client = new OkHttpClient();

	// 表单方式提交，返回服务器的应答文本，失败时返回""
	public static String OkHttpPost(String url, HashMap<String, Object> params) {
		FormBody.Builder form = new FormBody.Builder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			// String.valueOf turns every value into text, so ints become digits and a null value
			// is sent as the text null.
			form.add(e.getKey(), String.valueOf(e.getValue()));
		}
		Request request = new Request.Builder().url(url).post(form.build()).build();
		// execute blocks until the reply arrives, so this must run off the main thread. An HTTP
		// error status still returns its body; only an exception gives the empty string.
		try (Response response = client.newCall(request).execute()) {
			return response.body().string();
		} catch (Exception e) {
			Log.e("Utils", "OkHttpPost " + url + " 出错：" + e);
			return "";
		}
	}
}
