/*
 * Static holder of app-wide state. User id, password, city, shop id and app id live in the
 * "global" SharedPreferences, while version, uuid and GPS values are kept in memory, beside a
 * lazily created DataEngine. setApplicationContext must be called before any method that reads
 * preferences or builds paths. getUserId starts a throttled reload the first time a non-empty id
 * is seen, and setUserId unloads the engine and re-arms that check. Per-user directories are built
 * from the app data dir and the stored user id.
 */
package com.torbebex.mobile.de;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class DE {
	/**
	 * When true, the next setUserId or setUserPassword skips its write; each of them clears the
	 * flag, so only one call is skipped.
	 */
	public static boolean isUpLoad=false;
	private static String appVersion = "";
	private static Context applicationContext = null;
	private static DataEngine dataEngine = null;
	/**
	 * Whether a reload has already been started for the current stored user.
	 */
	private static boolean isLoaded = false;
	/**
	 * Time in milliseconds of the last reload that actually ran, used by reload's 2000 ms
	 * throttle.
	 */
	private static long prevReloadTime = 0;
	private static ObjectMapper mapper = new ObjectMapper();
	/**
	 * Lookup from a type string to a Class, filled only through setClass.
	 */
	private static HashMap<String, Class> classMap = new HashMap<String, Class>();
	private static String uuid = "";
	private static String userGpsX = null;
	private static String userGpsY = null;

	public static void setAppId(String aid) {
		 setGlobalVar("appId", aid);
	}
	

	public static String getAppId() {
			return getGlobalVar("appId");	
	}

	public static void setAppVersion(String version) {
		appVersion = version;
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static String getTerminalId() {
		return Settings.Secure.getString(
				DE.getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static void setUUID(String _uuid) {
		uuid = _uuid;
	}

	public static String getUUID() {
		return uuid;
	}

	public static String getTerminalName() {
		return "Android";
	}

	public static void setEncryption(String encryption) {
		ServerEngine.setEncryption(encryption);
	}

	public static String getEncryption() {
		return ServerEngine.getEncryption();
	}



	public static String getUserId() {
		String userId = getGlobalVar("userId");
		// The first read of a non-empty id triggers reload once; later reads skip it until
		// setUserId resets isLoaded.
		if (isLoaded == false) {
			if (userId != null && userId.equals("") == false) {
				isLoaded = true;
				reload();
			}
		}
		return userId;
	}

	public static void setUserId(String uid) {
		Log.i("", "isUpLoad1:"+isUpLoad);
		if(isUpLoad==false)
		{
			// The engine is unloaded before the new id is stored, so data of the previous user is
			// dropped first.
			getDataEngine().unload();
			setGlobalVar("userId", uid);
			isLoaded = false;
		}
		isUpLoad=false;
	}
	public static String getShoperId() {
		return  getGlobalVar("shoperId");
	}


	public static void setShoperId(String uid) {
		setGlobalVar("shoperId", uid);
}
	public static String getUserPassword() {
		 String password = getGlobalVar("userPassword");
		return password;
	}

	public static void setUserPassword(String pwd) {
		Log.i("", "isUpLoad1:"+isUpLoad);
		if(isUpLoad==false)
		{
			setGlobalVar("userPassword", pwd);
		}
		isUpLoad=false;
	}
	
	/**
	 * True only when both the stored id and password are non-empty; reading the id may start a
	 * reload as a side effect.
	 */
	public static boolean isLogin() {
		String userId = getUserPassword();
		userId = getUserId();
		if (userId != null && userId.length() > 0) {
			userId = getUserPassword();
			if (userId != null && userId.length() > 0) {
				return true;
			}
		}
		return false;
	}

	public static String getUserCity() {
		String city = getGlobalVar("userCity");
		// The default applies only when nothing is stored; a stored empty string is returned as
		// is.
		if(city==null)
		{
			return "长沙市";
		}
		return getGlobalVar("userCity");
	}

	public static void setUserCity(String city) {
		setGlobalVar("userCity", city);
	}

	public static String getUserGpsX() {
		return userGpsX;
	}

	public static void setUserGpsX(String x) {
		userGpsX = x;
	}

	public static String getUserGpsY() {
		return userGpsY;
	}

	public static void setUserGpsY(String y) {
		userGpsY = y;
	}

	public static List<Object> getChildrensFromClassId(String classId) {
		return getDataEngine().getChildrensFromClassId(classId);
	}

	public static Object serverCall(String name, Map<String, Object> params,
			ServerCallback callback) {
		return ServerEngine.serverCall(name, params, callback);
	}

	public static Object serverCall(String name, Map<String, Object> params,
			String filename, File file, ServerCallback callback) {
		return ServerEngine.serverCall(name, params, filename, file, callback);
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static void setApplicationContext(Context context) {
		applicationContext = context;
	}

	/**
	 * Returns null for a key that was never written.
	 */
	public static String getGlobalVar(String key) {
		String value = getApplicationContext()
				.getSharedPreferences("global", Context.MODE_PRIVATE)
				.getString(key, null);
		return value;
	}

	public static void setifTest(boolean path) {
		SharedPreferences.Editor storage = getApplicationContext()
				.getSharedPreferences("test", Context.MODE_PRIVATE).edit();
		storage.putBoolean("open", path);
		// commit writes synchronously, so a getGlobalVar right after sees the new value.
		storage.commit();
	}

	public static boolean getifTest() {
		boolean value = getApplicationContext()
				.getSharedPreferences("test", Context.MODE_PRIVATE)
				.getBoolean("open", false);
		return value;
	}

	public static void setGlobalVar(String key, String value) {
		SharedPreferences.Editor storage = getApplicationContext()
				.getSharedPreferences("global", Context.MODE_PRIVATE).edit();
		storage.putString(key, value);
		storage.commit();
	}

	/**
	 * Created on first use and then kept for the rest of the process.
	 */
	private static DataEngine getDataEngine() {
		if (dataEngine == null) {
			dataEngine = new DataEngine();
		}
		return dataEngine;
	}

	public static String getAppPath() {
		// the app's own data folder; the package manager's copy of it is not always to be had
		return getApplicationContext().getApplicationInfo().dataDir;
	}

	/**
	 * E.g. dataDir "/data/data/app" and user "42" give "/data/data/app/42/"; with no stored id the
	 * segment reads "null".
	 */
	public static String getMainPath() {
		String app_path = getAppPath();
		return app_path + "/" + getUserId() + "/";
	}

	public static String getDataPath() {
		return getMainPath() + "DATA/";
	}

	public static String getCachePath() {
		return getMainPath() + "CACHE/";
	}

	public static String getMediaPath() {
		return getMainPath() + "MEDIA/";
	}

	/**
	 * The user directory is created before its DATA, CACHE and MEDIA subfolders.
	 */
	public static void initUserDir() {
		StorageEngine.createPath(getMainPath());
		StorageEngine.createPath(getDataPath());
		StorageEngine.createPath(getCachePath());
		StorageEngine.createPath(getMediaPath());
	}

	public static boolean serverCallback(String name,
			Map<String, Object> data, boolean success, int code,
			String desc, Map<String, Object> request_params) {
		return getDataEngine().serverCallback(name, data, success, code, desc,
				request_params);
	}

	public static String getModuleName(String moduleId) {
		String moduleName="";
		// Looks the module up by id in the "modules" array; an unknown id gives "".
		DBRecord module = DBArray.getArrayFromName("modules")
				.getFromId(moduleId);
		if(module!=null)
		{
			moduleName = module.getString("MODULE_NAME");
		}
		return moduleName;
	}

	public static void reload() {
		long now = System.currentTimeMillis();
		// E.g. after a reload at 1000 ms, a call at 2500 is skipped (1500 ≤ 2000) and a call at
		// 3001 runs (2001 > 2000).
		if (now - prevReloadTime > 2000) {
			prevReloadTime = now;
			getDataEngine().reload();
		}
	}

	public static void unload() {
		getDataEngine().unload();
	}

	/**
	 * Logs and returns null when the text cannot be mapped to c.
	 */
	public static Object fromJson(String json_string, Class c) {
		Object object = null;
		try {
			object = mapper.readValue(json_string, c);
		} catch (Exception ec) {
			Log.i("Exception-->", "ec-->" + ec.toString());
		}
		Log.i("Exception-->", "object-->" + object);
		return object;
	}

	/**
	 * Returns null when serialization fails.
	 */
	public static String toJson(Object object) {
		String json_string = null;
		try {
			json_string = mapper.writeValueAsString(object);
		} catch (Exception e) {
			Log.e("Exception-->", "toJson failed-->" + e.toString(), e);
		}
		return json_string;
	}

	public static void setClass(String type, Class cls) {
		classMap.put(type, cls);
	}

	public static Class getClass(String type) {
		return classMap.get(type);
	}

	/**
	 * Numeric text is truncated toward zero, e.g. "12.9" gives "12" and "-3.7" gives "-3".
	 * Non-numeric text is returned unchanged, and null gives "".
	 */
	public static String getStringFromNumber(Object o) {
		String result = "";
		if (o != null) {
			double number = 0.0;
			boolean isDouble = true;
			try {
				number = Double.parseDouble(o.toString());
			} catch (NumberFormatException nfe) {
				isDouble = false;
			}
			if (isDouble == false) {
				return o.toString();
			} else {
				// 数值取整后返回
				long intNumber = (long) number;
				result = String.valueOf(intNumber);
			}
		}
		return result;
	}
}
