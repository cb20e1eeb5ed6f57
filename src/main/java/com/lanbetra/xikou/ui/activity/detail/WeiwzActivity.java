/*
 * Shows a web page in a full-screen WebView, picked by the "token" string passed in the launching
 * Intent. onCreate reads the token and sets up the WebView. Only when NetworkUtil reports a
 * connection does it load a page: either a fixed base address with the token appended, or the
 * token itself as a full address. The WebViewClient is attached after that first load, and
 * back-key presses walk back through the WebView history before falling through to the default
 * behaviour.
 */
package com.lanbetra.xikou.ui.activity.detail;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;

public class WeiwzActivity extends BaseActivity{
	
	private WebView webView;

	/**
	 * The token is appended here without encoding, so it becomes the value of the last query
	 * parameter exactly as received.
	 */
	private String wwzUrl = "http://wx.shop.example/index.php?g=Wap&m=Index&a=index&token=";
	private String token = "";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_weiwangzhan);
		
		webView = (WebView)findViewById(R.id.wv_shop_wwz);
		
		try {
			
			Intent mIntent = getIntent();
			if (mIntent != null) {
				token = mIntent.getStringExtra("token");
			}
			Log.i("", "token:"+token);
			
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.requestFocus();
			
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);//支持javascript
			settings.setBuiltInZoomControls(false);//不使用内置缩放控件
			settings.setSupportZoom(true);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setAllowFileAccess(true);//设置可以访问文件
			settings.setDomStorageEnabled(true);//设置支持DomStorage
			
			// A token that starts with this resource prefix is loaded as a complete address; any
			// other token, such as a plain id, is appended to wwzUrl.
			String teamDishPrefix = getResources().getString(R.string.teamdishprefix);
			if (NetworkUtil.isOnline(WeiwzActivity.this) == true) {
				if (!token.startsWith(teamDishPrefix)) {
					webView.loadUrl(wwzUrl + token);
				}else {
					webView.loadUrl(token);
				}
				
				Log.i("WebViewUrl", token);
				// Returning true means the WebView never navigates on its own. tel: and baidumap:
				// links go to other apps through ACTION_VIEW, and every other link is loaded
				// explicitly into this same WebView.
				webView.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						if (url.startsWith("tel:")) {
							Intent mIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							try {
								startActivity(mIntent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}else if (url.startsWith("baidumap:")) {
							Intent mIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							try {
								startActivity(mIntent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}else {
							webView.loadUrl(url);
						}
						Log.i("WebViewUrl", url);
						return true;
					}
					
				});
			}else {
				ToastManager.getInstance(WeiwzActivity.this).showToast("请检查你的网络");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Because canGoBack is checked first, the back key only reaches the superclass once the
		// WebView history is empty; other keys always go to the superclass.
		if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			webView.goBack();
			result = true;
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
}
