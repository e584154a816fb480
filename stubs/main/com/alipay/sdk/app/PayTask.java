// Stand-in for the Alipay SDK's PayTask (a billing service that is not rebuilt here).
// It pays nothing: every call answers unpaid (6001, cancelled) in the SDK's result format,
// unless a test's own call to setResultStatus chooses another status.
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Keeps the order string from the last pay call in lastOrderInfo, for a test to read.
 */
public class PayTask {
	private static String resultStatus = "6001";
	public static String lastOrderInfo;

	/**
	 * The Activity is ignored; the SDK uses it to show its payment pages.
	 */
	public PayTask(Activity activity) {
	}

	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	public String pay(String orderInfo, boolean showLoading) {
		lastOrderInfo = orderInfo;
		return "resultStatus={" + resultStatus + "};memo={stand-in};result={"
				+ ("9000".equals(resultStatus) ? orderInfo + "&success=\"true\"" : "") + "}";
	}
}
