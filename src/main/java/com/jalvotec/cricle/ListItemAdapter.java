/*
 * Adapts a list of tea circle posts for a ListView, reusing recycled rows and filling each with
 * the nickname, mood, time, avatar and a row of post pictures loaded through the shared
 * ImageLoader. The constructor keeps the caller's list itself, so later changes to it appear once
 * the ListView is told the data changed.
 */
package com.jalvotec.cricle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.mall.R;
import com.jalvotec.util.URLs;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<CricleItemEntity> itemEntities;

	public ListItemAdapter(Context context, ArrayList<CricleItemEntity> itemEntities) {
		this.mContext = context;
		this.itemEntities = itemEntities;
	}

	public int getCount() {
		return itemEntities.size();
	}

	public Object getItem(int position) {
		return itemEntities.get(position);
	}

	public long getItemId(int position) {
		// The row id is the PublishID, so getItemIdAtPosition yields post ids.
		return itemEntities.get(position).PublishID;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cricle_item, parent, false);
		}
		CricleItemEntity item = itemEntities.get(position);
		((TextView) convertView.findViewById(R.id.nickname)).setText(item.NickName);
		((TextView) convertView.findViewById(R.id.mood)).setText(item.Mood);
		((TextView) convertView.findViewById(R.id.time)).setText(item.PublishTime);
		ImageLoader.getInstance().displayImage(item.Head_Img, (ImageView) convertView.findViewById(R.id.head));

		// 多张图片以逗号分隔，存放在图片服务器的SubPath目录下
		LinearLayout pics = (LinearLayout) convertView.findViewById(R.id.pics);
		// A recycled row still holds the previous post's pictures, so they are removed before this
		// post's pictures are added.
		pics.removeAllViews();
		// Media of 0.jpg,1.jpg gives two 200 by 200 pixel images. An empty Media splits into one
		// empty name, which the length check skips.
		for (String media : item.Media.split(",")) {
			if (media.length() > 0) {
				ImageView pic = new ImageView(mContext);
				pics.addView(pic, new LinearLayout.LayoutParams(200, 200));
				ImageLoader.getInstance().displayImage(URLs.Image_Server + "/" + item.SubPath + "/" + media, pic);
			}
		}
		return convertView;
	}
}
