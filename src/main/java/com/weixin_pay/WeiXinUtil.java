/*
 * Starts a WeChat payment. After checking that WeChat is installed, a worker thread asks the
 * server for a prepay order and turns the JSON reply into a PayReq, which is handed to WeChat.
 */
package com.weixin_pay;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONObject;

public class WeiXinUtil {
	// 服务器按订单生成预支付单，再通过微信发起支付，金额单位为分
	public static void WeiXinPay(Context context, final String body, final int totalFee, final String attach,
			final String detail, final String orderId) {
		final IWXAPI api = WXAPIFactory.createWXAPI(context, Keys.WeiXin_AppID, false);
		// Without WeChat the user gets a toast and no request reaches the server.
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, "您的手机还没有安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				HashMap<String, Object> myParm = new HashMap<String, Object>();
				myParm.put("Option", "Prepay");
				myParm.put("body", body);
				// totalFee is already in fen here, so a price of 12.5 arrives as 1250.
				myParm.put("total_fee", totalFee);
				myParm.put("attach", attach);
				myParm.put("detail", detail);
				myParm.put("out_trade_no", orderId);
				String reply = Utils.OkHttpPost(URLs.WeiXin_Prepay, myParm);
				try {
					JSONObject json = new JSONObject(reply);
					PayReq req = new PayReq();
					req.appId = json.getString("appid");
					req.partnerId = json.getString("partnerid");
					req.prepayId = json.getString("prepayid");
					req.nonceStr = json.getString("noncestr");
					req.timeStamp = json.getString("timestamp");
					req.packageValue = json.getString("package");
					req.sign = json.getString("sign");
					// The app is registered under the appid the server returned before the request
					// is sent.
					api.registerApp(req.appId);
					api.sendReq(req);
				} catch (Exception e) {
					// A missing field, or the empty reply from a failed post, is only logged: no
					// payment starts and the user is not told.
					Log.e("WeiXinUtil", "预支付单出错：" + reply, e);
				}
			}
		}.start();
	}
}
