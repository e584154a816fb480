/*
 * Static holder for app-wide values that other code fills in. It also has helpers that read
 * package and device details, start a WeChat login, check WeChat pay support and upload payment
 * results on a background thread.
 */
package com.jalvotec.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sqlite.DBManager;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class Keys {
	// 微信开放平台分配给本应用的AppID
	public static final String WeiXin_AppID = "wx0000000000000000";
	public static boolean Debug = false;
	public static DBManager dbManager;
	public static String WeiXin_UnionID, PK_Name, PK_Version, MobileName, DeviceID, WIFI_SSID, Operater,
			WeiXinPaySuccessTips, LocalMobileAccount, WiFiMAC;
	public static int PK_Code, PixelsWidth, PixelsHeight;

	public static String Get_Preference(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	/**
	 * Looks up this app's own package. The checked NameNotFoundException is turned into an
	 * unchecked exception, so the version getters need no throws clause.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getVersion(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static int getVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public static String GetDeviceID(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	public static String Get_Wifi_SSID(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getSSID();
	}

	// 按IMSI的前五位（MCC+MNC）判断运营商
	public static String GetOperater(String imsi) {
		// matches must cover the whole string, hence the trailing .* in each pattern. For example,
		// 460001234567890 starts with 46000 and gets the first label, a 46011 prefix gets the
		// third, and null or any other prefix gets the fallback.
		if (imsi != null) {
			if (imsi.matches("4600[027].*")) return "中国移动";
			if (imsi.matches("4600[16].*")) return "中国联通";
			if (imsi.matches("460(0[35]|11).*")) return "中国电信";
		}
		return "未知运营商";
	}

	public static boolean isWXAppInstalledAndSupported(Context context) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, WeiXin_AppID, false);
		// Both an installed WeChat and an API level of at least the SDK's pay-supported level are
		// required.
		return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
	}

	// 调起微信登录授权，没有安装微信时返回false
	public static boolean SendAuth(Context context) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, WeiXin_AppID, false);
		if (!api.isWXAppInstalled()) {
			return false;
		}
		// The app must be registered with WeChat before sendReq. The value returned tells whether
		// the request was handed over, not whether the login succeeded.
		api.registerApp(WeiXin_AppID);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "jalvotec_login";
		return api.sendReq(req);
	}

	// 在后台线程上传支付结果
	public static void Submit_Pay_Result(final String server, final String payType, final String resultStatus) {
		// The upload runs on its own thread because OkHttpPost blocks. DeviceID and PK_Name are
		// read only when the thread runs, and the reply, which is empty on failure, is only
		// logged.
		new Thread() {
			@Override
			public void run() {
				HashMap<String, Object> myParm = new HashMap<String, Object>();
				myParm.put("Option", "PayResult");
				myParm.put("PayType", payType);
				myParm.put("ResultStatus", resultStatus);
				myParm.put("DeviceID", DeviceID);
				myParm.put("PK_Name", PK_Name);
				Log.i("Keys", "上传支付结果：" + Utils.OkHttpPost(server + URLs.Pay_Result_URL, myParm));
			}
		}.start();
	}
}
