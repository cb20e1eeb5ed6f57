package com.lanbetra.xikou.properties;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
 * 		数据储存存取
 */
public class SharedPreferencesConfig {
	
	public synchronized Class<?> getDataConfig(Context ctx, Class<?> tClass, String configName) {
		return tClass;
	}
	
	/**
	 * The two files are separate stores, so a key saved in one is never visible through the
	 * getters of the other.
	 */
	public static final String CONFIG_NAME = "XIKOU_CONFIG";
	//用户信息专用存储SharedPreferences
	public static final String CONFIG_NAME_USERINFO = "XIKOU_CONFIG_USERINFO"; 
	
	/**
	 * 功能描述:  存入String SharedData
	 * 参数: Context context, String keyName, String keyValue
	 * 返回类型: void
	 */
	public static synchronized void saveStringConfig(Context context, String keyName, String value) {
		SharedPreferences.Editor mEditor;
		SharedPreferences mSharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		mEditor.putString(keyName, value);
		// commit() writes synchronously, unlike apply(), so the value is on disk when this
		// returns; its boolean result is dropped.
		mEditor.commit();
	}
	
	
	/**
	 * 功能描述: 获取String SharedData
	 * 参数: Context context, String keyName
	 * 返回类型: String
	 */
	public static synchronized String getStringConfig(Context context, String keyName) {
	    SharedPreferences mSharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	    // A missing key reads as "", the same as a stored empty string.
	    return mSharedPreferences.getString(keyName, "");
	}

	
	/**
	 * 功能描述: 保存用户信息  注意:必须HashMap<String, Object> 其中Object转换String
	 * 参数: Context context, HashMap<String, Object> map
	 * 返回类型: void
	 */
	public static synchronized void saveUserInfoConfig(Context context,HashMap<String, Object> map) {
		// A null map writes nothing, not even savaTime. Any exception is only logged at info
		// level, and nothing is saved if it is thrown before commit.
		try {
			if (map != null) {
				SharedPreferences mSharedPreferences = context.getSharedPreferences(CONFIG_NAME_USERINFO,Context.MODE_PRIVATE);
				SharedPreferences.Editor mEditor = mSharedPreferences.edit();
				for (Map.Entry<String, Object> maps : map.entrySet()) {
					// Every value is stored as text, so a null value becomes "null" and numbers
					// must be parsed back. Keys absent from the map keep their earlier values.
					mEditor.putString(maps.getKey(), maps.getValue()+"");
				}
				//保存时间
				mEditor.putString("savaTime", new Date().getTime() + "");
				mEditor.commit();
			}
		} catch (Exception e) {
			Log.i("savaData", e.toString());
		}

	}

	/**
	 * 功能描述: 提取用户信息
	 * 参数: Context context, String keyName
	 * 返回类型: String
	 */
	public static synchronized String getUserInfoConfig(Context context, String keyName) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(CONFIG_NAME_USERINFO, Context.MODE_PRIVATE);
		return mSharedPreferences.getString(keyName, "");
	}
	

	/**
	 * 功能描述:  读取保存的手机号
	 * 参数: context
	 * 返回类型: String
	 */
	public static synchronized String readStringConfig(Context context) {
	    SharedPreferences mSharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	    // This reads "mobile" from CONFIG_NAME, not from the user-info file.
	    return mSharedPreferences.getString("mobile", "");
	}
	
	/**
	 * 功能描述: 存入Int SharedData
	 * 参数: Context context, String keyName, Integer keyValue
	 * 返回类型: void
	 */
	public static synchronized void saveIntConfig(Context context, String keyName, Integer keyValue) {
		SharedPreferences.Editor mEditor;
		SharedPreferences mSharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		// keyValue is unboxed, so a null value throws NullPointerException.
		mEditor.putInt(keyName, keyValue);
		mEditor.commit();
	}

	/**
	 * 功能描述: 获取int SharedData
	 * 参数: Context context, String keyName
	 * 返回类型: int
	 */
	public static synchronized int getIntConfig(Context context, String keyName) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		return mSharedPreferences.getInt(keyName, 0);
	}

	/**
	 * 功能描述：保存Boolean SharedData
	 * 参数：Context context ,String keyName,boolean keyValue
	 * 返回类型：void
	 */
	public static synchronized void saveBoolConfig(Context context, String keyName, boolean keyValue) {
		SharedPreferences.Editor mEditor;
		SharedPreferences mSharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		mEditor.putBoolean(keyName, keyValue);
		mEditor.commit();
	}

	/**
	 * 功能描述: 获取boolean SharedData
	 * 参数: Context context, String keyName
	 * 返回类型: boolean
	 */
	public static synchronized boolean getBoolConfig(Context context, String keyName) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		return mSharedPreferences.getBoolean(keyName, false);
	}

	/**
	 * 功能描述: 获取boolean SharedData
	 * 参数: Context context, String keyName, Boolean default_bool
	 * 返回类型: boolean
	 */
	public static synchronized boolean getBoolConfig(Context context, String keyName, Boolean default_bool) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(CONFIG_NAME,Context.MODE_PRIVATE);
		// getBoolean takes a primitive default, so a null default_bool throws
		// NullPointerException.
		return mSharedPreferences.getBoolean(keyName, default_bool);
	}
	



}
