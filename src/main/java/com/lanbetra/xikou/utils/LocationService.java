/*
 * Android service that, once started, runs a background loop calling getCurrentLocation every
 * second. The first call builds a LocationUtils whose listener publishes each result into the
 * static latitude, longitude and locationCity fields, into DE and into shared preferences.
 * startRequestLocation starts the service through an intent action. onDestroy ends the loop and
 * removes the location updates.
 */
package com.lanbetra.xikou.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.torbebex.mobile.de.DE;

import java.util.HashMap;
import java.util.Map;

public class LocationService extends Service {
	public static LocationService locationservice=null;
	private static Context contexts;
	//实时纬度
	public static String  latitude="0.0";
	//实时经度
	public static String longitude="0.0";
	//当前城市
	public static String locationCity="长沙市";
 private LocationUtils locationUtils;
 /**
  * Volatile so the polling thread sees the false written by stopRequestLocation and leaves its
  * loop at the next check after the current one-second sleep.
  */
 private volatile boolean runThread=false;
 Map<String, Object> params = new HashMap<String, Object>();
	/**
	 * 
	 * 单例模式
	 * @return
	 */
	private static LocationService getInstance(){
		
		if(locationservice==null){
			locationservice=new LocationService();
		}
		return locationservice;
	}
	/**
	 * 
	 * 开启请求位置信息
	 * @param context
	 */
	public static void startRequestLocation(Context context){
		// The context is cast to Activity, so passing any other kind of Context throws
		// ClassCastException.
		contexts=context;
		Intent intent=new Intent();
		intent.setAction("com.lanbetra.xikou.utils.LOCATION");
		((Activity) contexts).startService(intent);
		contexts=null;
	}
	
	/**
	 * 
	 * 实现获得位置的动作
	 */
public void RequestLocation(){
	runThread=true;
	// Each onStartCommand starts another such thread; they all share runThread, so one
	// stopRequestLocation ends every loop.
	new Thread(){
		@Override
		public void run() {
			while (runThread) {
				try {
					getCurrentLocation();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}.start();
	
}
/**
 * 
 * 停止获得位置线程
 */
public void stopRequestLocation(){
	runThread=false;
}

   /**
    * 地点定位
    */
   public void getCurrentLocation() {
		try {
			// Only the first call creates LocationUtils; later iterations of the loop find it
			// already set and return without doing anything.
			if (locationUtils == null) {
				locationUtils = new LocationUtils(LocationService.this, new LocationUtils.Loclistener() {
							@Override
							public void onStatusUpdate(int infocode) {

							}

							@Override
							public void onLocationPonitUpdate(LocationPonit locac) {
								Log.i("locations",locac.latitude+"/"+locac.longitude);
								if(!locac.latitude.equals("0.0")&&!locac.longitude.equals("0.0")){
								double[] locat=AndroidUtil.Convert_GCJ02_To_BD09(Double.valueOf(locac.latitude),Double.valueOf(locac.longitude));
								 latitude=locat[1]+"";
								 longitude=locat[0]+"";
								 // DE and the preferences receive the raw listener strings, while
								 // the static fields hold the converted values.
								 DE.setUserGpsX(locac.latitude);
								 DE.setUserGpsY(locac.longitude);
								 SharedPreferencesConfig.saveStringConfig(LocationService.this, "latitude", locac.latitude);
							     SharedPreferencesConfig.saveStringConfig(LocationService.this, "longitude", locac.longitude);

								}
							}

							@Override
							public void onLocationCityUpdate(String city, String detail) {
								locationCity=city;
								Log.i("locations",locationCity);
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RequestLocation();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This stops the SDK updates and the polling threads.
		stopRequestLocation();
		// Null when the service is destroyed before the polling thread has first run
		// getCurrentLocation.
		if(locationUtils!=null){
			locationUtils.remove();
		}
		
	}


}
