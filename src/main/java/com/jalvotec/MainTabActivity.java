/*
 * Hosts the app's four bottom tabs and sets up process-wide state that other screens read through
 * static fields. onCreate fills the Keys and URLs globals (image loader, database, device and
 * package details), builds the tabs, then starts a background login that can post an update
 * notification. WeiXinBuy and AliBuy start payments. For Alipay, a worker thread has the server
 * sign the order, runs the pay call, and hands the result to mHandler on the main thread, which
 * reports the status and may clear the paid cart.
 */
package com.jalvotec;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.PayResult;
import com.alipay.SignUtils;
import com.alipay.sdk.app.PayTask;
import com.jalvotec.article.Article_Fragment;
import com.jalvotec.cricle.Cricle_Fragment;
import com.jalvotec.mall.Mall_Fragment;
import com.jalvotec.mall.R;
import com.jalvotec.shopcart.ShopCartActivity;
import com.jalvotec.user.UserCenter;
import com.jalvotec.util.DownloadService;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sqlite.DBManager;
import com.weixin_pay.WeiXinUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends FragmentActivity {
	private static final int SDK_CHECK_FLAG = 11;
	/**
	 * Used as Message.what so that mHandler can tell an Alipay result apart from other messages.
	 */
	private static final int SDK_PAY_FLAG = 10;
	private static final int Sign_Finish = 12;
	protected static final String TAG = "Main";
	/**
	 * Holds the most recently created instance, so other classes can reach this activity; each
	 * onCreate overwrites it.
	 */
	public static MainTabActivity _instance = null;
	public Context mContext;
	private LayoutInflater layoutInflater;
	private FragmentTabHost mTabHost;
	/**
	 * These three arrays are parallel and read at the same index i: fragment class, tab icon and
	 * tab label. They must keep the same length as fragmentArray, because initView loops over that
	 * length.
	 */
	private Class[] fragmentArray = { Cricle_Fragment.class,
			Article_Fragment.class, Mall_Fragment.class, UserCenter.class };
	private int[] mImageViewArray = { R.drawable.tab_selfinfo_btn,
			R.drawable.tab_square_btn, R.drawable.tab_home_btn,
			R.drawable.tab_message_btn };
	private String[] mTextviewArray = { "茶友圈", "阅读", "商店", "用户中心" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires requestWindowFeature before setContentView; calling it afterwards
		// throws at runtime.
		super.onCreate(savedInstanceState);
		// 去掉本窗口的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab_layout);

		// 确定全局只有这一个页面的变量
		_instance = this;
		mContext = this;

		// 初始化异步加载图片库
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.loading)
				.showImageOnFail(R.drawable.quit_wite).cacheInMemory(true)
				.cacheOnDisk(true).build();
		// The image loader is set up before initView, so the tab fragments can load images as soon
		// as they are created. Only the debug build adds writeDebugLogs; both builds share
		// defaultOptions.
		if (Keys.Debug) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext()).writeDebugLogs()
					.defaultDisplayImageOptions(defaultOptions).build();

			ImageLoader.getInstance().init(config);
		} else {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext())
					.defaultDisplayImageOptions(defaultOptions).build();

			ImageLoader.getInstance().init(config);
		}

		// 判断是否安装了微信
		if (Keys.isWXAppInstalledAndSupported(mContext)) {
			Log.i(TAG, "已经安装微信");
		}

		// 打开内建数据库
		Keys.dbManager = new DBManager(mContext);

		// 初始化一些全局变量方便随时调用
		Keys.WeiXin_UnionID = Keys.Get_Preference(mContext, "UnionID");
		Log.e(TAG, "Keys.WeiXin_UnionID = " + Keys.WeiXin_UnionID);
		// These Keys globals are filled before initView and the login thread, because both read
		// them; for example, the login posts PK_Name, PK_Version, PK_Code and DeviceID.
		Keys.PK_Name = mContext.getPackageName();

		Keys.PK_Version = Keys.getVersion(mContext);

		Keys.PK_Code = Keys.getVersionCode(mContext);

		Keys.MobileName = Build.MODEL;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Keys.PixelsWidth = dm.widthPixels;
		Keys.PixelsHeight = dm.heightPixels;

		// 得到设备的ID号
		Keys.DeviceID = Keys.GetDeviceID(mContext);
		Log.i(TAG, "DeviceID = " + Keys.DeviceID);

		// 得到设备的连接AP的SSID号
		Keys.WIFI_SSID = Keys.Get_Wifi_SSID(mContext);

		// 获取用户手机运营商信息
		Keys.Operater = Keys.GetOperater(Keys.DeviceID);

		// 初始化TAB页面
		initView();

		// 发送用户的登录信息到服务器
		okHttp_User_Login();

	};

	// 用户登录，在后台线程中完成，并检查是否有新版本
	public void okHttp_User_Login() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The UnionID is read again from preferences on the worker thread, so a value
				// saved since onCreate is also sent. A null UnionID is posted as an empty string
				// rather than left out of the form.
				Keys.WeiXin_UnionID = Keys.Get_Preference(mContext, "UnionID");
				HashMap<String, Object> myParm = new HashMap<String, Object>();
				myParm.put("Option", "Login");// 本机用户登录
				if (Keys.WeiXin_UnionID != null) {
					myParm.put("weixinid", Keys.WeiXin_UnionID);
				} else {
					Log.i(TAG, "没有微信UnionID");
					myParm.put("weixinid", "");
				}
				myParm.put("LoginFrom", "Main");
				myParm.put("Channel", URLs.Channel);
				myParm.put("DeviceID", Keys.DeviceID);
				myParm.put("PK_Name", Keys.PK_Name);
				myParm.put("PK_Version", Keys.PK_Version);
				myParm.put("PK_Code", Keys.PK_Code);

				// A blocking HTTP call, which is why it runs inside a new Thread and not on the
				// main thread.
				String LoginResult = Utils.OkHttpPost(URLs.User_Login, myParm);
				Log.i(TAG, "用户登录结果：" + LoginResult);

				try {
					// The reply carries ExtData as a JSON string nested in the outer JSON. A
					// missing key or malformed text goes to the catch block, which leaves
					// URLs.Image_Server unchanged and skips the update check.
					JSONObject jsonObject = new JSONObject(LoginResult);
					String ExtData = jsonObject.getString("ExtData");

					JSONObject jsonExtData = new JSONObject(ExtData);
					URLs.Image_Server = jsonExtData.getString("ImgSrv");

					int NewPK_Code = jsonExtData.getInt("NewPK_Code");
					String ApkFile = jsonExtData.getString("ApkFile");
					String NewPK_Version = jsonExtData
							.getString("NewPK_Version");
					if (Keys.Debug) {
						Log.d(TAG, "本APK版本号：" + Keys.PK_Code + "新版本号："
								+ String.valueOf(NewPK_Code) + "，版本："
								+ NewPK_Version + ",APK文件名：" + ApkFile);
					}

					// Only a strictly higher server code triggers the prompt. For example, a local
					// code of 5 and a server code of 6 notify, while 5 against 5 does not.
					if (NewPK_Code > Keys.PK_Code) {
						Log.i(TAG, "发送升级通知");
						// Called from the login worker thread, not the UI thread.
						ShowUpdateNotify(NewPK_Version, ApkFile);
					}

				} catch (JSONException e) {
					Log.i(TAG, "拆分数据出错：" + e.getMessage());
					e.printStackTrace();
				}
				
				Log.d(TAG,"关联的图片服务器："+ URLs.Image_Server);
			}
		}).start();
	}

	// 版本升级提示显示函数
	public void ShowUpdateNotify(String NewPK_Version, String ApkFile) {
		String tickerText = mContext.getResources().getText(R.string.app_name)
				.toString()
				+ "发现新版本，建议您更新！";
		String title = mContext.getResources().getText(R.string.app_name)
				.toString();
		String content = "点击更新"
				+ mContext.getResources().getText(R.string.app_name).toString()
				+ " " + Keys.PK_Version + "->" + NewPK_Version;
		int icon = R.drawable.tea_64;
		Notification notification = new Notification(icon, tickerText,
				System.currentTimeMillis());
		// Tapping the notification starts DownloadService with the APK URL in the "url" extra,
		// built as Master_Server + "/APKs/" + ApkFile.
		Intent updateinte = new Intent(mContext, DownloadService.class);
		updateinte.putExtra("url", URLs.Master_Server + "/APKs/" + ApkFile);
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0,
				updateinte, 0);
		notification.setLatestEventInfo(mContext, title, content,
				pendingIntent);
		notification.defaults = Notification.DEFAULT_SOUND;
		// FLAG_AUTO_CANCEL clears the notification once it is tapped. DEFAULT_SOUND plays the
		// default sound but sets no vibration or light.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager manager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 注意Notify的ID参数需要保证唯一
		manager.notify(101, notification);
	}

	// 初始化TAB页面
	private void initView() {
		layoutInflater = LayoutInflater.from(this);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before addTab, and R.id.realtabcontent is the container that receives the
		// fragment of the selected tab.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		int count = fragmentArray.length;
		// 装载定义好的四个主要页面菜单Tab标签到底部
		for (int i = 0; i < count; i++) {
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i])
					.setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
			// The tab's indicator view exists as child i only after addTab, so its background can
			// be set only at this point.
			mTabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.selector_tab_background);
		}
	}

	// 构建四个主要页面菜单Tab标签的内容
	private View getTabItemView(int index) {
		// The view is inflated with a null parent because the tab host attaches it later when it
		// becomes the indicator.
		View view = layoutInflater.inflate(R.layout.tab_item_view, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		imageView.setImageResource(mImageViewArray[index]);

		TextView textView = (TextView) view.findViewById(R.id.textview);
		textView.setText(mTextviewArray[index]);

		return view;
	}

	// 调用微信支付
	// 此处的扩展数据必须为JSON格式
	public void WeiXinBuy(String OrderID, double Price) {
		Log.i(TAG, "WeiXinBuy调用微信支付:订单号" + OrderID + ",价格：" + Price);

		JSONObject myExtData = new JSONObject();
		try {
			// Sends only the last segment of the package name; for example, "x.y.z" becomes "z".
			// If there is no dot, lastIndexOf returns -1, the start index becomes 0, and the whole
			// name is kept.
			myExtData.put("PK",
					Keys.PK_Name.substring(Keys.PK_Name.lastIndexOf(".") + 1));
			myExtData.put("V", Keys.PK_Version);
			myExtData.put("DID", Keys.DeviceID);
			myExtData.put("MTOrderID", OrderID);
			myExtData.put("Price", Price);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "附加数据的长度：" + myExtData.toString().length() + ","
				+ myExtData);

		// Set before the payment call, so that the result handling elsewhere can show which order
		// succeeded.
		Keys.WeiXinPaySuccessTips = "订单号" + OrderID;

		// 价格单位为分
		WeiXinUtil.WeiXinPay(
				mContext,
				"有好茶 ：订单号" + OrderID,
				(int) Math.round(Price * 100),
				myExtData.toString(),
				"商品详细列表" , OrderID);

	}

	// 调用支付宝支付
	// 此处的扩展数据必须为JSON格式
	public void AliBuy(String OrderID, String BuyTitle, double Price) {

		Log.i(TAG, "AliBuy调用支付宝:订单号" + OrderID + ",主题：" + BuyTitle + ",价格："
				+ Price);

		JSONObject myExtData = new JSONObject();
		try {
			myExtData.put("PK", Keys.PK_Name);
			myExtData.put("V", Keys.getVersion(this));
			// Unlike WeiXinBuy, this sends the full package name, LocalMobileAccount as DID and
			// the WiFi MAC, and the amount is passed as a decimal string instead of fen.
			myExtData.put("DID", Keys.LocalMobileAccount);
			myExtData.put("WiFiMAC", Keys.WiFiMAC);
			myExtData.put("MTOrderID", OrderID);
			myExtData.put("BuyTitle", BuyTitle);
			myExtData.put("Price", Price);
			myExtData.put("Body", "购买商品：" + BuyTitle);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// OrderInfo is unsigned; its signature is created on the server inside the thread below.
		String OrderInfo = SignUtils.getOrderInfo(BuyTitle,
				myExtData.toString(), String.valueOf(Price),
				URLs.AliBuy_CallBack_URL);

		new Thread() {
			@Override
			public void run() {
				// 订单信息交由服务器签名后再调用支付接口
				try {
					Log.i("SubmitOrder", "HttpPost：线程ID = "
							+ Thread.currentThread().getId());

					HashMap<String, Object> myParm = new HashMap<String, Object>();
					myParm.put("Option", "Save");
					myParm.put("PK_Version", Keys.getVersion(mContext));
					myParm.put("PK_Name", Keys.PK_Name);
					myParm.put("DeviceID", Keys.DeviceID);
					myParm.put("UnSign_Data", OrderInfo);

					String Sign_Data = Utils
							.OkHttpPost(URLs.AliBuy_Sign, myParm);
					Log.i(TAG, "PayInfo_Sign 返回:" + Sign_Data);

					// 构造PayTask 对象
					PayTask alipay = new PayTask(MainTabActivity.this);
					// 调用支付接口，获取支付结果
					String result = alipay.pay(Sign_Data, true);

					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);

				} catch (Exception e) {
					Log.i(TAG, "支付宝签名出错" + e.getMessage());
					e.printStackTrace();
				}
			}
		}.start();

	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				// 上传支付结果到服务器后台
				Keys.Submit_Pay_Result(URLs.Master_Server,"AliPay",resultStatus);

				// For "9000", the paid cart rows are deleted and the cart page closed, but only if
				// that page is still open. Otherwise the code shows the top-up message instead.
				if (TextUtils.equals(resultStatus, "9000")) {
					if (ShopCartActivity._instance != null) {
						Keys.dbManager.Delete_ShopCart_Already_Paid();// 已经支付的从订购单里删除

						ShopCartActivity._instance.Close_Page();
						Toast.makeText(mContext, "付款成功，请等待发货", Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(mContext,
								"正在充值，请稍后……\n\n1分钟后按一下刷新按钮查看", Toast.LENGTH_LONG).show();

					}
				} else if (TextUtils.equals(resultStatus, "8000")) {
					// 判断resultStatus 为“8000”则代表支付结果还在等待确认，最终交易是否成功以服务端异步通知为准
					Toast.makeText(mContext, "支付结果确认中", Toast.LENGTH_SHORT)
							.show();
				} else {
					// 其他状态代表支付失败
					Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
}
