/*
 * IntentService that downloads the APK named in the url extra on its worker thread into the app's
 * external files directory, then opens the system installer on that file. A failed download is
 * logged and no installer starts.
 */
package com.jalvotec.util;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// 下载新版本的APK，完成后调起系统安装程序
public class DownloadService extends IntentService {
	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		// The file takes the URL's last path segment, so .../APKs/mall-2.0.apk becomes
		// mall-2.0.apk, overwriting any earlier file of that name.
		File apk = new File(getExternalFilesDir(null), url.substring(url.lastIndexOf('/') + 1));
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(apk)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			Log.e("DownloadService", "下载出错：" + url, e);
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK is needed to start an activity from a service context.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
	}
}
