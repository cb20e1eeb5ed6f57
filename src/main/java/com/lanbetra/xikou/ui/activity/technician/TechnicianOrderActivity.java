/*
 * Collects a booking for one technician (name, party size, date, time, phone and an SMS
 * verification code) and submits it after a confirmation dialog. Clicks go through one listener
 * that validates input. A Handler receives what codes, both from that listener and from the server
 * callbacks, to open the date and time pickers, show progress and toasts, and close the screen.
 * The pickers write mYear through mMinute, and updateDateDisplay and updateTimeDisplay turn those
 * into the day and time strings that the submit request joins. A 60-second TimeCount locks the
 * code button after each send request.
 */
package com.lanbetra.xikou.ui.activity.technician;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TechnicianOrderActivity extends BaseActivity {

	private EditText etDay; // 预约日期
	private EditText etTime; // 预约时间
	private Button btnGetIdenCode; // 获取短信验证码
	/**
	 * Picker state. mMonth is zero-based as in Calendar, so January is 0 and the date display adds
	 * one.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	private int mHour;
	private int mMinute;

	private EditText etName;
	private EditText etPerNum; // 人数
	private EditText etPhone;
	private EditText etIdentifyCode;

	/**
	 * Kept in step with the text fields by the two update methods and joined as day + " " + time
	 * in the submit request.
	 */
	private String time;// 预约时间 时:分
	private String day;

	private static final int DATE_DIALOG_ID = 1;
	private static final int TIME_DIALOG_ID = 2;

	/**
	 * Set from the starting intent. technician_id is sent under the key technican_id when
	 * submitting, and shop_name is only logged here.
	 */
	private String technician_id = "";
	private String shop_name = "";

	private TimeCount timeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_technician_order);
		TextView title = (TextView) findViewById(R.id.common_title_tx);
		title.setText("技师预约");
		Intent intent = getIntent();
		if (intent != null) {
			technician_id = intent.getStringExtra("technician_id");
			shop_name = intent.getStringExtra("shop_name");
		}
		Log.i("", "technician_id:" + technician_id + "  shop_name" + shop_name);
		setupView();
		addListener();
		// 60000 ms in total with 1000 ms ticks gives a 60-second lock on the code button, shown as
		// a countdown that changes each second.
		timeCount = new TimeCount(60000, 1000);// 构造CountDownTimer对象
		btnGetIdenCode.setOnClickListener(listener);
		// 获得当前时间
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		// Fills the date and time fields with the current moment, so a booking can be sent without
		// opening either picker.
		setDate();
		setTime();
	}

	private void setupView() {
		etName = (EditText) findViewById(R.id.et_technician_order_name);
		etPerNum = (EditText) findViewById(R.id.et_technician_order_number);
		etPhone = (EditText) findViewById(R.id.et_technician_order_phone);
		etIdentifyCode = (EditText) findViewById(R.id.et_technician_order_identifycode);
		etDay = (EditText) findViewById(R.id.et_technician_order_day);
		// TYPE_NULL keeps the soft keyboard from opening on the date and time fields, so taps
		// reach the listener and open the pickers instead.
		etDay.setInputType(InputType.TYPE_NULL);
		etTime = (EditText) findViewById(R.id.et_technician_order_time);
		etTime.setInputType(InputType.TYPE_NULL);
		btnGetIdenCode = (Button) findViewById(R.id.btn_technician_order_getidentifycode);
	}

	private void addListener() {
		findViewById(R.id.btn_technician_order).setOnClickListener(listener);
		findViewById(R.id.et_technician_order_day).setOnClickListener(listener);
		findViewById(R.id.et_technician_order_time).setOnClickListener(listener);
	}

	public OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.et_technician_order_day:
				// Opening the pickers is routed through the handler as what 5 and 6 rather than
				// called directly.
				handler.sendEmptyMessage(5);
				break;
			case R.id.et_technician_order_time:
				handler.sendEmptyMessage(6);
				break;
			case R.id.btn_technician_order_getidentifycode:
				if (NetworkUtil.isOnline(TechnicianOrderActivity.this)) {
					if (!PhoneUtils.isPhoneNum(etPhone.getText().toString().trim())) {
						ToastManager.getInstance(TechnicianOrderActivity.this).showToast("请输入正确的手机号");
					} else {
						getPhoneIdenCode();
						// The countdown starts as soon as the request is sent, not when the server
						// answers, so the button stays locked even when sending fails.
						timeCount.start();
					}
				} else {
					ToastManager.getInstance(TechnicianOrderActivity.this).showToast("请检查你的网络");
				}
				break;
			case R.id.btn_technician_order:
				if (NetworkUtil.isOnline(TechnicianOrderActivity.this)) {
					// Checks run in the order name, party size, time, then phone. The first
					// failure shows its toast and returns, so each tap shows at most one message.
					if (checkIsNull(etName)) {
						ToastManager.getInstance(TechnicianOrderActivity.this).showToast("请输入预约姓名");
						return;
					} else if (checkIsNull(etPerNum)) {
						ToastManager.getInstance(TechnicianOrderActivity.this).showToast("请输入预约人数");
						return;
					} else if (checkIsNull(etTime)) {
						ToastManager.getInstance(TechnicianOrderActivity.this).showToast("请输入预约时间");
						return;
					} else {
						if (!PhoneUtils.isPhoneNum(etPhone.getText().toString().trim())) {
							ToastManager.getInstance(TechnicianOrderActivity.this).showToast("请输入正确的手机号");
							return;
						} else {
							showCommitDialog();
						}
					}

				} else {
					ToastManager.getInstance(TechnicianOrderActivity.this).showToast("请检查你的网络");
				}
				break;

			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				showDialog(DATE_DIALOG_ID);
				break;
			case 6:
				showDialog(TIME_DIALOG_ID);
				break;
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				// A null desc falls back to the fixed success text, and appending "" turns a
				// non-null object into its string form.
				ToastManager.getInstance(TechnicianOrderActivity.this).showToast(
						(msg.obj == null ? "订单提交成功" : msg.obj) + "");
				finish();
				break;
			case 2:
				closeProgress();
				ToastManager.getInstance(TechnicianOrderActivity.this).showToast(
						(msg.obj == null ? "订单提交失败" : msg.obj) + "");
				// A rejected booking closes the screen just as a successful one does.
				finish();
				break;
			case 3:
				ToastManager.getInstance(TechnicianOrderActivity.this).showToast(
						StringUtil.Object2String((msg.obj == null ? "验证码获取成功" : msg.obj) + ""));
				break;
			case 1001:
				closeProgress();
				// Unlike what 2, this branch leaves the activity open so the user can try again.
				ToastManager.getInstance(TechnicianOrderActivity.this).showToast("订单提交失败,请稍候再试");
				break;
			case 1002:
				ToastManager.getInstance(TechnicianOrderActivity.this).showToast("验证码获取失败,请稍候再试");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 技师预约信息提交
	 * */
	private void technicianOrderCommit() {
		handler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", DE.getUserPassword());// 当前用户的token
		params.put("technican_id", technician_id);// 技师ID
		params.put("order_name", etName.getText().toString());// 预约人姓名
		params.put("yuyue_number", etPerNum.getText().toString());
		// For month index 2, day 7 and a picked time of 14:05, the value ends in -03-07 14:5,
		// because updateTimeDisplay does not pad hours or minutes.
		params.put("yuyuetime", day + " " + time); // 预约时间：日期 + 空格 + 时间
		params.put("mobile", etPhone.getText().toString());
		params.put("code", etIdentifyCode.getText().toString().trim());
		try {
			DE.serverCall("serviceworker/yuyuecommit", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					if (success) {
						// Message.obtain targets handler and carries the server's desc as obj, so
						// the toast shows the server text, or the default when desc is null.
						Message msg = Message.obtain(handler, 1, desc);
						handler.sendMessage(msg);
					} else {

						Message msg = Message.obtain(handler, 2, desc);
						handler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1001);
		}
	}

	public void getPhoneIdenCode() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", etPhone.getText().toString().trim());
		try {
			DE.serverCall("serviceworker/sendmsg", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("", "--->request_params:" + request_params);
					if (success) {
						// Success posts 3. A failure response and thrown exceptions both post 1002.
						Message msg = Message.obtain(handler, 3, desc);
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(1002);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1002);
		}
	}

	/**
	 * 判断输入框内容否为空返回布尔值
	 * 
	 * @param et
	 * @return 为空/true 不为空/false
	 */
	public boolean checkIsNull(EditText et) {
		// Returns true when the trimmed text is empty, so a field holding only spaces counts as
		// empty.
		boolean flag = false;
		if (et.getText().toString().trim() == null || "".equals(et.getText().toString().trim())
				|| et.getText().toString().trim().length() == 0) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 技师提交订单确认对话框
	 */
	public void showCommitDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(TechnicianOrderActivity.this);
		dialog.setTitle("提示:");
		dialog.setMessage("确认提交预定吗？");
		dialog.create();
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Connectivity is checked again at confirmation time, because it may have changed
				// while the dialog was open.
				if (NetworkUtil.isOnline(TechnicianOrderActivity.this))
					technicianOrderCommit();
				else {
					ToastManager.getInstance(TechnicianOrderActivity.this).showToast("预约失败,请检查你的网络");
				}
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// showDialog creates each picker only the first time its id is used and reuses it
			// afterwards, so the picker starts from the mYear to mMinute values of that first
			// call.
			return new DatePickerDialog(this, DateSetListener, mYear, mMonth, mDay);

		case TIME_DIALOG_ID:
			// 第三个参数boolean is24Hour 是否为二十四小时制
			return new TimePickerDialog(this, TimeSetListener, mHour, mMinute, true);
		}
		// Any other id returns null, so no dialog is shown for it.
		return null;
	}

	/**
	 * 单击时间选择器的确定键日期后动作
	 */
	private DatePickerDialog.OnDateSetListener DateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// Refreshes both the field and the day string that the submit request reads.
			updateDateDisplay();
		}
	};

	/**
	 * 单击时间选择器的确定键时间后动作
	 */
	private TimePickerDialog.OnTimeSetListener TimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;

			updateTimeDisplay();
		}
	};

	/**
	 * 更新日期显示
	 */
	private void setDate() {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		updateDateDisplay();
	}

	private void setTime() {
		final Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		updateTimeDisplay();
	}

	/**
	 * 更新日期显示
	 */
	private void updateDateDisplay() {
		// Month and day are zero-padded to two digits, so month index 2 and day 7 produce -03-07
		// after the year.
		etDay.setText(new StringBuilder().append(mYear).append("-").append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
				.append("-").append((mDay < 10) ? "0" + mDay : mDay));
		day = etDay.getText().toString();
	}

	/**
	 * 更新时间显示
	 */
	private void updateTimeDisplay() {
		// Hour and minute are joined without padding, so 9:05 appears as 9:5, and this exact
		// string is what gets submitted.
		etTime.setText(new StringBuilder().append(mHour).append(":").append(mMinute));
		time = etTime.getText().toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the screen closes only when the user confirms
		// in the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(TechnicianOrderActivity.this);
			dialog.setMessage("操作尚未完成，确定放弃？");
			dialog.create();
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further onTick and onFinish calls, which would otherwise keep updating
		// the button after the screen is destroyed.
		timeCount.cancel();
		super.onDestroy();
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores clickability after the final tick, so another code can be requested.
			btnGetIdenCode.setText("重新验证");
			btnGetIdenCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Clickability is cleared again on every tick. millisUntilFinished / 1000 truncates,
			// so 59800 ms shows 59秒.
			btnGetIdenCode.setClickable(false);
			btnGetIdenCode.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
