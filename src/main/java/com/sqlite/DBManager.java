/*
 * SQLite store in jalvotec.db, version 1, holding cached tea circle posts and shopping cart rows.
 * SQLiteOpenHelper runs onCreate when the database is first opened. Add_Publish and Get_Publish
 * both depend on the Publish column order, which follows CricleItemEntity's fields.
 */
package com.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvotec.cricle.CricleItemEntity;

import java.util.ArrayList;
import java.util.List;

public class DBManager extends SQLiteOpenHelper {
	public DBManager(Context context) {
		super(context, "jalvotec.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Publish (PublishID INTEGER PRIMARY KEY, PublishType TEXT, Anonymous INTEGER,"
				+ " Head_Img TEXT, Phone TEXT, NickName TEXT, Mood TEXT, SubPath TEXT, Media TEXT, Media_Type TEXT,"
				+ " Province TEXT, City TEXT, District TEXT, Town TEXT, PublishTime TEXT, Say_Good INTEGER, Say_Bad INTEGER)");
		// Paying：是否在正在支付的订单里
		db.execSQL("CREATE TABLE ShopCart (ID INTEGER PRIMARY KEY, GoodsID INTEGER, Num INTEGER, Paying INTEGER)");
	}

	/**
	 * There are no upgrade steps, so raising the version number would leave the existing tables as
	 * they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 只有第1版，没有需要升级的表
	}

	// 同一PublishID再次写入时替换原记录
	public void Add_Publish(int PublishID, String PublishType, int Anonymous, String Head_Img, String Phone,
			String NickName, String Mood, String SubPath, String Media, String Media_Type, String Province,
			String City, String District, String Town, String PublishTime, int Say_Good, int Say_Bad) {
		// Values bind by position to all seventeen columns, so their order must follow the CREATE
		// TABLE. REPLACE first deletes any row with the same PublishID, so reloading a page leaves
		// no duplicates.
		getWritableDatabase().execSQL("REPLACE INTO Publish VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { PublishID, PublishType, Anonymous, Head_Img, Phone, NickName, Mood, SubPath, Media,
						Media_Type, Province, City, District, Town, PublishTime, Say_Good, Say_Bad });
	}

	public List<CricleItemEntity> Get_Publish() {
		List<CricleItemEntity> list = new ArrayList<CricleItemEntity>();
		// Rows come highest PublishID first, for example 50, 7, 6, and each column is read by its
		// index in table order.
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Publish ORDER BY PublishID DESC", null);
		while (c.moveToNext()) {
			CricleItemEntity e = new CricleItemEntity();
			e.PublishID = c.getInt(0);
			e.PublishType = c.getString(1);
			e.Anonymous = c.getInt(2);
			e.Head_Img = c.getString(3);
			e.Phone = c.getString(4);
			e.NickName = c.getString(5);
			e.Mood = c.getString(6);
			e.SubPath = c.getString(7);
			e.Media = c.getString(8);
			e.Media_Type = c.getString(9);
			e.Province = c.getString(10);
			e.City = c.getString(11);
			e.District = c.getString(12);
			e.Town = c.getString(13);
			e.PublishTime = c.getString(14);
			e.Say_Good = c.getInt(15);
			e.Say_Bad = c.getInt(16);
			list.add(e);
		}
		c.close();
		return list;
	}

	// 删除已经支付的购物车商品
	public void Delete_ShopCart_Already_Paid() {
		// For example, rows with Paying 1 and Paying 0 leave only the row with Paying 0.
		getWritableDatabase().delete("ShopCart", "Paying = 1", null);
	}
}
