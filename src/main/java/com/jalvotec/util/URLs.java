/*
 * Server address table. Master_Server comes from the jalvotec.server system property, and the
 * absolute URLs are joined to it once when the class loads, so a later change to Master_Server
 * leaves them unchanged; callers join the relative paths themselves.
 */
package com.jalvotec.util;

public class URLs {
	// 服务器地址是一项设置：-Djalvotec.server=http://主机:端口
	public static String Master_Server = System.getProperty("jalvotec.server", "http://localhost:8080");
	public static String Image_Server;
	public static String Channel = "Official";
	public static String User_Login = Master_Server + "/User_Login.aspx";
	public static String Tea_Cricle_URL = "/Tea_Cricle.aspx";
	public static String AliBuy_Sign = Master_Server + "/AliBuy_Sign.aspx";
	public static String AliBuy_CallBack_URL = Master_Server + "/AliBuy_CallBack.aspx";
	public static String Pay_Result_URL = "/Pay_Result.aspx";
	public static String WeiXin_Prepay = Master_Server + "/WeiXin_Prepay.aspx";
}
