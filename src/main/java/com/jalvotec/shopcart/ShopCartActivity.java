/*
 * Shopping cart screen that publishes itself in the static _instance from onCreate until
 * onDestroy, so that other code can reach it and call Close_Page to finish it.
 */
package com.jalvotec.shopcart;

import android.app.Activity;
import android.os.Bundle;

// 购物车页面，打开期间_instance指向它，付款成功后由主页面关闭
public class ShopCartActivity extends Activity {
	public static ShopCartActivity _instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("购物车");
		_instance = this;
	}

	@Override
	protected void onDestroy() {
		_instance = null;
		super.onDestroy();
	}

	public void Close_Page() {
		finish();
	}
}
