/*
 * Public-field record of one tea circle post, whose fields match the Publish table columns that
 * DBManager.Get_Publish fills and ListItemAdapter shows.
 */
package com.jalvotec.cricle;

// 茶友圈的一条发表
public class CricleItemEntity {
	public int PublishID, Anonymous, Say_Good, Say_Bad;
	public String PublishType, Head_Img, Phone, NickName, Mood, SubPath, Media, Media_Type, Province, City,
			District, Town, PublishTime;
}
