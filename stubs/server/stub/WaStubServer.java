// Stand-in for the app's own backend (the *.example hosts): a small working server on this
// machine, state in memory, seeded from the JSON files in stubs/data.
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WaStubServer {

	/** The app's package: the session request's AES key is derived from it. */
	static final String APP_PACKAGE = "com.mellario.webapp";
	static final String TAG = "SDFQ34RKL";
	static final int SESSION_SECONDS = 3600;

	static WaStubServer sRunning;

	final File mDataDir;
	final Gson mGson = new Gson();
	/** Session id -> expiry time in ms. */
	final Map<String, Long> mSessions = new ConcurrentHashMap<String, Long>();
	final Map<String, Function<JsonObject, JsonObject>> mOps = new HashMap<String, Function<JsonObject, JsonObject>>();
	final SecureRandom mRandom = new SecureRandom();
	/** "appid/sessionid" -> the statistics records received. */
	final Map<String, JsonArray> mStatistics = new ConcurrentHashMap<String, JsonArray>();
	/** Suggestion and contact pairs received. */
	final java.util.List<String[]> mFeedback = new java.util.concurrent.CopyOnWriteArrayList<String[]>();
	JsonObject mApk;
	WaComments mComments;
	WaAppData mApp;
	WaNotices mNotices;

	/** Starts the server once per JVM; a port already bound by this JVM is reused. */
	public static synchronized WaStubServer start() throws Exception {
		if (null == sRunning) {
			WaStubServer server = new WaStubServer(new File(System.getProperty("stub.dir", "stubs")));
			server.listen();
			sRunning = server;
		}
		return sRunning;
	}

	WaStubServer(File dir) throws IOException {
		mDataDir = new File(dir, "data");
		mApp = new WaAppData(read("appdata.json").getAsJsonObject());
		mNotices = new WaNotices(read("notices.json").getAsJsonObject());
		mApk = read("apk.json").getAsJsonObject();
		mOps.put("/session", this::session);
		mOps.put("/appinfo", mApp::appInfo);
		mOps.put("/columnupdate", mApp::columnUpdate);
		mOps.put("/widgetupdate", mApp::widgetUpdate);
		mOps.put("/statistics", this::statistics);
		mOps.put("/apkupdate", this::apkUpdate);
		mOps.put("/search", mApp::search);
		mComments = new WaComments(read("comments.json").getAsJsonObject());
		mOps.put("/comment", mComments::handle);
		mOps.put("/feedback", this::feedback);
	}

	JsonElement read(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(mDataDir, name).toPath()),
				StandardCharsets.UTF_8));
	}

	void listen() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		HttpHandler handler = this::handle;
		if (null != System.getProperty("stub.listening")) {
			log("ports already served by this JVM, reusing them");
			return;
		}
		HttpServer http = HttpServer.create();
		bind(http, new InetSocketAddress(local, 80));
		http.createContext("/", handler);
		http.start();
		System.setProperty("stub.listening", "80");
		String store = System.getProperty("javax.net.ssl.trustStore");
		if (null == store)
			return;
		HttpsServer https = HttpsServer.create();
		bind(https, new InetSocketAddress(local, 443));
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.start();
	}

	/** Binds, waiting while an earlier test JVM that held the port is still ending. */
	static void bind(HttpServer server, InetSocketAddress address) throws Exception {
		for (int i = 0; ; i++) {
			try {
				server.bind(address, 50);
				return;
			} catch (BindException e) {
				if (i >= 600)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static void log(String line) {
		System.out.println("[stub] " + line);
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if ("GET".equals(ex.getRequestMethod())) {
				get(ex, path);
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if ("/app-cms/notice/getList".equals(path)) {
				JsonObject reply = mNotices.list(parse(body));
				log(path + " c_code=" + reply.get("c_code"));
				send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			// Asked by a test (a JVM-wide property): the next reply on this path is the given text.
			String canned = System.clearProperty("stub.reply" + path);
			if (null != canned) {
				log(path + " 200 as asked");
				send(ex, 200, "application/json", canned.getBytes(StandardCharsets.UTF_8));
				return;
			}
			Function<JsonObject, JsonObject> op = mOps.get(path);
			if (null == op) {
				log(path + " 404");
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			JsonObject req = parse(form(body).get("data"));
			JsonObject reply;
			try {
				reply = null == req ? null : op.apply(req);
			} catch (RuntimeException e) {
				reply = null;
			}
			if (null == reply)
				reply = code(500);
			if (!reply.has("tag"))
				reply.addProperty("tag", null == req || !req.has("tag") ? TAG : req.get("tag").getAsString());
			if (!reply.has("sessionidOk"))
				reply.addProperty("sessionidOk", null != req && sessionOk(req));
			log(path + " optype=" + (null == req ? null : req.get("optype")) + " code=" + reply.get("code"));
			send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			log(path + " 500 " + e);
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	void get(HttpExchange ex, String path) throws IOException {
		File f = new File(mDataDir, "img/" + new File(path).getName());
		File apk = new File(mDataDir, "apk/" + new File(path).getName());
		if (path.endsWith(".png") && f.isFile()) {
			log(path + " 200");
			send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
		} else if (path.startsWith("/apk/") && apk.isFile()) {
			byte[] all = Files.readAllBytes(apk.toPath());
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = null == range ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (from > 0) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
				log(path + " 206 from " + from);
				send(ex, 206, "application/vnd.android.package-archive", java.util.Arrays.copyOfRange(all, from, all.length));
			} else if (null != System.clearProperty("stub.cutApk")) {
				// Asked by a test (a JVM-wide property): a quarter of the file, then the connection drops.
				log(path + " 200 cut");
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(all, 0, all.length / 4);
				ex.getResponseBody().flush();
				throw new IOException("apk response cut");
			} else {
				log(path + " 200");
				send(ex, 200, "application/vnd.android.package-archive", all);
			}
		} else {
			log(path + " 404");
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> form(String body) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	static JsonObject parse(String json) {
		try {
			JsonElement e = JsonParser.parseString(json);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static JsonObject code(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		return o;
	}

	boolean sessionOk(JsonObject req) {
		JsonElement sid = req.get("sessionid");
		if (null == sid || sid.isJsonNull())
			return false;
		Long end = mSessions.get(sid.getAsString());
		return null != end && end > System.currentTimeMillis();
	}

	/** Decrypts the terminal info and issues a session id; 500 when it cannot be decrypted. */
	JsonObject session(JsonObject req) {
		JsonObject reply = new JsonObject();
		try {
			byte[] key = MessageDigest.getInstance("MD5").digest(APP_PACKAGE.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] plain = cipher.doFinal(req.get("info").getAsString().getBytes(StandardCharsets.ISO_8859_1));
			JsonObject info = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
			byte[] id = new byte[16];
			mRandom.nextBytes(id);
			StringBuilder sid = new StringBuilder();
			for (byte b : id)
				sid.append(String.format("%02x", b));
			mSessions.put(sid.toString(), System.currentTimeMillis() + SESSION_SECONDS * 1000L);
			log("session for app " + info.get("ai") + " model " + info.get("hs"));
			reply.addProperty("code", "200");
			reply.addProperty("sessionid", sid.toString());
			reply.addProperty("expire", SESSION_SECONDS);
		} catch (Exception e) {
			reply.addProperty("code", "500");
		}
		return reply;
	}

	/**
	 * Stores the records per app and session; 500 when the session is not one it issued or the
	 * count or a record is malformed.
	 */
	JsonObject statistics(JsonObject req) {
		JsonArray records = req.getAsJsonArray("records");
		if (!sessionOk(req) || records.size() != req.get("reccount").getAsInt())
			return null;
		for (JsonElement r : records)
			for (String field : new String[] { "et", "st", "sc", "ti" })
				r.getAsJsonObject().get(field).getAsLong();
		String key = req.get("appid").getAsInt() + "/" + req.get("sessionid").getAsString();
		mStatistics.computeIfAbsent(key, k -> new JsonArray()).addAll(records);
		return code(200);
	}

	/** 200 with the newest apk's facts when the client's apkversion is older, else 0. */
	JsonObject apkUpdate(JsonObject req) {
		int version = req.get("apkversion").getAsInt();
		req.get("appid").getAsInt();
		if (mApk.get("appVer").getAsInt() <= version)
			return code(0);
		JsonObject reply = code(200);
		for (String field : new String[] { "appVer", "versionName", "appName", "updateMsg" })
			reply.add(field, mApk.get(field));
		reply.addProperty("updateUrl", "https://update.example/apk/" + mApk.get("file").getAsString());
		return reply;
	}

	/** Stores a suggestion and its contact; 500 for an empty suggestion. */
	JsonObject feedback(JsonObject req) {
		String suggestion = req.get("suggestion").getAsString();
		if (suggestion.trim().isEmpty())
			return null;
		mFeedback.add(new String[] { suggestion, req.get("contact").getAsString() });
		return code(200);
	}

	public static void main(String[] args) throws Exception {
		start();
		log("listening on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}
}
