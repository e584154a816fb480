/*
 * Screen for a new tea circle post. The pick button asks for one or more images, and the returned
 * URIs replace the current selection. The publish button reads each image on a worker thread and
 * posts the mood and the images as Base64 form fields. It then either passes the server's error
 * code to Cricle_Fragment._instance or tells it the post finished and closes the screen.
 */
package com.jalvotec.util.select_more_imgs.imageloader;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.jalvotec.cricle.Cricle_Fragment;
import com.jalvotec.mall.R;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

// 选择图片、填写心情，发表到茶友圈
public class SelectedImgsActivity extends Activity {
	/**
	 * Request code that onActivityResult checks, so that other results are ignored.
	 */
	private static final int Pick_Imgs = 1;
	private ArrayList<Uri> imgs = new ArrayList<Uri>();
	private EditText editMood;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selected_imgs);
		editMood = (EditText) findViewById(R.id.mood);
		findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				startActivityForResult(intent, Pick_Imgs);
			}
		});
		findViewById(R.id.btn_publish).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Publish(editMood.getText().toString());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != Pick_Imgs || resultCode != RESULT_OK || data == null) {
			return;
		}
		imgs.clear();
		// Several picked images arrive as ClipData, while a single one may come only as the intent
		// data, so both are checked.
		ClipData clip = data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				imgs.add(clip.getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			imgs.add(data.getData());
		}
	}

	// 在后台线程读取图片并提交，图片以Base64文本随表单提交
	private void Publish(final String mood) {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, Object> myParm = new HashMap<String, Object>();
				myParm.put("Option", "Publish");
				// The UnionID preference may be absent, in which case OkHttpPost sends the text
				// null.
				myParm.put("weixinid", Keys.Get_Preference(SelectedImgsActivity.this, "UnionID"));
				myParm.put("DeviceID", Keys.DeviceID);
				myParm.put("Mood", mood);
				myParm.put("ImgCount", imgs.size());
				try {
					for (int i = 0; i < imgs.size(); i++) {
						InputStream in = getContentResolver().openInputStream(imgs.get(i));
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0;) {
							bytes.write(buffer, 0, n);
						}
						in.close();
						// Each image is read whole into memory and sent as Img0, Img1 and so on,
						// alongside ImgCount. NO_WRAP keeps line breaks out of the text, so bytes
						// 1, 2, 3 become AQID.
						myParm.put("Img" + i, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
					}
					JSONObject reply = new JSONObject(Utils.OkHttpPost(URLs.Master_Server + URLs.Tea_Cricle_URL, myParm));
					// A non-zero Code is the server's refusal and is passed on together with its
					// Msg.
					if (reply.getInt("Code") != 0) {
						Cricle_Fragment._instance.Publish_Error(reply.getInt("Code"), reply.getString("Msg"));
						return;
					}
				} catch (Exception e) {
					// Read errors and unparseable replies end up here with code -1; this includes
					// the empty text OkHttpPost returns on failure.
					Cricle_Fragment._instance.Publish_Error(-1, "发表失败：" + e.getMessage());
					return;
				}
				// Success is reported on the UI thread before the screen closes.
				runOnUiThread(new Runnable() {
					public void run() {
						Cricle_Fragment._instance.Publish_Finish();
						finish();
					}
				});
			}
		}.start();
	}
}
