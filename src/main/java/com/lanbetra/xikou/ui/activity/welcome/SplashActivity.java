/*
 * Decides at launch whether to show a four-page introduction or a short splash before opening
 * MainActivity. onCreate first registers for push, starts a location request, may import a login
 * saved by an older install into preferences, and starts LoginService. It then compares the app's
 * version code with the one stored under LOOK_INTRDOUCE_VERSION. A different version stores the
 * new one, asks the launcher for a home-screen shortcut through createShortCut and fills the pager
 * with four full-screen pages, the last of which opens MainActivity when tapped. A matching
 * version waits one second and opens MainActivity instead, and both paths finish this activity so
 * Back does not return here.
 */
package com.lanbetra.xikou.ui.activity.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.application.XiKouApplication;
import com.lanbetra.xikou.myservice.LoginService;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.MainPagerAdapter;
import com.lanbetra.xikou.ui.views.CustomViewPager;
import com.lanbetra.xikou.utils.ComponentValue;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.MyResource;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 欢迎界面：新版本首次打开时显示引导页，否则定时跳转到主界面
 * 
 */
public class SplashActivity extends BaseActivity  {
	private MainPagerAdapter pagerAdapter;
	private CustomViewPager viewPager;
	
	/**
	 * City name used when setup fails; onCreate only ever assigns it this same value.
	 */
	String currentCity = "长沙市";
	
	/**
	 * Pages handed to the pager adapter in display order; filled only on the introduction path.
	 */
	private ArrayList<View> pagerContents = new ArrayList<View>();
	boolean ifFirstOpenApp = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because requesting a window feature after content is
		// added throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		// Any exception in this block, such as a malformed legacy file, is caught here, so startup
		// always goes on to start the service and check the version below.
		try {
			//XG推送初始化
			XGPushManager.registerPush(getApplicationContext());
			
			//获取用户所在的城市
			LocationService.locationCity=SharedPreferencesConfig.getStringConfig(SplashActivity.this, "currentCity");
			// The saved city is placed on LocationService before the new location request is
			// started.
			LocationService.startRequestLocation(SplashActivity.this);

			
			// An empty stored mobile means no account is saved yet; the legacy file is read only
			// in that case, and only when createFile reports "success" for its path.
			String userAccount=SharedPreferencesConfig.getStringConfig(SplashActivity.this, "mobile");
			
			String path="goolgebackalipay/abc.txt";//判断该用户是否是之前的版本，保存过用户名密码
			if(userAccount.equals("")&&"success".equals(MyResource.createFile(path))){
				File file = new File(MyResource.getPhoneRootPath()+"/goolgebackalipay/abc.txt");
				// Reads the file as UTF-8 and joins all its lines with no separator, so the
				// content is handled as one string.
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				StringBuilder str = new StringBuilder();
				String readcontent = "";
				while ((readcontent = br.readLine()) != null) {
					str.append(readcontent);
				}
				br.close();
				// Splits on "/", drops the first character of the first part and the last
				// character of the second, and ignores any later parts; for example "[abc/xyz]"
				// gives "abc" and "xyz". Content with no "/" throws, and the catch below swallows
				// it.
				String[] value = str.toString().trim().split("/");
				String username=value[0].substring(1,value[0].length());
				String userpwd=value[1].substring(0,value[1].length()-1);
				userpwd=ComponentValue.decrypt(userpwd);//对用户密码解密
				// Once "mobile" is saved, the empty check above fails on later launches, so the
				// import runs at most until it first succeeds.
				SharedPreferencesConfig.saveStringConfig(SplashActivity.this,"mobile",username);
				SharedPreferencesConfig.saveStringConfig(SplashActivity.this, "userpwd",userpwd);
			}
			if (currentCity.equals("") ) {
				currentCity = "长沙市";
			}
		} catch (Exception e) {
			currentCity = "长沙市";
		}
		// 启动登录服务
		Intent loginServie = new Intent(SplashActivity.this, LoginService.class);
		// Started on both paths, before the version decides which screen to show.
		startService(loginServie);
		MobclickAgent.onResume(this, "YOUR_UMENG_APPKEY", "");
		// The version code is final so the last page's click listener can save it again.
		final String currentVersion = XiKouApplication.getInstance()
				.getVersionCode(this);
		String storeVersion = SharedPreferencesConfig.getStringConfig(
				this, Constant.LOOK_INTRDOUCE_VERSION);

