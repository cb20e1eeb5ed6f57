/*
 * Stand-in replacement server for the app's missing backend: the live in-memory state. Tables are
 * lists of rows (String values), seeded from the JSON files of the data directory, one file per
 * table (areas.json -> "areas"). Also keeps issued tokens, SMS codes and uploaded files.
 */
package com.lanbetra.xikou.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class State {
	/** An SMS code is valid this long. */
	public static final long SMS_VALID_MS = 10 * 60 * 1000L;

	private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<String, List<Map<String, Object>>>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();

	/** Reads every *.json file of dir (a JSON array of objects) into the table of the same name. */
	public static State load(File dir) throws IOException {
		State state = new State();
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("no seed data directory: " + dir.getAbsolutePath());
		}
		ObjectMapper mapper = new ObjectMapper();
		for (File file : files) {
			String name = file.getName();
			if (!name.endsWith(".json")) {
				continue;
			}
			List<?> rows = mapper.readValue(file, List.class);
			List<Map<String, Object>> table = state.table(name.substring(0, name.length() - 5));
			for (Object row : rows) {
				Map<String, Object> copy = new LinkedHashMap<String, Object>();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) row).entrySet()) {
					copy.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
				}
				table.add(copy);
			}
		}
		for (Map<String, Object> shop : state.table("shops")) {
			state.updateRatings(shop);
		}
		return state;
	}

	public synchronized List<Map<String, Object>> table(String name) {
		List<Map<String, Object>> table = tables.get(name);
		if (table == null) {
			table = new ArrayList<Map<String, Object>>();
			tables.put(name, table);
		}
		return table;
	}

	public synchronized Map<String, Object> find(String table, String key, String value) {
		if (value == null) {
			return null;
		}
		for (Map<String, Object> row : table(table)) {
			if (value.equals(row.get(key))) {
				return row;
			}
		}
		return null;
	}

	public synchronized List<Map<String, Object>> findAll(String table, String key, String value) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : table(table)) {
			if (value != null && value.equals(row.get(key))) {
				found.add(row);
			}
		}
		return found;
	}

	/** One more than the largest numeric value of key in the table, as a String. */
	public synchronized String nextId(String table, String key) {
		long max = 0;
		for (Map<String, Object> row : table(table)) {
			try {
				max = Math.max(max, Long.parseLong(String.valueOf(row.get(key))));
			} catch (NumberFormatException e) {
				// not a numeric id
			}
		}
		return String.valueOf(max + 1);
	}

	/** Adds a row built from key/value pairs and returns it. */
	public synchronized Map<String, Object> insert(String table, Object... keyValues) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			row.put(String.valueOf(keyValues[i]), keyValues[i + 1] == null ? "" : String.valueOf(keyValues[i + 1]));
		}
		table(table).add(row);
		return row;
	}

	// ---- users and tokens

	public synchronized Map<String, Object> userByToken(String token) {
		if (token == null || token.length() == 0) {
			return null;
		}
		Map<String, Object> row = find("tokens", "token", token);
		return row == null ? null : find("users", "userid", (String) row.get("userid"));
	}

	public synchronized String issueToken(String userid) {
		String token = hex(randomBytes(16));
		insert("tokens", "token", token, "userid", userid, "createtime", now());
		return token;
	}

	/** Every token of the user stops working. */
	public synchronized void dropTokens(String userid) {
		table("tokens").removeAll(findAll("tokens", "userid", userid));
	}

	public static String hash(String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return hex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- SMS codes: rows {mobile, purpose, code, sent (ms), state new|used|stale}

	/** Sends a fresh 4-digit code; an older unused code of the same mobile and purpose turns stale. */
	public synchronized String issueSms(String mobile, String purpose) {
		for (Map<String, Object> row : table("sms")) {
			if (mobile.equals(row.get("mobile")) && purpose.equals(row.get("purpose")) && "new".equals(row.get("state"))) {
				row.put("state", "stale");
			}
		}
		String code = String.format("%04d", random.nextInt(10000));
		insert("sms", "mobile", mobile, "purpose", purpose, "code", code,
				"sent", System.currentTimeMillis(), "state", "new");
		System.out.println("[sms] " + mobile + " " + code);
		return code;
	}

	/** Uses up the code if it is the current one; else returns why it is refused. */
	public synchronized String useSms(String mobile, String purpose, String code) {
		boolean any = false;
		for (Map<String, Object> row : table("sms")) {
			if (!mobile.equals(row.get("mobile")) || !purpose.equals(row.get("purpose"))) {
				continue;
			}
			any = true;
			if (!row.get("code").equals(code)) {
				continue;
			}
			boolean expired = System.currentTimeMillis() - Long.parseLong((String) row.get("sent")) > SMS_VALID_MS;
			if ("new".equals(row.get("state")) && !expired) {
				row.put("state", "used");
				return null;
			}
		}
		for (int i = table("sms").size() - 1; i >= 0; i--) {
			Map<String, Object> row = table("sms").get(i);
			if (mobile.equals(row.get("mobile")) && purpose.equals(row.get("purpose")) && row.get("code").equals(code)) {
				return "验证码已失效，请重新获取";
			}
		}
		return any ? "验证码错误" : "请先获取验证码";
	}

	public synchronized String lastSmsCode(String mobile) {
		List<Map<String, Object>> rows = findAll("sms", "mobile", mobile);
		return rows.isEmpty() ? null : (String) rows.get(rows.size() - 1).get("code");
	}

	// ---- uploads

	public synchronized String saveUpload(String prefix, String filename, byte[] bytes) {
		String lower = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
		String ext = lower.endsWith(".png") ? ".png" : lower.endsWith(".mp3") ? ".mp3" : ".jpg";
		String name = prefix + "_" + hex(randomBytes(4)) + ext;
		uploads.put(name, bytes);
		return name;
	}

	public synchronized byte[] upload(String name) {
		return uploads.get(name);
	}

	// ---- shops

	/** Recomputes a shop's rating averages, star and comment count from its comments. */
	public synchronized void updateRatings(Map<String, Object> shop) {
		String[] keys = {"comment_service", "comment_taste", "comment_environment",
				"comment_price_performance_ratio", "comment_overal"};
		double[] sums = new double[keys.length];
		List<Map<String, Object>> comments = findAll("comments", "store_id", (String) shop.get("store_id"));
		for (Map<String, Object> c : comments) {
			for (int i = 0; i < keys.length; i++) {
				sums[i] += number(c.get(keys[i]));
			}
		}
		int n = comments.size();
		for (int i = 0; i < keys.length - 1; i++) {
			shop.put(keys[i], one(n == 0 ? 0 : sums[i] / n));
		}
		shop.put("star", one(n == 0 ? 0 : sums[keys.length - 1] / n));
		shop.put("comment_count", String.valueOf(n));
	}

	// ---- small helpers

	public static double number(Object value) {
		try {
			return Double.parseDouble(String.valueOf(value).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** One decimal, as "4.5". */
	public static String one(double value) {
		return String.format(Locale.ROOT, "%.1f", value);
	}

	/** A whole number without ".0", else the plain decimal. */
	public static String plain(double value) {
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return String.valueOf(Math.round(value * 100) / 100.0);
	}

	/** The current time as "yyyy-MM-dd HH:mm:ss". */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
	}

	public static String unixNow() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	private byte[] randomBytes(int n) {
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		return bytes;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
