/*
 * Builds the unsigned Alipay mobile order string from a fixed partner and seller, a generated
 * trade number, and the caller's subject, body, price and notify URL, each inserted as given
 * inside double quotes.
 */
package com.alipay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

// 生成支付宝移动支付的订单信息（未签名，交由服务器签名）
public class SignUtils {
	// 商户的合作者身份ID和收款账号
	public static final String PARTNER = "2088000000000000";
	public static final String SELLER = "seller@example.com";

	public static String getOrderInfo(String subject, String body, String price, String notifyUrl) {
		// The trade number is ten digits of time followed by an unpadded random 0 to 99999, so it
		// runs from 11 to 15 characters; a random 42 gives 12 characters.
		String outTradeNo = new SimpleDateFormat("MMddHHmmss", Locale.getDefault()).format(new Date())
				+ new Random().nextInt(100000);
		return "partner=\"" + PARTNER + "\"&seller_id=\"" + SELLER + "\"&out_trade_no=\"" + outTradeNo
				+ "\"&subject=\"" + subject + "\"&body=\"" + body + "\"&total_fee=\"" + price
				+ "\"&notify_url=\"" + notifyUrl + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
	}
}
