/*
 * Collects a treat invitation from the form and posts it with DE.serverCall to "treat/pub_treat".
 * The chosen place arrives through the static store_id, store_name and txtStor fields, and
 * chooseTime builds the time. publish checks the inputs in a fixed order before it sends anything.
 * The server callback does not touch views; it hands its result to mHandler as a message, and
 * mHandler closes the progress and either finishes with RESULT_OK or shows the failure text.
 */
package com.lanbetra.xikou.ui.activity.treat;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.utils.ComponentValue;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 发起请客：主题、谁买单、约会对象、时间、地点（RendezvousActivity → RestaurantActivity 选餐厅，
 * RestaurantListAdapter 写回 store_id、store_name 和 txtStor）、联系电话、补充说明；
 * 发布成功后以 RESULT_OK 结束，TreatListActivity 据此重新加载。
 */
public class PublishActivity extends BaseActivity {
	public static String store_id = "";
	public static String store_name = "";
	public static TextView txtStor;

	private EditText editTitle, editContact, editDescription;
	private Button btnTime;
	private String treat_time = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.treat_publish);
		// The statics outlive the activity, so they are cleared here; otherwise a place picked for
		// an earlier invitation would pass the place check in publish.
		store_id = "";
		store_name = "";
		// txtStor is rebound on each create so that the picker screens write the place name into
		// this instance's view, not into the view of a finished one.
		txtStor = (TextView) findViewById(R.id.btn_place);
		editTitle = (EditText) findViewById(R.id.edit_title);
		editContact = (EditText) findViewById(R.id.edit_contact);
		editDescription = (EditText) findViewById(R.id.edit_description);
		btnTime = (Button) findViewById(R.id.btn_time);
		// Prefills the stored "mobile" value; the user may edit it, and publish still checks it
		// with PhoneUtils.isPhoneNum.
		editContact.setText(SharedPreferencesConfig.getStringConfig(this, "mobile"));

		txtStor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started without a request code, so nothing comes back through onActivityResult;
				// the choice comes back only through the static fields.
				startActivity(new Intent(PublishActivity.this, RendezvousActivity.class));
			}
		});
		btnTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseTime();
			}
		});
		findViewById(R.id.publish_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});
	}

	/** 先选日期再选钟点，写成 "yyyy-MM-dd HH:mm" */
	private void chooseTime() {
		// now only seeds the dialogs with today's date and the current time; the chosen values
		// come from the listeners.
		final Calendar now = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, final int year, final int month, final int day) {
				// The time dialog opens only after a date is set, so treat_time changes only when
				// both are picked; cancelling either dialog keeps the previous value.
				new TimePickerDialog(PublishActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// DatePicker months are zero-based, hence month + 1; with %02d a month
						// value of 2 becomes "03" and an hour of 9 becomes "09".
						treat_time = String.format(Locale.CHINA, "%04d-%02d-%02d %02d:%02d", year, month + 1, day, hour, minute);
						btnTime.setText(treat_time);
					}
				}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
			}
		}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * The checks run in order (title, time, place, phone, network) and stop at the first failure
	 * with one toast; the request is sent only when all of them pass.
	 */
	private void publish() {
		if (!ComponentValue.ifInputIsNoNull(editTitle)) {
			ToastManager.getInstance(this).showToast("请输入请客主题");
		} else if (StringUtil.isBlank(treat_time)) {
			ToastManager.getInstance(this).showToast("请选择请客时间");
		} else if (StringUtil.isBlank(store_id)) {
			ToastManager.getInstance(this).showToast("请选择请客地点");
		} else if (!PhoneUtils.isPhoneNum(editContact.getText().toString().trim())) {
			ToastManager.getInstance(this).showToast("请输入正确的联系电话");
		} else if (!NetworkUtil.isOnline(this)) {
			ToastManager.getInstance(this).showToast("请检查你的网络");
		} else {
			// When neither AA nor 你请客 is checked, the type falls back to 我请客; treat_object
			// likewise falls back to 不限 when neither sex is checked.
			String treat_type = ((RadioButton) findViewById(R.id.check_AA)).isChecked() ? "AA"
					: ((RadioButton) findViewById(R.id.check_you_treat)).isChecked() ? "你请客" : "我请客";
			String treat_object = ((RadioButton) findViewById(R.id.check_sex_boy)).isChecked() ? "男"
					: ((RadioButton) findViewById(R.id.check_sex_girl)).isChecked() ? "女" : "不限";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("member_id", DE.getUserId());
			params.put("title", editTitle.getText().toString().trim());
			params.put("treat_type", treat_type);
			params.put("treat_object", treat_object);
			params.put("treat_time", treat_time);
			params.put("store_id", store_id);
			// The follow box is sent as 1 or 0 rather than as a boolean.
			params.put("follow", ((CheckBox) findViewById(R.id.check_follow)).isChecked() ? 1 : 0);
			params.put("contact_me", editContact.getText().toString().trim());
			params.put("readme", editDescription.getText().toString().trim());
			// The city comes from MainActivity's static initCity, not from this form.
			params.put("city_name", MainActivity.initCity);
			// what 0 shows the progress before the call starts; cases 1 and 1002 both close it.
			mHandler.sendEmptyMessage(0);
			DE.serverCall("treat/pub_treat", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					// Success maps to what 1 and failure to 1002, and both carry the server's desc
					// as obj for the toast.
					Message msg = Message.obtain(mHandler, success ? 1 : 1002, desc);
					mHandler.sendMessage(msg);
					return false;
				}
			});
		}
	}

	/**
	 * The handler is created while the activity is constructed, so handleMessage runs on the
	 * thread that constructed it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			// On success the server's text is shown, and RESULT_OK lets the caller reload before
			// this screen closes.
			case 1:
				closeProgress();
				ToastManager.getInstance(PublishActivity.this).showToast(StringUtil.Object2String(msg.obj));
				setResult(RESULT_OK);
				finish();
				break;
			// On failure the form stays open so the user can retry; a null desc falls back to a
			// fixed message.
			case 1002:
				closeProgress();
				ToastManager.getInstance(PublishActivity.this).showToast(
						msg.obj == null ? "发布失败,请稍候再试" : msg.obj.toString());
				break;
			}
		}
	};
}
