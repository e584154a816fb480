/*
 * Robolectric tests that drive the app from MainTabActivity through the tabs, the tea circle list,
 * publishing, login, the update download and both payment paths. Each test runs against a freshly
 * started TeaServer, which records every form it receives with its path under _path. The server
 * can be given posts or a release, or set broken. The tests poll with await until a worker
 * thread's effect appears, and use settle to allow a fixed time before checking that something did
 * not happen.
 */
package com.jalvotec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;

import com.alipay.sdk.app.PayTask;
import com.jalvotec.article.Article_Fragment;
import com.jalvotec.cricle.Cricle_Fragment;
import com.jalvotec.mall.*;
import com.jalvotec.shopcart.ShopCartActivity;
import com.jalvotec.user.UserCenter;
import com.jalvotec.util.*;
import com.jalvotec.util.select_more_imgs.imageloader.SelectedImgsActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sqlite.DBManager;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	// Lets TabHost run its own code, so that tab indicators go into the TabWidget as on a device.
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
		@Implements(TabHost.TabSpec.class)
		public static class Spec {
		}
	}

	/**
	 * onlyANewerReleaseIsOffered replaces this with a new server partway through.
	 */
	private TeaServer server;
	private Application app = RuntimeEnvironment.getApplication();
	private MainTabActivity main;
	private AutoListView list;

	@Before
	public void startServer() throws Exception {
		server = TeaServer.start();
		// Every test starts with status 6001, under which aliBuy expects the failure toast;
		// paidAliBuyEmptiesThePaidCart switches to 9000 and then 8000.
		PayTask.setResultStatus("6001");
	}

	private MainTabActivity start() {
		// setup runs the activity through create, start and resume before the list view is looked
		// up.
		main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		list = (AutoListView) main.findViewById(R.id.listview);
		return main;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper until a worker's effect shows.
	private void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 25 ms, about five seconds, each of which runs queued main-thread
		// work. After that the assertion fails the test instead of letting it hang.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void settle() throws InterruptedException {
		// A fixed wait, used for checks that something did not happen, such as no further page
		// request.
		Thread.sleep(300);
		idle();
	}

	private long count(String path, String key, String value) {
		// value.equals returns false for a form that lacks key, so such forms are not counted.
		return server.received.stream().filter(f -> f.get("_path").equals(path) && value.equals(f.get(key))).count();
	}

	// The WeChat app's stand-in: a package named com.tencent.mm.
	private void installWeChat() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void drag(float fromY, float toY) {
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Twelve events: a press at fromY, ten moves ending at toY, and a release at toY.
			// drag(10, 300) therefore releases 290 pixels below the press, past AutoListView's 100
			// pixel pull threshold.
			list.dispatchTouchEvent(MotionEvent.obtain(0, i, action, 50, fromY + (toY - fromY) * Math.min(i, 10) / 10, 0));
		}
	}

	private int color(TabWidget tabs, int i) {
		// getCurrent picks the drawable for the tab's present state, which the cast takes to be a
		// plain colour.
		return ((ColorDrawable) tabs.getChildTabViewAt(i).getBackground().getCurrent()).getColor();
	}

	// The start, four tabs (also the README's start command).
	@Test
	public void startShowsFourTabsWithTheTeaCircleOpen() {
		TabWidget tabs = ((FragmentTabHost) start().findViewById(android.R.id.tabhost)).getTabWidget();
		String[] names = { "茶友圈", "阅读", "商店", "用户中心" };
		int[] icons = { R.drawable.tab_selfinfo_btn, R.drawable.tab_square_btn, R.drawable.tab_home_btn, R.drawable.tab_message_btn };
		assertEquals(4, tabs.getTabCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.textview)).getText());
			assertEquals(icons[i], shadowOf(((ImageView) tabs.getChildTabViewAt(i).findViewById(R.id.imageview)).getDrawable()).getCreatedFromResId());
		}
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof Cricle_Fragment);
		assertTrue(list.isShown());
		// After start, Keys must hold the package name, version name and version code.
		assertEquals("com.jalvotec.mall 1.3 3", Keys.PK_Name + " " + Keys.PK_Version + " " + Keys.PK_Code);
		android.util.DisplayMetrics screen = main.getResources().getDisplayMetrics();
		assertEquals(screen.widthPixels + "x" + screen.heightPixels, Keys.PixelsWidth + "x" + Keys.PixelsHeight);
	}

	@Test
	public void choosingATabShowsItsPageAndMarksIt() {
		TabWidget tabs = ((FragmentTabHost) start().findViewById(android.R.id.tabhost)).getTabWidget();
		Class<?>[] pages = { Cricle_Fragment.class, Article_Fragment.class, Mall_Fragment.class, UserCenter.class };
		for (int i = 1; i < 4; i++) {
			tabs.getChildTabViewAt(i).performClick();
			main.getSupportFragmentManager().executePendingTransactions();
			assertTrue(pages[i].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)));
			for (int j = 0; j < 4; j++) {
				// Only the chosen tab has its own colour; every other tab must differ from it.
				assertEquals(i == j, color(tabs, j) == color(tabs, i));
			}
		}
	}

	// The tea circle list, with a stored post and seven on the server (two pages, then an empty one).
	private void openCircle() throws Exception {
		// Seven server posts give page 0 as posts 7 to 3, page 1 as posts 2 and 1, and an empty
		// page 2. The stored post 50 comes first, so six rows show at start.
		for (int i = 1; i <= 7; i++) {
			server.publish("u" + i, "mood" + i, Arrays.asList(new byte[] { 1, 2 }, new byte[] { 3 }));
		}
		new DBManager(app).Add_Publish(50, "Mood", 0, "", "", "cached", "stored", "p50", "", "image", "", "", "", "", "t", 0, 0);
		// Image caches are emptied so that picture requests reach this test's server again.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
		}
		start();
		await(() -> list.getCount() == 6);
	}

	@Test
	public void circleShowsStoredPostsAndPageZeroNewestFirst() throws Exception {
		openCircle();
		long[] ids = { 50, 7, 6, 5, 4, 3 };
		// Item ids are PublishIDs, newest first.
		for (int i = 0; i < 6; i++) assertEquals(ids[i], list.getItemIdAtPosition(i));
		View row = list.getChildAt(1);
		assertEquals("茶友u7", ((TextView) row.findViewById(R.id.nickname)).getText());
		assertEquals("mood7", ((TextView) row.findViewById(R.id.mood)).getText());
		assertEquals(2, ((LinearLayout) row.findViewById(R.id.pics)).getChildCount());
		// Waits until the server has been asked for post 7's picture 1.jpg and for its avatar.
		await(() -> server.last("/Img/p7/1.jpg") != null && server.last("/Img/head/u7.jpg") != null);
	}

	@Test
	public void pullingDownReloadsPageZeroUntilComplete() throws Exception {
		openCircle();
		// With the server broken, the pull empties the list at once, yet the failed second page 0
		// request still ends with six rows.
		server.broken = true;
		drag(10, 300);
		assertEquals(0, list.getCount());
		await(() -> count("/Tea_Cricle.aspx", "Page", "0") == 2 && list.getCount() == 6);
		server.broken = false;
		// A second pull counts only if the failed refresh was marked complete; the adapter must
		// again hold six rows.
		drag(10, 300);
		await(() -> count("/Tea_Cricle.aspx", "Page", "0") == 3 && list.getAdapter().getCount() == 6);
	}

	@Test
	public void reloadButtonTellsAndReloadsWithoutDuplicates() throws Exception {
		openCircle();
		main.findViewById(R.id.imgBtn_reload).performClick();
		assertEquals("刷新数据，请稍后...", ShadowToast.getTextOfLatestToast());
		assertSixRowsAfterReload();
	}

	private void assertSixRowsAfterReload() throws Exception {
		await(() -> count("/Tea_Cricle.aspx", "Page", "0") == 2);
		settle();
		assertEquals(6, list.getCount());
		// REPLACE by PublishID keeps the reload from duplicating stored rows.
		assertEquals(6, new DBManager(app).Get_Publish().size());
	}

	@Test
	public void loadMoreAddsPagesUntilAnEmptyOne() throws Exception {
		openCircle();
		// An upward drag scrolls to the end and loads page 1, which adds posts 2 and 1.
		drag(300, 10);
		await(() -> list.getCount() == 8);
		// Puts the last row in view, so the next drag settles at the end and asks for page 2.
		list.setSelection(7);
		drag(300, 10);
		await(() -> count("/Tea_Cricle.aspx", "Page", "2") == 1);
		settle();
		// The empty page 2 switched loading off, so this drag must not request page 3.
		drag(300, 10);
		settle();
		assertEquals(0, count("/Tea_Cricle.aspx", "Page", "3"));
		assertEquals(8, list.getCount());
	}

	// Publishing, and WeChat login.
	private AlertDialog clickPublish() {
		main.findViewById(R.id.imgBtn_publish).performClick();
		// Returns null when no dialog was shown, which the logged-in test relies on.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void publishNotLoggedInAsksForWeChatLogin() {
		start();
		AlertDialog dialog = clickPublish();
		assertEquals("首次发表，请先登录微信~~", shadowOf(dialog).getMessage());
		assertEquals(R.drawable.weixin_icon_48, shadowOf(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId());
		// The positive button tries a WeChat login; with no WeChat installed it only shows a
		// toast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("您的手机还没有安装微信", ShadowToast.getTextOfLatestToast());
		// Declining shows a toast, and neither choice starts an activity.
		clickPublish().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("未登录微信，暂时不能发茶友圈", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void publishLoggedInPutsPicturesAtTheTopOfTheList() throws Exception {
		// A stored UnionID counts as logged in, so publish opens the picker screen without a
		// dialog.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UnionID", "u9").commit();
		start();
		assertNull(clickPublish());
		Activity publish = Robolectric.buildActivity(SelectedImgsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		publish.findViewById(R.id.btn_pick).performClick();
		File one = File.createTempFile("one", ".jpg"), two = File.createTempFile("two", ".jpg");
		Files.write(one.toPath(), new byte[] { 1, 2, 3 });
		// Two picked files arrive as ClipData: the first holds bytes 1, 2, 3 and the second is
		// empty.
		ClipData picked = ClipData.newRawUri("", Uri.fromFile(one));
		picked.addItem(new ClipData.Item(Uri.fromFile(two)));
		Intent result = new Intent();
		result.setClipData(picked);
		// Delivers the picker result to the request that the pick button started.
		shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		((EditText) publish.findViewById(R.id.mood)).setText("新茶");
		publish.findViewById(R.id.btn_publish).performClick();
		// Only the new post is listed, because this test put no posts on the server.
		await(() -> list.getCount() == 1 && list.getChildAt(0) != null);
		assertEquals("新茶", ((TextView) list.getChildAt(0).findViewById(R.id.mood)).getText());
		assertEquals(2, ((LinearLayout) list.getChildAt(0).findViewById(R.id.pics)).getChildCount());
		// Bytes 1, 2, 3 travel as Img0 AQID. The server names the post after the UnionID and
		// stores the pictures as 0.jpg and 1.jpg.
		assertEquals(1, count("/Tea_Cricle.aspx", "Img0", "AQID"));
		assertEquals("茶友u9 0.jpg,1.jpg", server.posts.get(0).getString("NickName") + " " + server.posts.get(0).getString("Media"));
		assertTrue(publish.isFinishing());
	}

	@Test
	public void emptyPostIsRefused() throws Exception {
		start();
		Activity publish = Robolectric.setupActivity(SelectedImgsActivity.class);
		publish.findViewById(R.id.btn_publish).performClick();
		// Publishing with no mood and no pictures must end in this toast, with nothing listed and
		// the screen left open.
		await(() -> "发表内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getCount());
		assertFalse(publish.isFinishing());
	}

	@Test
	public void clearButtonSendsWeChatLoginOnlyWhenInstalled() {
		start();
		// Without WeChat, SendAuth returns false and starts nothing.
		assertFalse(Keys.SendAuth(main));
		assertNull(shadowOf(app).getNextStartedActivity());
		installWeChat();
		main.findViewById(R.id.imgBtn_clear).performClick();
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		// The auth request must reach the WeChat package and carry the snsapi_userinfo scope.
		assertEquals("snsapi_userinfo", sent.getExtras().getString("_wxapi_sendauth_req_scope"));
	}

	// Login at start, the update notification and its download.
	private Notification startAndGetUpdate() throws Exception {
		start();
		// Waits for the login post, then gives its reply time to be handled. The update offer is
		// notification 101, which is null when nothing was posted.
		await(() -> server.last("/User_Login.aspx") != null);
		settle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
	}

	@Test
	public void loginSendsTheDeviceAndTakesTheImageServer() throws Exception {
		// A device id starting with 46000 lets the test check the operator label derived from it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("460001234567890");
		startAndGetUpdate();
		Map<String, String> login = server.last("/User_Login.aspx");
		// weixinid is expected to be empty because no UnionID is stored.
		assertEquals("Login|460001234567890|com.jalvotec.mall|1.3|3|Official|", String.join("|", login.get("Option"),
				login.get("DeviceID"), login.get("PK_Name"), login.get("PK_Version"), login.get("PK_Code"), login.get("Channel"), login.get("weixinid")));
		assertEquals(server.url + "/Img", URLs.Image_Server);
		assertEquals("中国移动", Keys.Operater);
	}

	@Test
	public void onlyANewerReleaseIsOffered() throws Exception {
		// Release code 4 is above the app's code 3, so an offer showing both version names is
		// posted.
		server.release(4, "1.4", "mall.apk", new byte[] { 7 });
		Notification offer = startAndGetUpdate();
		assertEquals("有好茶", offer.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("点击更新有好茶 1.3->1.4", offer.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.tea_64, offer.icon);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Because of the cancelAll above, each round starts with no notification 101.
		for (int code : new int[] { 3, 4 }) { // not newer; newer, but the reply is not JSON
			server = TeaServer.start();
			server.release(code, "1.4", "mall.apk", new byte[] { 7 });
			server.broken = code == 4;
			assertNull(startAndGetUpdate());
		}
	}

	@Test
	public void updateDownloadsTheFileAndOpensTheInstaller() throws Exception {
		server.release(9, "2.0", "mall-2.0.apk", new byte[] { 1, 2, 3 });
		// Sending the notification's intent starts DownloadService with the APK's URL under /APKs.
		startAndGetUpdate().contentIntent.send();
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(server.url + "/APKs/mall-2.0.apk", download.getStringExtra("url"));
		// The service is driven by hand. Its download runs on the IntentService worker, so the
		// test waits for the installer activity.
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		File apk = new File(app.getExternalFilesDir(null), "mall-2.0.apk");
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	// Paying with AliBuy and WeiXinBuy.
	private void aliBuy(String toast) throws Exception {
		// Counting from the current total lets aliBuy be called several times within one test.
		long before = count("/Pay_Result.aspx", "PayType", "AliPay");
		main.AliBuy("A1", "明前龙井", 12.5);
		await(() -> count("/Pay_Result.aspx", "PayType", "AliPay") == before + 1 && toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unpaidAliBuyIsSignedRecordedAndFails() throws Exception {
		start();
		aliBuy("支付失败");
		// The unsigned order sent for signing holds the subject, a JSON body with MTOrderID, the
		// price and the callback URL. PayTask must then receive that same order followed by the
		// signature.
		String order = server.last("/AliBuy_Sign.aspx").get("UnSign_Data");
		assertTrue(order.contains("&subject=\"明前龙井\"&body=\"{") && order.contains("\"MTOrderID\":\"A1\"")
				&& order.contains("&total_fee=\"12.5\"&notify_url=\"" + server.url + "/AliBuy_CallBack.aspx\""));
		assertTrue(PayTask.lastOrderInfo.startsWith(order + "&sign=\""));
		// The status PayTask reports is uploaded as the pay result.
		assertEquals("6001", server.last("/Pay_Result.aspx").get("ResultStatus"));
	}

	@Test
	public void paidAliBuyEmptiesThePaidCart() throws Exception {
		start();
		// Row 1 belongs to the paying order and row 2 does not.
		Keys.dbManager.getWritableDatabase().execSQL("INSERT INTO ShopCart VALUES (1, 11, 1, 1), (2, 12, 3, 0)");
		ActivityController<ShopCartActivity> cart = Robolectric.buildActivity(ShopCartActivity.class).setup();
		PayTask.setResultStatus("9000");
		aliBuy("付款成功，请等待发货");
		// Status 9000 with the cart open closes the cart and deletes only the paying row.
		assertTrue(cart.get().isFinishing());
		Cursor left = Keys.dbManager.getReadableDatabase().rawQuery("SELECT ID FROM ShopCart", null);
		assertTrue(left.moveToFirst() && left.getInt(0) == 2 && left.getCount() == 1);
		// Once the cart is destroyed, _instance is null, and the same status gives a different
		// toast.
		cart.destroy();
		aliBuy("正在充值，请稍后……\n\n1分钟后按一下刷新按钮查看");
		// Status 8000 gives the confirming toast.
		PayTask.setResultStatus("8000");
		aliBuy("支付结果确认中");
	}

	@Test
	public void weiXinBuySendsTheServersPrepayOrderToWeChat() throws Exception {
		start().WeiXinBuy("W1", 12.5);
		// Without WeChat only a toast appears; the final count proves that no prepay request was
		// sent.
		assertEquals("您的手机还没有安装微信", ShadowToast.getTextOfLatestToast());
		installWeChat();
		main.WeiXinBuy("W1", 12.5);
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Map<String, String> prepay = server.last("/WeiXin_Prepay.aspx");
		// 12.5 is sent as 1250 fen with a body naming the order, and attach is JSON carrying
		// MTOrderID.
		assertEquals("1250|有好茶 ：订单号W1|W1", prepay.get("total_fee") + "|" + prepay.get("body") + "|"
				+ new JSONObject(prepay.get("attach")).getString("MTOrderID"));
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		// The prepay id in the WeChat request must be the one the server returned.
		assertEquals("wxW11250", sent.getExtras().getString("_wxapi_payreq_prepayid"));
		assertEquals(1, count("/WeiXin_Prepay.aspx", "out_trade_no", "W1"));
	}
}
