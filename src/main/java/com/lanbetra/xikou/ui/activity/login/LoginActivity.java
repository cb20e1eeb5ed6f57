/*
 * Checks a phone number and password, saves both to preferences, and starts an asynchronous login
 * whose outcome arrives on mHandler. On success it shows the server's text and closes the screen.
 * On failure it clears the saved password and stays open. The register and forgot-password links
 * open their own screens.
 */
package com.lanbetra.xikou.ui.activity.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.LoginUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;

/**
 * 登录：手机号和密码经 LoginUtil 登录，成功后保存供自动登录使用并返回
 */
public class LoginActivity extends BaseActivity {
	private EditText et_mobile, et_pwd;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every reply, success or failure, first closes the progress dialog that login()
			// opened.
			closeProgress();
			switch (msg.what) {
			case 1: // 登录成功
				ToastManager.getInstance(LoginActivity.this).showToast(msg.obj.toString());
				finish();
				break;
			case 2: // 登录失败
				// Clearing the stored password on failure keeps a rejected password out of
				// preferences.
				SharedPreferencesConfig.saveStringConfig(LoginActivity.this, "userpwd", "");
				// A blank failure text is shown as a network problem.
				ToastManager.getInstance(LoginActivity.this).showToast(
						StringUtil.isBlank(msg.obj) ? "登录失败，请检查你的网络" : msg.obj.toString());
				break;
			default:
				break;
			}
		}
	};

	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.login_btn:
				login();
				break;
			case R.id.linear_register:
				startActivity(new Intent(LoginActivity.this, RegistActivity.class));
				break;
			case R.id.linear_forgetpwd:
				startActivity(new Intent(LoginActivity.this, ForgetPWDActivity.class));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		et_mobile = (EditText) findViewById(R.id.login_usernam_input_et);
		et_pwd = (EditText) findViewById(R.id.login_password_input_et);
		// Prefills the phone field with a value read from preferences.
		et_mobile.setText(SharedPreferencesConfig.readStringConfig(this));
		findViewById(R.id.login_btn).setOnClickListener(listener);
		findViewById(R.id.linear_register).setOnClickListener(listener);
		findViewById(R.id.linear_forgetpwd).setOnClickListener(listener);
	}

	private void login() {
		String mobile = et_mobile.getText().toString().trim();
		// The password is not trimmed, so leading and trailing spaces are kept.
		String pwd = et_pwd.getText().toString();
		// The checks run in order: phone format, non-blank password, then connectivity. Only the
		// first failing check is shown as a toast, and nothing is saved or sent.
		if (!PhoneUtils.isPhoneNum(mobile)) {
			ToastManager.getInstance(this).showToast("请输入正确的手机号码");
		} else if (StringUtil.isBlank(pwd)) {
			ToastManager.getInstance(this).showToast("请输入密码");
		} else if (!NetworkUtil.isOnline(this)) {
			ToastManager.getInstance(this).showToast("请检查你的网络连接");
		} else {
			SharedPreferencesConfig.saveStringConfig(this, "mobile", mobile);
			SharedPreferencesConfig.saveStringConfig(this, "userpwd", pwd);
			showProgress("正在登录...");
			// The credentials are stored before this call. Codes 1 and 2 are the what values that
			// handleMessage treats as success and failure.
			LoginUtil.login(this, mHandler, 1, 2);
		}
	}
}
