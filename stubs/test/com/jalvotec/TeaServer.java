// Stand-in for the app's server, which can't be had here: a MockWebServer Dispatcher on loopback that
// does the server's work for the app's requests and records each one.
package com.jalvotec;

import com.jalvotec.util.Keys;

import java.math.BigInteger;
import java.net.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.*;
import okio.Buffer;

import org.json.*;

/**
 * One MockWebServer is started once and shared by every instance, and each start() call swaps in a
 * new dispatcher, so only the newest instance's state answers requests. dispatch() form-decodes
 * the body and files it in received. GET requests are then served from the files that release()
 * and publish() stored, with a 404 for unknown paths. Other requests get a reply chosen by path in
 * reply(), or an HTML body while broken is set. Lists are copy-on-write, so tests can read them
 * while requests arrive.
 */
public class TeaServer extends Dispatcher {
	private static final int PAGE_SIZE = 5;
	private static MockWebServer server;
	private static PrivateKey signKey;
	public final String url = System.getProperty("jalvotec.server");
	// each request's form fields and "_path"
	public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
	public final List<JSONObject> posts = new CopyOnWriteArrayList<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private int newCode;
	private String newVersion = "", apkFile = "";
	public volatile boolean broken;

	// Starts the server once, points the app at it, and gives it a fresh state.
	public static synchronized TeaServer start() throws Exception {
		if (server == null) {
			server = new MockWebServer();
			server.start(InetAddress.getLoopbackAddress(), 0);
			System.setProperty("jalvotec.server", server.url("").toString().replaceAll("/$", ""));
			signKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
		}
		TeaServer state = new TeaServer();
		server.setDispatcher(state);
		return state;
	}

	public void release(int code, String version, String file, byte[] apk) {
		newCode = code;
		newVersion = version;
		apkFile = file;
		files.put("/APKs/" + file, apk);
	}

	public synchronized JSONObject publish(String weixinid, String mood, List<byte[]> imgs) throws Exception {
		if (mood.isEmpty() && imgs.isEmpty()) {
			return new JSONObject().put("Code", 101).put("Msg", "发表内容不能为空");
		}
		int id = posts.size() + 1;
		List<String> media = new ArrayList<>();
		for (byte[] img : imgs) {
			media.add(media.size() + ".jpg");
			files.put("/Img/p" + id + "/" + media.get(media.size() - 1), img);
		}
		posts.add(new JSONObject().put("PublishID", id).put("Anonymous", 0).put("PublishType", "Mood")
				.put("HeadPortrait", url + "/Img/head/" + weixinid + ".jpg").put("Phone", "")
				.put("NickName", "茶友" + weixinid).put("Mood", mood).put("SubPath", "p" + id)
				.put("Media", String.join(",", media)).put("Media_Type", "image").put("Province", "")
				.put("City", "").put("District", "").put("Town", "").put("Say_Good", 0).put("Say_Bad", 0)
				.put("PublishTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		return new JSONObject().put("Code", 0).put("Msg", "发表成功");
	}

	public Map<String, String> last(String path) {
		return received.stream().filter(f -> f.get("_path").equals(path)).reduce((a, b) -> b).orElse(null);
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		Map<String, String> form = new HashMap<>();
		try {
			for (String pair : request.getBody().readUtf8().split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			form.put("_path", request.getPath());
			received.add(form);
			if (request.getMethod().equals("GET")) {
				byte[] file = files.get(request.getPath());
				return file == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(file));
			}
			return new MockResponse().setBody(broken ? "<html>500</html>" : reply(request.getPath(), form));
		} catch (Exception e) {
			return new MockResponse().setResponseCode(500).setBody(e.toString());
		}
	}

	private String reply(String path, Map<String, String> form) throws Exception {
		switch (path) {
		case "/User_Login.aspx":
			return new JSONObject().put("ExtData", new JSONObject().put("ImgSrv", url + "/Img").put("NewPK_Code", newCode)
					.put("NewPK_Version", newVersion).put("ApkFile", apkFile)).toString();
		case "/Tea_Cricle.aspx":
			if ("Publish".equals(form.get("Option"))) {
				List<byte[]> imgs = new ArrayList<>();
				for (int i = 0; i < Integer.parseInt(form.get("ImgCount")); i++) {
					imgs.add(Base64.getDecoder().decode(form.get("Img" + i)));
				}
				return publish(form.get("weixinid"), form.get("Mood"), imgs).toString();
			}
			List<JSONObject> newestFirst = new ArrayList<>(posts);
			Collections.reverse(newestFirst);
			int from = Math.min(Integer.parseInt(form.get("Page")) * PAGE_SIZE, newestFirst.size());
			JSONArray page = new JSONArray(newestFirst.subList(from, Math.min(from + PAGE_SIZE, newestFirst.size())));
			return new JSONObject().put("ImgSrv", url + "/Img").put("Publish", page).toString();
		case "/AliBuy_Sign.aspx":
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initSign(signKey);
			rsa.update(form.get("UnSign_Data").getBytes("UTF-8"));
			return form.get("UnSign_Data") + "&sign=\"" + URLEncoder.encode(Base64.getEncoder().encodeToString(rsa.sign()), "UTF-8")
					+ "\"&sign_type=\"RSA\"";
		case "/WeiXin_Prepay.aspx":
			Map<String, Object> pay = new TreeMap<>();
			pay.put("appid", Keys.WeiXin_AppID);
			pay.put("partnerid", "1900000109");
			pay.put("prepayid", "wx" + form.get("out_trade_no") + form.get("total_fee"));
			pay.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
			pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			pay.put("package", "Sign=WXPay");
			String text = pay.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
			byte[] md5 = MessageDigest.getInstance("MD5").digest((text + "&key=stand-in").getBytes("UTF-8"));
			return new JSONObject(pay).put("sign", String.format("%032X", new BigInteger(1, md5))).toString();
		default:
			return new JSONObject().put("Code", 0).toString();
		}
	}
}
