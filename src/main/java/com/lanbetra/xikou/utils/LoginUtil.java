/*
 * Logs in again through DE's user/logincheck call, using the mobile number and password stored in
 * preferences. On success the callback saves the store and member fields to preferences, sets DE's
 * user id and token, and marks islogin before it sends successwhat to the given Handler. On
 * failure it sends failwhat. In both cases the server's desc is the message object.
 */
package com.lanbetra.xikou.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 自动登录
 */
public class LoginUtil {
/**
 * Set to true on a successful login; nothing here resets it.
 */
public static boolean islogin=false;
public static boolean relogin=false;

public static void login(final Context con,final Handler mHandler,final int successwhat,final int failwhat){
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("mobile", SharedPreferencesConfig.getStringConfig(con, "mobile"));
   
    params.put("pwd", SharedPreferencesConfig.getStringConfig(con, "userpwd"));
    Log.i("serviceinfo",SharedPreferencesConfig.getStringConfig(con, "mobile")+"/");
    DE.serverCall("user/logincheck", params, new ServerCallback() {

        @Override
        public boolean serverCallback(String name, Object data, boolean status, int code, String desc,
                                      Map<String, Object> request_params) {
            System.out.println("是否登录成功:" + status);
            if (status) {
            	 Log.i("tester","desc:"+desc+"code:"+code);
            	// On success, data must be a Map whose is_store and is_member values are Integers;
            	// a missing value or one of another type makes the unboxing cast throw inside the
            	// callback.
            	Map<String,Object> map=(Map<String,Object>)data;
            	int is_store,is_member;
            	String store_info,user_name;
            	is_store=(Integer)map.get("is_store");
            	is_member=(Integer)map.get("is_member");
            	store_info=StringUtil.Object2String(map.get("store_info"));
            	user_name=StringUtil.Object2String(map.get("user_name"));
            	SharedPreferencesConfig.saveIntConfig(con, "is_store", is_store);
            	SharedPreferencesConfig.saveIntConfig(con, "is_member", is_member);
            	SharedPreferencesConfig.saveStringConfig(con, "store_info", store_info);
            	SharedPreferencesConfig.saveStringConfig(con, "user_name", user_name);
            	SharedPreferencesConfig.saveStringConfig(con, "store_id", StringUtil.Object2String(map.get("store_id")));
            	 Log.i("tester","store_info:"+store_info);
            	 DE.setUserId("" + ((Map<String, Object>) data).get("userid"));
                 // The token from the response is stored as DE's user password.
                 DE.setUserPassword("" + ((Map<String, Object>) data).get("token"));
                 islogin=true;
                 Message msg = Message.obtain();
 				// The concatenation turns a null desc into the string "null" here, while the
 				// failure branch passes desc unchanged.
 				msg.obj = "" + desc;
 				msg.what = successwhat;
 				mHandler.sendMessage(msg);
            } else {
            	Message msg = Message.obtain();
 				msg.obj = desc;
 				msg.what = failwhat;
 				mHandler.sendMessage(msg);
            }

            return false;
        }

    });
    
}

}
