/*
 * Lets a user pay at a store in two server steps. onCreate injects the views and calls pay(true),
 * which sends "user/userpay" with a fixed amount only to fill the grade, discount, coin and gold
 * labels (message 1). calculate validates the two typed amounts and calls pay(false); its result
 * (message 2) opens calculateResultDialog. That dialog works out the coins needed and the amount
 * due, lets the user apply gold, and on OK calls submitPay, which sends "user/saveuserpay"
 * (message 4 dismisses and finishes). The dialog reads the gold balance back from the label text,
 * so message 1 must have been handled first.
 */
package com.lanbetra.xikou.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.utils.ComponentValue;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.annotation.ViewInject;
import com.lanbetra.xikou.utils.annotation.ViewInjectUtils;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户支付界面
 *
 */
public class UserPayActivity extends BaseActivity {
    /**
     * Taken from the intent's "store_id" extra and sent with every request.
     */
    private String store_id = "";
    @ViewInject(values = R.id.tv_account_balance_gold)
    private TextView tv_account_balance_gold;// 金币
    @ViewInject(values = R.id.tv_account_balance_xkbi)
    private TextView tv_account_balance_xkbi;// 喜扣币
    @ViewInject(values = R.id.et_consume_allmoney)
    private EditText et_consume_allmoney;// 消费总额
    @ViewInject(values = R.id.et_consume_bdz_money)
    private EditText et_consume_bdz_money;// 不打折金额
    @ViewInject(values = R.id.tv_account_grade)
    private TextView tv_account_grade;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress("正在加载...");
				break;
			case 1:// 用户支付获取余额
				closeProgress();
				try {
                    Map<String, Object> consumeMap = (Map<String, Object>) msg.obj;
                    // A missing gradename shows as an empty coloured span, and the discount
                    // follows as plain text.
                    String hydjhtmlStr = "<font color=\"#ff6914\">"+(consumeMap.get("gradename")==null? "":consumeMap.get("gradename").toString())+"</font>";
                    String zkStr = String.format("(可享受本店%s折优惠)", "" + consumeMap.get("zk"));
                    tv_account_grade.setText(Html.fromHtml(hydjhtmlStr + zkStr));
					// The "个" suffix added here is stripped again in calculateResultDialog to
					// recover the gold number.
					tv_account_balance_xkbi.setText(consumeMap.get("userkb")
							+ "个");
					tv_account_balance_gold
							.setText(consumeMap.get("gold") + "个");
				} catch (Exception e) {
					
				}
				break;
			case 2:// 用户计算数值返回
				closeProgress();
				try {
					Map<String, Object> consumeMap = (Map<String, Object>) msg.obj;
					calculateResultDialog(consumeMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:// 用户下单失败
				closeProgress();
				ToastManager.getInstance(UserPayActivity.this).showToast(
						(String) msg.obj, 0);
				break;
			case 4:// 提交成功
				closeProgress();
				// dialog_calc is the dialog whose OK button led to this submission.
				dialog_calc.dismiss();
				ToastManager.getInstance(UserPayActivity.this).showToast("提交成功");
				finish();
				break;
			case 101:// 初始获取用户数据失败
				closeProgress();
				ToastManager.getInstance(UserPayActivity.this).showToast(
						msg.obj == null ? "加载失败，请重试!" : (String) msg.obj);
				break;
			case 102:// 提交订单失败
				closeProgress();
				ToastManager.getInstance(UserPayActivity.this).showToast(
						"提交失败，请重试!");
				break;
			}
		}
	};
	/**
	 * Amount due after coins but before gold, recomputed each time a result dialog opens.
	 */
	double consume_result_money = 0;// 消费金额
	/**
	 * Starts as the parsed label balance, then is capped at the amount due, so it becomes the most
	 * gold one payment can use.
	 */
	double account_balance_gold = 0;// 账户金币余额
	/**
	 * A new dialog is created for each calculation result.
	 */
	Dialog dialog_calc = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_user_pay);
		ViewInjectUtils.inject(this); // 一定要在 setContentView之后
		store_id = getIntent().getStringExtra("store_id");
		initData();
	}

	private synchronized void initData() {
		// The initial call only loads balances; no amounts are validated.
		pay(true);
	}

	private synchronized void pay(final boolean ifInit) {
		// On the initial call these placeholders are sent (money "1", no gold, empty
		// non-discounted amount); only the balance fields of the response are used.
		String money = "1";
		String user_gold = "0";
		String budazhe_money = "";
		// For a calculation both fields are required; an empty field shows a toast and returns
		// before any request or progress indicator.
		if (!ifInit) {
			String et_money = et_consume_allmoney.getText().toString();
			String et_budazhe_money = et_consume_bdz_money.getText().toString();
			if (TextUtils.isEmpty(et_money)) {
				ToastManager.getInstance(getBaseContext()).showToast("请输入消费总额！");
				return;
			}
			if (TextUtils.isEmpty(et_budazhe_money)) {
				ToastManager.getInstance(getBaseContext()).showToast("请输入不打折金额！");
				return;
			}
			money = et_money;
			budazhe_money = et_budazhe_money;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("store_id", store_id);
		params.put("money", money);
		params.put("user_gold", user_gold);
		params.put("budazhe_money", budazhe_money);
		mHandler.sendEmptyMessage(0x00);
		DE.serverCall("user/userpay", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Log.i("user/userpay", "" + data);
				if (success) {
					Message msg = null;
					// The same endpoint serves both uses, and ifInit picks message 1 (fill labels)
					// or 2 (open dialog).
					if (ifInit) {
						msg = Message.obtain(mHandler, 1, data);
					} else {
						msg = Message.obtain(mHandler, 2, data);
					}
					mHandler.sendMessage(msg);
				} else {
					Message msg = Message.obtain(mHandler, 101, desc);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}

	/**
	 * 提交用户支付
	 * @param contentMap 计算结果
	 * @param gold_value 金币信息
	 */
	public void submitPay(final Map<String, Object> contentMap,
			final String gold_value) {
		mHandler.sendEmptyMessage(0x00);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("store_id", store_id);
		// The total is reparsed from the input, so 100 is sent as "100.0".
		double consume_allmoney = Double
				.valueOf(ComponentValue
						.getEditTextData(et_consume_allmoney));
		params.put("money", consume_allmoney + "");
		params.put("bdz_money",
				ComponentValue.getEditTextData(et_consume_bdz_money));
		// Worked example: total 100, need_kb 14 and zk_money 85.5 give paymoneyval 86.0 and
		// js_money "14.5"; paymoneyval is put as a Double, not a string.
		params.put("paymoneyval", consume_allmoney
				- Double.valueOf(contentMap.get("need_kb").toString()));
		params.put("costkb", contentMap.get("need_kb"));
		double value = consume_allmoney
				- Double.valueOf(contentMap.get("zk_money").toString());
		params.put("js_money", value + "");
		params.put("userid", DE.getUserId());
		params.put("pay_class", "0");
		params.put("roar_orderid", "");
		params.put("roar_type", "");
		// "0" when the user applied no gold, as decided by the OK button handler.
		params.put("use_gold", gold_value);
		Log.i("user/userpay", params.toString());
		try {
			DE.serverCall("user/saveuserpay", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("user/userpay", success + "/" + data + "/" + desc
							+ "/" + code);
					if (success) {
						Message msg = Message.obtain(mHandler, 4, data);
						mHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain(mHandler, 102, desc);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e1) {
			// If the call itself throws, the progress indicator is closed and the toast is shown
			// directly, without a handler message.
			closeProgress();
			ToastManager.getInstance(this).showToast("提交失败，请重试！");
		}
	}

	/**
	 * 计算
	 */
	public void calculate(View view) {
		// 消费金额
		if (!ComponentValue
				.ifInputIsNoNull(et_consume_allmoney)) {
			// Both fields must be filled; then the non-discounted amount may not exceed the total,
			// so 50 and 60 are rejected while 50 and 50 go on to pay(false).
			ToastManager.getInstance(this).showToast("消费金额不能为空！");
		} else if (!ComponentValue
				.ifInputIsNoNull(et_consume_bdz_money)) {
			ToastManager.getInstance(this).showToast("不打折金额不能为空！");
		} else {
			double consume_allmoney = Double
					.valueOf(et_consume_allmoney.getText().toString());
			double bdz_money = Double
					.valueOf(et_consume_bdz_money.getText().toString());
			if (bdz_money > consume_allmoney) {
				ToastManager.getInstance(this).showToast("不打折金额不能大于消费总额！");
			} else {
				pay(false);
			}
		}
	}

	private void calculateResultDialog(final Map<String, Object> map) {

		// Dialog views are looked up on dialog_calc, not the activity, because they live in the
		// dialog layout.
		dialog_calc = new Dialog(this, R.style.MyDialog1);
		dialog_calc.setContentView(R.layout.dialog_pay_calc);
		dialog_calc.show();
		Log.i("user/userpay", "-1");
		final TextView tv_consume_result_money = (TextView) dialog_calc
				.findViewById(R.id.tv_consume_result_money);
		TextView tv_consume_result_needxikoubi = (TextView) dialog_calc
				.findViewById(R.id.tv_consume_result_needxikoubi);
		TextView tv_consume_result_costxikoubi = (TextView) dialog_calc
				.findViewById(R.id.tv_consume_result_costxikoubi);
		TextView tv_account_result_balance_xikoubi = (TextView) dialog_calc
				.findViewById(R.id.tv_account_result_balance_xikoubi);
		Log.i("user/userpay", "-2");
		final TextView tv_lack_xikoubi = (TextView) dialog_calc
				.findViewById(R.id.tv_lack_xikoubi);
		final TextView tv_consume_goldsize = (TextView) dialog_calc
				.findViewById(R.id.tv_consume_goldsize);
		Log.i("user/userpay", "-3");
		final EditText et_consume_gold = (EditText) dialog_calc
				.findViewById(R.id.et_consume_gold);

		TextView dialog_button_cancel = (TextView) dialog_calc
				.findViewById(R.id.dialog_button_cancel);
		TextView dialog_button_ok = (TextView) dialog_calc
				.findViewById(R.id.dialog_button_ok);
		Log.i("user/userpay", "0");
		Button bt_usegold = (Button) dialog_calc.findViewById(R.id.bt_usegold);
		Log.i("user/userpay", "1");

		double consume_allmoney = Double
				.valueOf(et_consume_allmoney.getText().toString());// 消费金额
		// Drops the last character of the label, so "25个" becomes 25.0.
		account_balance_gold = Double
				.valueOf(tv_account_balance_gold.getText().toString()
						.substring(0,
								tv_account_balance_gold.getText().toString()
										.length() - 1));// 账户金币余额
		Log.i("user/userpay", "2");
		// A non-integer value here throws; the exception goes up to the case 2 catch after the
		// dialog is already shown.
		int userkb = Integer.valueOf(StringUtil.Object2String(map
				.get("userkb")));// 当前喜扣币
		// 应当扣除的喜扣币与用户喜扣币中选择最小的值
		Log.i("user/userpay", "3");
		// Coins needed are the total minus the discounted amount, truncated: 100 − 85.5 = 14.5
		// gives 14.
		int need_kb = (int) (consume_allmoney - Double
				.valueOf(StringUtil.Object2String(map.get("zk_money"))));
		Log.i("user/userpay", userkb + "/" + need_kb);
		// With userkb 20 and need_kb 14, the amount due is 86, 14 coins are deducted and 6 remain;
		// with userkb 5, the amount due is 95 and 9 is flagged as payable in cash.
		if (userkb >= need_kb) {
			consume_result_money = consume_allmoney - need_kb;
			tv_lack_xikoubi.setVisibility(View.GONE);
		} else {
			consume_result_money = consume_allmoney - userkb;
			tv_lack_xikoubi.setVisibility(View.VISIBLE);
			tv_lack_xikoubi.setText("(当前喜扣币不足," + (need_kb - userkb)
					+ " ¥ 需用现金抵消!)");
		}
		tv_consume_result_money.setText("应付款：" + consume_result_money + "¥");
		tv_consume_result_needxikoubi.setText("需要喜扣币：" + need_kb);
		tv_consume_result_costxikoubi.setText("扣除喜扣币："
				+ (userkb >= need_kb ? need_kb : userkb));
		tv_account_result_balance_xikoubi.setText("扣除后喜扣币余额："
				+ (userkb >= need_kb ? userkb - need_kb : 0));
		// Gold is capped at the amount due: a balance of 200 against 86 due gives a limit of 86.0.
		if (account_balance_gold > 0) {
			if (account_balance_gold >= consume_result_money) {
				account_balance_gold = consume_result_money;
				tv_consume_goldsize.setText("使用金币[上限"
						+ consume_result_money + "]：");
			} else {
				tv_consume_goldsize.setText("使用金币[上限" + account_balance_gold
						+ "]：");
			}
			InputFilter[] input = { new InputFilter.LengthFilter(10) };
			et_consume_gold.setFilters(input);
		} else {
			// With no gold, the field shows a notice and later typing is limited to one character;
			// the OK handler sends "0" whenever the balance is not positive.
			tv_consume_goldsize.setText("使用金币：");
			et_consume_gold.setText("金币不足");
			InputFilter[] input = { new InputFilter.LengthFilter(1) };
			et_consume_gold.setFilters(input);
		}
		// 使用金币
		bt_usegold.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ComponentValue.ifInputIsNoNull(et_consume_gold)) {
					double inputvalue = Double.valueOf(et_consume_gold
							.getText().toString());
					if (inputvalue <= account_balance_gold) {
						tv_consume_result_money.setText("应付款："
								+ (consume_result_money - inputvalue) + "¥");
					} else {
						ToastManager.getInstance(UserPayActivity.this)
								.showToast(
										"本次最多使用：" + account_balance_gold
												+ "金币!");
					}
				}
			}
		});
		// 取消计算
		dialog_button_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_calc.dismiss();
			}
		});
		// 确认支付
		dialog_button_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String gold = ComponentValue.getEditTextData(et_consume_gold);
				if (account_balance_gold <= 0 || !ComponentValue.ifInputIsNoNull(et_consume_gold)) {
					gold = "0";
				} else {
					double inputvalue;
					try {
						inputvalue = Double.valueOf(gold);
					} catch (NumberFormatException e) {
						ToastManager.getInstance(UserPayActivity.this)
								.showToast("请输入正确的金币数量!");
						return;
					}
					if (inputvalue > account_balance_gold) {
						ToastManager.getInstance(UserPayActivity.this)
								.showToast(
										"本次最多使用：" + account_balance_gold
												+ "金币!");
						return;
					}
				}
				submitPay(map, gold);
			}
		});

	}

	private String getFloatString(Float temp) {
		// For example, 3.456f becomes "3.46" and 0.5f becomes ".50", since the pattern has no
		// required integer digit.
		DecimalFormat decimalFormat = new DecimalFormat(".00"); // 保留两位小数,不足两位以0补足.
		return decimalFormat.format(temp); // format 返回的是字符串
	}

}