		// The version is saved at once, before the user reaches the last page, so leaving the
		// introduction early still skips it on the next launch.
		if (!currentVersion.equals(storeVersion)) {
			// 保存当前的版本
			SharedPreferencesConfig.saveStringConfig(this,
					Constant.LOOK_INTRDOUCE_VERSION, currentVersion);
			createShortCut();
			// Hides the static splash image so the pager is what the user sees.
			findViewById(R.id.spalsh_img).setVisibility(View.GONE);
			viewPager =  (CustomViewPager) findViewById(R.id.vPage_introduce);
			viewPager.setHorizontalScrollBarEnabled(false);

			// One params object is shared by all four pages: each page fills the pager while its
			// image keeps its own size, centred horizontally.
			LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			LinearLayout.LayoutParams IV_lP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			LinearLayout linearLayout1 = new LinearLayout(this);
			linearLayout1.setLayoutParams(LP_FW);
			linearLayout1.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView image01 = new ImageView(this);
			image01.setLayoutParams(IV_lP);
			image01.setImageResource(R.drawable.welcome01);
			linearLayout1.addView(image01);
			linearLayout1.setBackgroundResource(R.drawable.welcome01_bg);

			LinearLayout linearLayout2 = new LinearLayout(this);
			linearLayout2.setLayoutParams(LP_FW);
			linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView image02 = new ImageView(this);
			image02.setLayoutParams(IV_lP);
			image02.setImageResource(R.drawable.welcome02);
			linearLayout2.addView(image02);
			linearLayout2.setBackgroundResource(R.drawable.welcome02_bg);

			LinearLayout linearLayout3 = new LinearLayout(this);
			linearLayout3.setLayoutParams(LP_FW);
			linearLayout3.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView image03 = new ImageView(this);
			image03.setLayoutParams(IV_lP);
			image03.setImageResource(R.drawable.welcome03);
			linearLayout3.addView(image03);
			linearLayout3.setBackgroundResource(R.drawable.welcome03_bg);

			LinearLayout linearLayout4 = new LinearLayout(this);
			linearLayout4.setLayoutParams(LP_FW);
			linearLayout4.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView image04 = new ImageView(this);
			image04.setLayoutParams(IV_lP);
			image04.setImageResource(R.drawable.welcome04);
			linearLayout4.addView(image04);
			linearLayout4.setBackgroundResource(R.drawable.welcome04_bg);
			// Only the fourth page has a click listener, so the introduction can be left only from
			// there.
			linearLayout4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 保存当前的版本
					SharedPreferencesConfig.saveStringConfig(
							SplashActivity.this, Constant.LOOK_INTRDOUCE_VERSION,
							currentVersion);
					Intent intent = new Intent();
					// IS_FIRST defaults to true, so isSplash is passed only on the very first
					// launch ever; the flag is then cleared and later version upgrades go to
					// MainActivity without it.
					if (SharedPreferencesConfig.getBoolConfig(
							SplashActivity.this, Constant.IS_FIRST, true)) {
						intent.putExtra("isSplash", true);
						SharedPreferencesConfig.saveBoolConfig(
								SplashActivity.this, Constant.IS_FIRST, false);
					}
					intent.setClass(SplashActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			});
			pagerContents.add(linearLayout1);
			pagerContents.add(linearLayout2);
			pagerContents.add(linearLayout3);
			pagerContents.add(linearLayout4);

			// The adapter also listens for page changes, and the pager gets its pages and count
			// from it.
			pagerAdapter = new MainPagerAdapter(this, pagerContents,
					pagerContents.size(), viewPager);
			pagerAdapter.setTypeFlag(1);
			viewPager.setOnPageChangeListener(pagerAdapter);
			viewPager.setAdapter(pagerAdapter);
			pagerAdapter.notifyDataSetChanged();
			ifFirstOpenApp = true;
		} else {
			// The Handler is created on the main thread, so the Runnable runs there after 1000 ms
			// and can start the activity.
			new Handler().postDelayed(
					new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent();
							intent.setClass(SplashActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}
					}, 1000);
		}
	}

	/**
	 * Broadcasts the launcher's install-shortcut action with the app name, its icon and an intent
	 * that reopens this activity; "duplicate" set to false asks the launcher not to add a second
	 * copy.
	 */
	public void createShortCut(){
		Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		//是否允许重复创建
		shortcutintent.putExtra("duplicate", false);
		//快捷方式名称
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_xikou);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		//点击快捷方式后运行的程序
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,new Intent(getApplicationContext(), SplashActivity.class));
		//发出广播
		sendBroadcast(shortcutintent);
	}
}
