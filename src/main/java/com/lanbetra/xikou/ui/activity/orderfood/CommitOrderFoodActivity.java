/*
 * Shows the dishes chosen on the previous screen, keeps a running total as counts change, and
 * submits them as a food order; it also shares the shop's details and asks the server for a reward
 * after a share. onCreate filters the incoming rows into dataList and gives a copy to
 * CommitOrderListAdapter, whose count callbacks adjust money and prune dataList. The submit button
 * passes network, login, empty-order and confirmation checks before commitOrder sends dataList as
 * JSON. Each server callback posts a message to mHandler, which updates the UI, moves to the order
 * list, or logs in and resubmits.
 */
package com.lanbetra.xikou.ui.activity.orderfood;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.CommitOrderListAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.CustomDialog;
import com.lanbetra.xikou.utils.LoginUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives count changes from CommitOrderListAdapter through onNumberClick, so money and dataList
 * follow the list on screen.
 */
public class CommitOrderFoodActivity extends BaseActivity implements
		CommitOrderListAdapter.onNumberClick {
	private ListView listView;
	private CommitOrderListAdapter adapter;
	private TextView tvTotalMoney;
	private TextView tvPernum;
	private CustomDialog customDialog;
	private ImageButton btnShare;
	/**
	 * Filled once in youmengShare; its share texts come from the launching intent's extras.
	 */
	UMSocialService mController = null;
	// 下载链接
	private String shareUri = "http://a.app.qq.com/o/simple.jsp?pkgname=com.lanbetra.xikou";
	/**
	 * Stays null when the bundle has no "data" entry or the cast fails, and then the filter loop
	 * adds nothing.
	 */
	ArrayList<Map<String, String>> dataListmp = null;
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>(); // 跟adapter中的数据同步
	/**
	 * Sent as eat_time; 0 when the intent has no "eat_time" extra.
	 */
	private long eat_time = 0;// 预定时间
	/**
	 * Starts from the intent's "money" extra and moves by one unit price per count click; submit
	 * is refused while it is 0 or less.
	 */
	private float money = 0;
	/**
	 * Overwritten by the "companyId" extra; sent as company_id on submit and as store_id on reward
	 * requests.
	 */
	private String store_id = "";
	private String store_name;

	private void setupView() {
		listView = (ListView) findViewById(R.id.commit_food_list);
		tvTotalMoney = (TextView) findViewById(R.id.commit_food_total_money);
		tvPernum = (TextView) findViewById(R.id.tv_commit_yuyue_pernum);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_commit_orderfood);
		((TextView) findViewById(R.id.common_title_tx)).setText("已选菜单");
		setupView();
		customDialog = new CustomDialog(this);
		// Runs after setContentView but needs only the intent extras, which it copies into each
		// share content.
		youmengShare();
		adapter = new CommitOrderListAdapter(this);
		adapter.setonNumbClickListener(this);
		findViewById(R.id.btn_orderfood_count_total).setOnClickListener(
				listener);
		findViewById(R.id.common_function_btn).setOnClickListener(listener);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("bundle");
			eat_time = intent.getLongExtra("eat_time", 0);
			money = intent.getFloatExtra("money", 0);
			store_id = intent.getStringExtra("companyId");
			store_name = intent.getStringExtra("companyName");
			// The cast is unchecked; a failure is only printed and dataListmp stays null.
			try {
				dataListmp = (ArrayList<Map<String, String>>) bundle
						.get("data");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("CommitOrderFoodActivity", String.valueOf(dataListmp));
			// Keeps rows whose "choosed" parses to 1 or more: "2" is kept with "num" set to "2",
			// while "0", null and "null" are skipped.
			for (int i = 0; dataListmp != null && i < dataListmp.size(); i++) {
				Map<String, String> map = dataListmp.get(i);
				 String numst = map.get("choosed");
			if(numst == null||numst.equals("null")){
				continue;
			}
				int num = Integer.parseInt(numst);
				if (num < 1) {
					continue;
				}
				// Mutates the incoming row in place; "num" is read by getSelectFood and sent
				// inside each JSON row on submit.
				map.put("num", "" + num);
				dataList.add(map);
			}
		}
		tvTotalMoney.setText("总价：¥ " + money);
		tvPernum.setText("订餐人数：" + getIntent().getStringExtra("pernum") + "人");
		// The adapter gets its own list of the same rows: it drops a row at zero itself, and
		// onNumbClickHappen drops it from dataList.
		adapter.setList(new ArrayList<Map<String, String>>(dataList));
		Log.d("", "FLAG datalist=" + dataList);
		listView.setAdapter(adapter);
	}

	/* 预约接口 */
	private void commitOrder() {
		mHandler.sendEmptyMessage(HANDL_PROGRESS);
		Map<String, Object> req_params = new HashMap<String, Object>();
		Log.i("", "--->dataList:" + dataList);
		JSONArray array = new JSONArray();
		for (int i = 0; i < dataList.size(); i++) {
			// Every key of the row map, including "choosed" and "num", becomes a field of the JSON
			// object.
			JSONObject json = new JSONObject(dataList.get(i));
			array.put(json);
		}
		Log.i("json", "" + array.toString());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("company_id", store_id);
		params.put("content", array.toString());
		// Sends "1" when the "pernum" extra is missing or empty.
		params.put(
				"menu_orerlist_pnum",
				(getIntent().getStringExtra("pernum") == null || "".equals(getIntent()
						.getStringExtra("pernum"))) ? "1" : getIntent()
						.getStringExtra("pernum"));
		params.put("eat_time", eat_time);
		params.put("money", money);
		// Defaults to 2 when the intent has no "canwei" int extra.
		params.put("table_room", getIntent().getIntExtra("canwei", 2));
		Log.i("menu/submitorderlist", params.toString());
		try {
			// The callback never touches views directly; it posts to mHandler so the UI work runs
			// on the handler's thread.
			DE.serverCall("menu/submitorderlist", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String url, Object params,
						boolean isSuccess, int statCode, String body,
						Map<String, Object> request_params) {
					Log.d("params", request_params.toString());
					Log.d("data", request_params.toString());
					Message msg;
					// Status 9999 starts the login path, which ends in HANDL_SUBMIT and a fresh
					// commitOrder call.
					if (statCode == 9999) {
						mHandler.sendEmptyMessage(HANDL_LOGIN);
					} else if (isSuccess) {
						msg = Message.obtain(mHandler, HANDL_COMMIT, body);
						mHandler.sendMessage(msg);
					} else {
						msg = Message.obtain(mHandler, HANDL_COMMIT_ERROR,
								body);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(HANDL_COMMIT_SERVER_ERROR);
		}
	}

	/**
	 * Message codes for mHandler; HANDL_SUBMIT and HANDL_LOGIN_ERROR are also passed to
	 * LoginUtil.login, and only HANDL_SUBMIT leads back to commitOrder.
	 */
	private static final int HANDL_PROGRESS = 0;
	private static final int HANDL_COMMIT = 1; // 订单提交成功
	private static final int HANDL_COMMIT_ERROR = 2; // 订单提交错误
	private static final int HANDL_REWARD = 5; // 获取喜扣币成功
	private static final int HANDL_LOGIN = 6;
	private static final int HANDL_SUBMIT = 7;
	private static final int HANDL_LOGIN_ERROR = 8;
	/**
	 * 获取网络数据错误,typeCode
	 */
	private static final int HANDL_COMMIT_SERVER_ERROR = 1001;
	private static final int HANDL_REWARD_ERROR = 1002;

	/**
	 * Handles every result posted from the server callbacks and the login step, so progress and
	 * toasts are shown from one place.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDL_PROGRESS:
				showProgress();
				break;
			case HANDL_COMMIT:
				closeProgress();
				ToastManager.getInstance(CommitOrderFoodActivity.this)
						.showToast("提交成功！");
				// Opens the order list first, then finishes the order screen and the shop detail
				// screen through their static instances, then this one, so Back cannot return to
				// them.
				Intent intent = new Intent(CommitOrderFoodActivity.this,
						FoodOrderListActivity.class);
				startActivity(intent);
				OrderFoodActivity.instance.finish();
				// 关闭商家详情页
				ShopDetailActivity.instance.finish();
				finish();
				break;
			case HANDL_COMMIT_ERROR:
				closeProgress();
				// An empty or null body still closes the progress but shows no toast.
				if (StringUtil.Object2String(msg.obj) != null && !"".equals(StringUtil.Object2String(msg.obj)))
					ToastManager.getInstance(CommitOrderFoodActivity.this)
							.showToast(
									"提交失败:" + StringUtil.Object2String(msg.obj));
				break;
			case HANDL_REWARD:
				// The reward body is shown as sent; an empty one shows nothing.
				if (StringUtil.Object2String(msg.obj) != null && !"".equals(StringUtil.Object2String(msg.obj))) {
					ToastManager.getInstance(CommitOrderFoodActivity.this)
							.showToast(StringUtil.Object2String(msg.obj));
				}
				break;
			case HANDL_REWARD_ERROR:
				ToastManager.getInstance(CommitOrderFoodActivity.this)
						.showToast("获取喜扣币失败,请稍候再试");
				break;
			case HANDL_LOGIN:
				LoginUtil.login(CommitOrderFoodActivity.this, mHandler,
						HANDL_SUBMIT, HANDL_LOGIN_ERROR);
				break;
			case HANDL_LOGIN_ERROR:
				closeProgress();
				ToastManager.getInstance(CommitOrderFoodActivity.this)
						.showToast("登录信息获取失败");
				break;
			case HANDL_COMMIT_SERVER_ERROR:
				closeProgress();
				ToastManager.getInstance(CommitOrderFoodActivity.this)
						.showToast("提交数据失败,请稍候再试");
				break;
			case HANDL_SUBMIT:
				commitOrder();
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Example: money 30 and price "12" give 42 on add and 18 on subtract.
	 */
	@Override
	public void onNumbClickHappen(boolean isADD, String price, int postion,
			int num) {
		money = isADD ? money + Float.parseFloat(price) : money
				- Float.parseFloat(price);
		tvTotalMoney.setText("总价：¥ " + money);
		Log.i("", "--->money:" + money + "--->dataList:" + dataList);
		// Adds and decrements that leave num above 0 keep dataList as it is; only a decrement to 0
		// removes the row.
		if (isADD||num>0) {
		
		}else{
			// postion indexes dataList, which lines up with the adapter's copy only while every
			// zero-count removal happens in both lists.
			dataList.remove(postion);	
		}

	}

	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.common_function_btn:
				initShareDialogview();
				break;
			case R.id.btn_orderfood_count_total:
				// 提交的时候检测是否联网，检测是否登录
				if (NetworkUtil.isOnline(CommitOrderFoodActivity.this)) {
					if (DE.isLogin()) {
						Log.i("CommitOrderFoodActivity", dataList.size()
								+ "---"
								+ StringUtil.Object2String(money).substring(0,
										1));
						if (dataList.size() == 0 || money <= 0) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									CommitOrderFoodActivity.this);
							dialog.setTitle("提示:");
							dialog.setMessage("你还没有选择菜品,请先选择菜品。");
							dialog.create();
							dialog.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							dialog.show();
						} else {
							showCommitDialog();
						}
					} else {
						// A user who is not logged in is sent to LoginActivity, and submit must be
						// pressed again afterward.
						Intent intent = new Intent(
								CommitOrderFoodActivity.this,
								LoginActivity.class);
						startActivity(intent);
					}
				} else {
					ToastManager.getInstance(CommitOrderFoodActivity.this)
							.showToast("数据提交失败，请检查你的网络连接");
				}
				break;

			// Each share button opens the matching app, then requests the reward and closes the
			// share dialog.
			case R.id.tv_mm:
				initShareIntent("com.tencent.mm");
				getXiKouBi();
				break;
			case R.id.tv_weibo:
				initShareIntent("com.sina.weibo");
				getXiKouBi();
				break;
			case R.id.tv_qq:
				initShareIntent("tencent.mobileqq");
				getXiKouBi();
				break;
			// The fallback runs only when callSystemMMSIntent throws, i.e. SMS handlers exist but
			// none matches its filter.
			case R.id.tv_message:
				try {
					callSystemMMSIntent("");
					getXiKouBi();
				} catch (Exception e) {
					e.printStackTrace();
					// No package is set here, so the system resolves the SMS screen itself.
					Uri uri = Uri.parse("smsto:");
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.putExtra("sms_body", "来自:喜扣打折\n" + "店名:" + store_name
							+ "\n商家电话:::"
							+ getIntent().getStringExtra("phone") + "\n商家地址:"
							+ getIntent().getStringExtra("address") + "\n");
					startActivity(it);
					getXiKouBi();
				}
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Confirming sends the order; cancelling only closes the dialog.
	 */
	public void showCommitDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("提示:");
		dialog.setMessage("确认提交所选菜单吗？");
		dialog.create();
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Connectivity is checked again because it may have changed while the dialog was
				// open.
				boolean isOnline = NetworkUtil
						.isOnline(CommitOrderFoodActivity.this);
				if (isOnline) {
					mHandler.sendEmptyMessage(HANDL_PROGRESS);
					commitOrder();
				} else {
					ToastManager
							.getInstance(CommitOrderFoodActivity.this)
							.showToast("网络没有连接", 1);
					dialog.dismiss();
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

	/**
	 * Sizes the share dialog to the whole display and routes its four buttons to the shared click
	 * listener.
	 */
	public void initShareDialogview() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		View view = LayoutInflater.from(this).inflate(
				R.layout.layout_choose_sharesoft_dialog, null);
		customDialog.setDialogView(view);
		customDialog.setDialogPostion(Gravity.CENTER, 0, 0, display.getWidth(),
				display.getHeight());
		customDialog.setDialgCancelOutSide(true);
		customDialog.show();
		view.findViewById(R.id.tv_mm).setOnClickListener(listener);
		view.findViewById(R.id.tv_weibo).setOnClickListener(listener);
		view.findViewById(R.id.tv_message).setOnClickListener(listener);
		view.findViewById(R.id.tv_qq).setOnClickListener(listener);

	}

	/**
	 * Opens the first ACTION_SEND text/plain handler whose package or activity name, lowercased,
	 * contains type, skipping the chooser.
	 */
	private void initShareIntent(String type) {
		boolean found = false;
		Intent shareInt = new Intent(android.content.Intent.ACTION_SEND);
		shareInt.setType("text/*");
		// The second setType replaces the first, so only "text/plain" is used for the query.
		shareInt.setType("text/plain");

		// 设置分享列表的标题
		shareInt.putExtra(Intent.EXTRA_SUBJECT, "选择分享方式");
		shareInt.putExtra(
				Intent.EXTRA_TEXT,
				"来自:喜扣打折\n" + "店名:" + store_name + "\n商家电话:"
						+ getIntent().getStringExtra("address") + "\n商家地址:"
						+ getIntent().getStringExtra("phone") + "\n");
		shareInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
				shareInt, 0);
		// When no activity handles the intent at all, nothing opens and no toast is shown.
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.toLowerCase().contains(type)
						|| info.activityInfo.name.toLowerCase()
								.contains(type)) {
					// For the matched app the text is rebuilt with companyName, phone and address.
					shareInt.putExtra(
							Intent.EXTRA_TEXT,
							"来自:喜扣打折\n"
									+ "店名:"
									+ getIntent().getStringExtra("companyName")
									+ "\n商家电话:"
									+ getIntent().getStringExtra("phone")
									+ "\n商家地址:"
									+ getIntent().getStringExtra("address")
									+ "\n");
					shareInt.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}
			if (!found) {
				// 0 is Toast.LENGTH_SHORT.
				Toast.makeText(CommitOrderFoodActivity.this, "你还没有安装该应用哦", 0)
						.show();
				return;
			}
			startActivity(shareInt);
		}
	}

	// 调用系统本身的短信软件
	private void callSystemMMSIntent(String phoneNumber) throws Exception {
		boolean found = false;
		Uri uri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("sms_body", "来自:喜扣打折\n" + "店名:"
				+ getIntent().getStringExtra("companyName") + "\n" + "商家电话:"
				+ getIntent().getStringExtra("phone") + "\n商家地址:"
				+ getIntent().getStringExtra("address") + "\n");

		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
				intent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.toLowerCase().contains(
						"com.android")
						|| info.activityInfo.name.toLowerCase().contains(
								"com.android")) {
					found = true;
					intent.setPackage(info.activityInfo.packageName);
					break;
				}
			}
			if (!found) {
				throw new Exception("没有找到系统本身的短信软件！");
			}

			startActivity(intent);
		}
	}

	/**
	 * Offline, only a toast is shown and the share dialog stays open; online, the reward request
	 * is sent and the dialog is closed whatever the outcome.
	 */
	public void getXiKouBi() {
		if (!NetworkUtil.isOnline(this)) {
			ToastManager.getInstance(this).showToast("获取喜扣币失败,请检查你的网络");
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("store_id", store_id);
			params.put("source", "food");
			try {
				DE.serverCall("index/fxxk", params, new ServerCallback() {
					@Override
					public boolean serverCallback(String url, Object params,
							boolean isSuccess, int statCode, String body,
							Map<String, Object> request_params) {
						Message msg;
						// A failed reply posts nothing; HANDL_REWARD_ERROR is sent only when
						// serverCall throws.
						if (isSuccess) {
							msg = Message.obtain(mHandler, HANDL_REWARD, body);
							mHandler.sendMessage(msg);
						}
						return false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(HANDL_REWARD_ERROR);
			}
			if (customDialog != null) {
				customDialog.dismiss();
			}
		}

	}

	/**
	 * Turns rows into lines like "[菜名:A价格:5数量:2]\n" for a row with name "A", price "5" and num
	 * "2".
	 */
	public String getSelectFood(List<Map<String, String>> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			Map<String, String> map = list.get(i);
			if (!map.isEmpty()) {
				sb.append("[菜名:").append(map.get("name")).append("价格:")
						.append(map.get("price")).append("数量:")
						.append(map.get("num"));
			}
			// The closing bracket and newline are appended even for an empty map, giving a bare
			// "]\n" line.
			sb.append("]\n");
		}
		Log.i("", "-->" + sb.toString());
		return sb.toString();
	}

	/**
	 * Sets up the Umeng share controller: default text, removed platforms, SMS, two UMWXHandler
	 * targets and the QQ handlers, each with its own content object.
	 */
	public void youmengShare() {
		// 创建UMSocialService对象，该对象用于控制整个分享流程
		com.umeng.socialize.utils.Log.LOG = true;

		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		mController
				.setShareContent("来自:喜扣打折\n" + "店名:"
						+ getIntent().getStringExtra("companyName") + "\n"
						+ "商家电话:" + getIntent().getStringExtra("phone")
						+ "\n商家地址:" + getIntent().getStringExtra("address")
						+ "\n");
		// RENREN and DOUBAN are dropped from the platform list.
		mController.getConfig().removePlatform(SHARE_MEDIA.RENREN,
				SHARE_MEDIA.DOUBAN);

		// 设置短信
		SmsHandler smsHandler = new SmsHandler();
		smsHandler.addToSocialSDK();

		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this,
				"YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
		wxHandler.showCompressToast(false);
		wxHandler.addToSocialSDK();

		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this,
				"YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
		// Marks this second UMWXHandler as the circle target, so it registers separately from
		// wxHandler.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.showCompressToast(false);
		wxCircleHandler.addToSocialSDK();
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent
				.setShareContent("来自:喜扣打折\n" + "店名:"
						+ getIntent().getStringExtra("companyName") + "\n"
						+ "商家电话:" + getIntent().getStringExtra("phone")
						+ "\n商家地址:" + getIntent().getStringExtra("address")
						+ "\n");
		weixinContent.setTitle("缤纷生活，尽在喜扣");
		weixinContent.setTargetUrl(shareUri);
		weixinContent.setShareImage(new UMImage(this, R.drawable.ic_xikou));
		// Each setShareMedia call adds content for one content type; the controller keeps them
		// apart by type.
		mController.setShareMedia(weixinContent);
		// 设置微信朋友圈分享内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia
				.setShareContent("来自:喜扣打折\n" + "店名:"
						+ getIntent().getStringExtra("companyName") + "\n"
						+ "商家电话:" + getIntent().getStringExtra("phone")
						+ "\n商家地址:" + getIntent().getStringExtra("address")
						+ "\n");
		circleMedia.setTitle("缤纷生活，尽在喜扣");
		circleMedia.setShareImage(new UMImage(this, R.drawable.ic_xikou));
		circleMedia.setTargetUrl(shareUri);
		mController.setShareMedia(circleMedia);

		// 设置QQ分享内容
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID",
				"YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();

		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent
				.setShareContent("来自:喜扣打折\n" + "店名:"
						+ getIntent().getStringExtra("companyName") + "\n"
						+ "商家电话:" + getIntent().getStringExtra("phone")
						+ "\n商家地址:" + getIntent().getStringExtra("address")
						+ "\n");
		qqShareContent.setTitle("优惠折折扣");
		qqShareContent.setShareImage(new UMImage(this, R.drawable.ic_xikou));
		qqShareContent.setTargetUrl(shareUri);
		// qqShareContent and qzone share the text and target URL but use a different title from
		// the UMWXHandler contents.
		mController.setShareMedia(qqShareContent);

		// 设置QQ空间分享内容
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this,
				"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent("来自:喜扣打折\n" + "店名:"
				+ getIntent().getStringExtra("companyName") + "\n" + "商家电话:"
				+ getIntent().getStringExtra("phone") + "\n商家地址:"
				+ getIntent().getStringExtra("address") + "\n");
		qzone.setTargetUrl(shareUri);
		qzone.setTitle("优惠折折扣");
		qzone.setShareImage(new UMImage(this, R.drawable.ic_xikou));
		mController.setShareMedia(qzone);

	}

}
