/*
 * Stand-in replacement server for the app's missing backend, on the JDK's HttpServer. It answers
 * POST /vapi/<module>/<action> (form or multipart) with {"err_code", "err_msg", "data"}, serves
 * placeholder images at /img/<name>, uploads at /upload/<name>, and the SMS codes it "sent" at
 * GET /stub/sms?mobile=... . Everything it answers is computed from the in-memory State.
 */
package com.lanbetra.xikou.stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer server;
	private final ExecutorService executor;
	private final State state;
	private final Map<String, List<Module>> modules = new HashMap<String, List<Module>>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();

	private StubServer(int port, State state) throws IOException {
		this.state = state;
		register("user", new UserModule());
		register("index", new IndexModule());
		register("otherinterface", new OtherInterfaceModule());
		register("user", new UserInfoModule());
		register("index", new GroupBuyModule());
		register("orderlist", new GroupBuyModule());
		register("circle", new CircleModule());
		register("menu", new MenuModule(false));
		register("orderlist", new MenuModule(true));
		register("serviceworker", new TechnicianModule("serviceworker"));
		register("serivceworker", new TechnicianModule("serivceworker"));
		register("orderlist", new TechnicianModule("orderlist"));
		register("treat", new TreatModule());
		register("user", new RecordsModule());
		register("index", new ShakeModule());
		register("suoping", new SuopingModule());
		register("coupon", new CouponModule());
		register("user", new MyCardsPointsModule());
		register("duihuan", new ExchangeModule());
		register("takeout", new TakeoutModule());
		register("demand", new DemandSmsModule());
		register("rora", new RoraModule());
		register("demand", new DemandModule());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (IOException e) {
					// the client went away
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					exchange.close();
				}
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	/** Adds a module to the ones that answer /vapi/<name>/; they are asked in order. */
	private void register(String name, Module module) {
		if (!modules.containsKey(name)) {
			modules.put(name, new ArrayList<Module>());
		}
		modules.get(name).add(module);
	}

	/** Binds 127.0.0.1:port (0 = a free port) with fresh seed data; returns once listening. */
	public static StubServer start(int port) throws IOException {
		String dir = System.getProperty("xikou.stub.data", "stubs/server/data");
		return new StubServer(port, State.load(new File(dir)));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public State state() {
		return state;
	}

	public String lastSmsCode(String mobile) {
		return state.lastSmsCode(mobile);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer stub = start(port);
		System.out.println("stub server on " + stub.baseUrl());
	}

	// ---- routing

	private void route(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/vapi/")) {
			api(exchange, path.substring("/vapi/".length()));
		} else if (path.startsWith("/img/") && (path.endsWith(".png") || path.endsWith(".jpg"))) {
			send(exchange, 200, "image/png", image(path.substring("/img/".length())));
		} else if (path.startsWith("/upload/") && state.upload(path.substring("/upload/".length())) != null) {
			String name = path.substring("/upload/".length());
			send(exchange, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg" : "image/jpeg",
					state.upload(name));
		} else if (path.equals("/stub/sms")) {
			String mobile = parseForm(exchange.getRequestURI().getRawQuery()).get("mobile");
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("mobile", mobile);
			answer.put("code", mobile == null ? null : state.lastSmsCode(mobile));
			send(exchange, 200, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(answer));
		} else if (path.startsWith("/stub/") && path.indexOf('/', "/stub/".length()) > 0) {
			// what only a merchant does: /stub/<module>/<action> asks the module for "stub/<action>"
			String name = path.substring("/stub/".length());
			int slash = name.indexOf('/');
			api(exchange, name.substring(0, slash) + "/stub/" + name.substring(slash + 1));
		} else {
			send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The calls that sign in or sign up: a stale token does not stop them. */
	private static final Set<String> SIGN_IN = new HashSet<String>(Arrays.asList("user/logincheck",
			"user/smscode", "user/registersave", "user/yzhm", "user/resetpwd"));

	private void api(HttpExchange exchange, String name) throws IOException {
		Req req = new Req(state, exchange.getRequestHeaders().getFirst("Host"), port());
		req.params.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(body, type, req);
		} else {
			req.params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		int slash = name.indexOf('/');
		List<Module> named = slash < 0 ? null : modules.get(name.substring(0, slash));
		try {
			Reply reply = null;
			synchronized (state) {
				if (named != null && !SIGN_IN.contains(name) && req.str("token").length() > 0 && req.optUser() == null) {
					throw new Fail(1001, "登录已失效，请重新登录");
				}
				for (int i = 0; named != null && reply == null && i < named.size(); i++) {
					reply = named.get(i).call(name.substring(slash + 1), req);
				}
			}
			if (reply == null) {
				reply = new Reply("接口不存在：" + name, null);
				answer.put("err_code", 404);
			} else {
				answer.put("err_code", 0);
			}
			answer.put("err_msg", reply.msg);
			answer.put("data", reply.data);
		} catch (Fail f) {
			answer.put("err_code", f.code);
			answer.put("err_msg", f.getMessage());
			answer.put("data", f.data);
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer.put("err_code", 500);
			answer.put("err_msg", "服务器内部错误");
			answer.put("data", null);
		}
		send(exchange, 200, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(answer));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// ---- request bodies

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (text == null || text.length() == 0) {
			return params;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (key.length() > 0) {
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** Splits the body on the boundary; parts with a filename are files, the rest text fields. */
	private static void parseMultipart(byte[] body, String contentType, Req req) {
		String boundary = null;
		for (String piece : contentType.split(";")) {
			piece = piece.trim();
			if (piece.startsWith("boundary=")) {
				boundary = piece.substring("boundary=".length()).replace("\"", "");
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int contentStart = headersEnd + 4;
			int contentEnd = Math.max(contentStart, next - 2); // CRLF before the next delimiter
			String name = headerParam(headers, "name");
			String filename = headerParam(headers, "filename");
			if (name != null) {
				byte[] content = new byte[contentEnd - contentStart];
				System.arraycopy(body, contentStart, content, 0, content.length);
				if (filename != null) {
					req.files.put(name, new Upload(filename, content));
				} else {
					req.params.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerParam(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:")) {
				continue;
			}
			for (String piece : line.split(";")) {
				piece = piece.trim();
				if (piece.startsWith(key + "=")) {
					return piece.substring(key.length() + 1).replace("\"", "");
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- placeholder images

	private synchronized byte[] image(String name) throws IOException {
		byte[] png = images.get(name);
		if (png == null) {
			int hash = name.hashCode();
			Color color = new Color(80 + (hash & 0x7f), 80 + ((hash >> 8) & 0x7f), 80 + ((hash >> 16) & 0x7f));
			BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < img.getHeight(); y++) {
				for (int x = 0; x < img.getWidth(); x++) {
					img.setRGB(x, y, color.getRGB());
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			images.put(name, png);
		}
		return png;
	}

	// ---- what modules see

	/** A module answers actions of a /vapi/<module>/ prefix; null means not one of its actions. */
	interface Module {
		Reply call(String action, Req req);
	}

	/** A successful answer: err_code 0, the message and the data. */
	static class Reply {
		final String msg;
		final Object data;

		Reply(String msg, Object data) {
			this.msg = msg;
			this.data = data;
		}
	}

	/** Thrown by a module to answer with a non-zero err_code, and data where the app reads some. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		final Object data;

		Fail(int code, String msg) {
			this(code, msg, null);
		}

		Fail(int code, String msg, Object data) {
			super(msg);
			this.code = code;
			this.data = data;
		}
	}

	static class Upload {
		final String filename;
		final byte[] bytes;

		Upload(String filename, byte[] bytes) {
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	/** One API request: its fields, files, the acting user and helpers for answers. */
	static class Req {
		final State state;
		final String host;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, Upload> files = new HashMap<String, Upload>();

		Req(State state, String host, int port) {
			this.state = state;
			this.host = host == null ? "127.0.0.1:" + port : host;
		}

		/** The field's value trimmed, or "" when absent. */
		String str(String key) {
			String value = params.get(key);
			return value == null ? "" : value.trim();
		}

		/** The field's value when it is a mobile number, else err_code 2. */
		String mobile(String key) {
			String mobile = str(key);
			if (!mobile.matches("1\\d{10}")) {
				throw new Fail(2, "请输入正确的手机号码");
			}
			return mobile;
		}

		/** The first non-empty value among the keys, or "". */
		String first(String... keys) {
			for (String key : keys) {
				if (str(key).length() > 0) {
					return str(key);
				}
			}
			return "";
		}

		/** The user of the token, or null. */
		Map<String, Object> optUser() {
			return state.userByToken(str("token"));
		}

		/** The user of the token, else err_code 1001. */
		Map<String, Object> user() {
			Map<String, Object> user = optUser();
			if (user == null) {
				throw new Fail(1001, "请先登录");
			}
			return user;
		}

		/** An absolute URL for an image file name ("a.png") or an upload path ("/upload/a.png"). */
		String url(Object file) {
			String name = file == null ? "" : String.valueOf(file);
			if (name.length() == 0 || name.startsWith("http")) {
				return name;
			}
			return "http://" + host + (name.startsWith("/") ? name : "/img/" + name);
		}

		/** The URLs of a comma-separated list of image files, comma-separated. */
		String urls(Object files) {
			StringBuilder sb = new StringBuilder();
			for (String file : String.valueOf(files == null ? "" : files).split(",")) {
				if (file.trim().length() > 0) {
					sb.append(sb.length() == 0 ? "" : ",").append(url(file.trim()));
				}
			}
			return sb.toString();
		}

		/** The requested page (page from 1, size pagesize or pageSize, default 10) of the list. */
		<T> List<T> page(List<T> all) {
			int page = Math.max(1, (int) State.number(first("page").length() == 0 ? "1" : first("page")));
			int size = (int) State.number(first("pagesize", "pageSize"));
			if (size <= 0) {
				size = 10;
			}
			int from = Math.min(all.size(), (page - 1) * size);
			return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
		}
	}
}
