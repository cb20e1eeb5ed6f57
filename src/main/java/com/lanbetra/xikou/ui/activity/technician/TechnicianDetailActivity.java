/*
 * Shows one technician's profile, portfolio pictures and paged comments, and offers booking and
 * sharing. onCreate takes the technician data as a ParcelableMap from the intent and fills the
 * header through getTechDetail, which also sets techId. It then adds one ImageView per portfolio
 * picture and requests the first comment page for techId. Server replies and share results reach
 * the views only through mHandler messages. The share menu item opens a dialog; each of its four
 * entries starts a send intent, asks the server for a reward through getXiKouBi, and dismisses the
 * dialog.
 */
package com.lanbetra.xikou.ui.activity.technician;

import android.annotation.SuppressLint;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.TechnicianCommentListAdapter;
import com.lanbetra.xikou.ui.adapter.TechnicianProductionAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.CustomDialog;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ParcelableMap;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TechnicianDetailActivity extends BaseActivity {
	private ImageView ivTecHead;

	private TextView tvTecName;
	private TextView tvTecFoll;
	private TextView tvTecIntro;
	private RatingBar rbTecStar;
	private TextView tvTecServ;
	private TextView tvTecSerTime;
	private TextView tvTecCost;
	private TextView tvComment;
	private TextView tvProductions;

	private LinearLayout llTecProductions;

	private String store_id = "";
	private String shop_name = "";
	private String techId = "";
	private ListView mCommListView;
	private TechnicianProductionAdapter mTProductionAdapter;
	private TechnicianCommentListAdapter mTechCommAdapter;

	/**
	 * Comment paging values. Nothing in this class changes them, so only page 1 with 5 items is
	 * ever requested.
	 */
	private int pageSize = 5;
	private int curPage = 1;

	private String techName;
	private String techStar;
	private String techFoll;
	private String techCost;
	private String techSerTime;
	private String techServi;
	private String techIntro;

	private CustomDialog customDialog;

	private List<Map<String, Object>> mCommList = new ArrayList<Map<String, Object>>();
	/**
	 * The server callback appends comments here with addAll; the adapter is given this same list.
	 */
	private List<Map<String, Object>> mTechCommList = new ArrayList<Map<String, Object>>();
	private List<HashMap<String, Object>> mProductionList = new ArrayList<HashMap<String, Object>>();
	private ImageLoader mImageLoader;


	private void setUpView() {
		ivTecHead = (ImageView) findViewById(R.id.iv_technician_head);
		
		tvTecName = (TextView) findViewById(R.id.tv_technician_name);
		tvTecFoll = (TextView) findViewById(R.id.tv_technician_guanzhu);
		tvTecIntro = (TextView) findViewById(R.id.tv_technician_intro);
		rbTecStar = (RatingBar) findViewById(R.id.rb_technician_star);
		tvTecServ = (TextView) findViewById(R.id.tv_technician_services);
		tvTecSerTime = (TextView) findViewById(R.id.tv_technician_servertime);
		tvTecCost = (TextView) findViewById(R.id.tv_technician_cost);
		tvComment = (TextView) findViewById(R.id.tv_technician_comment);
		tvProductions = (TextView) findViewById(R.id.tv_production);
		
		llTecProductions = (LinearLayout) findViewById(R.id.ll_technician_detail_productions);

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_technician_detail);
		mImageLoader = new ImageLoader(this);
		// store_id is sent by getXiKouBi, and shop_name is passed on to the order screen.
		store_id = getIntent().getStringExtra("company_id");
		shop_name = getIntent().getStringExtra("shop_name");
		setUpView();
		customDialog = new CustomDialog(this);
		// The ParcelableMap extra is required, because map.map is read directly; its map backs the
		// header, pictures and techId.
		ParcelableMap map = getIntent().getParcelableExtra("ParcelableMap");
		mTecDetailMap = map.map;
		Log.i("", "--mTecDetailMap->:" + mTecDetailMap);
		mCommListView = (ListView) findViewById(R.id.lv_technician_comment);
		mTechCommAdapter = new TechnicianCommentListAdapter(this);
		mTechCommAdapter.setList(mTechCommList);
		mCommListView.setAdapter(mTechCommAdapter);
		// Must run before getTechCommentList, because it sets techId, which the comment request
		// sends.
		getTechDetail(mTecDetailMap);
		findViewById(R.id.btn_technician_order).setOnClickListener(listener);
		setTechnicianProduction(mTecDetailMap);
		// list is the field that getProduction assigned inside setTechnicianProduction; any
		// picture hides the tvProductions text.
		if (list.size() != 0) {
			tvProductions.setVisibility(View.GONE);
		}
		getTechCommentList(techId);
	}

	/**
	 * Each picture gets a new ImageView filled by mImageLoader. Any exception stops the loop and
	 * is only printed, and pictures added before it stay in the layout.
	 */
	private void setTechnicianProduction(Map<String, Object> map) {
		try {
			List<Map<String, Object>> list = getProduction(map);
			Log.i("", "list.size()" + list.size());
			for (int i = 0; i < list.size(); i++) {
				ImageView img = createImageView();
				Log.i("", "--->list.get(i)" + list.get(i).get("pic"));
				mImageLoader.DisplayImage(list.get(i).get("pic").toString(), img, false);
				llTecProductions.addView(img);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

 /**
  * Holds the last result of getProduction; onCreate reads its size after setTechnicianProduction.
  */
 List<Map<String, Object>> list = null;

	/**
	 * Builds picture maps from a comma list: the first entry is a full URL, and its folder
	 * prefixes each later entry. Example: "a/b/x.jpg,y.jpg,z.jpg" gives url "a/b/" and the result
	 * ["a/b/x.jpg", "a/b/y.jpg", "a/b/z.jpg"]. An empty string gives an empty list.
	 */
	public List<Map<String, Object>> getProduction(Map<String, Object> map) {
		list = new ArrayList<Map<String, Object>>();
		String productions = StringUtil.Object2String(map.get("serviceworker_showpic1"));
		// With no slash, lastIndexOf gives -1, so url becomes "" and later entries are used
		// unchanged. For example, "x.jpg,y.jpg" yields ["x.jpg", "y.jpg"].
		String url = productions.substring(0, productions.lastIndexOf("/") + 1);
		String[] pics = productions.split(",");
		// split turns an empty string into one empty element, so the length check is what stops a
		// map with an empty pic.
		for (int i = 0; i < pics.length && productions.length() > 0; i++) {
			Map<String, Object> picMap = new HashMap<String, Object>();
			
			if (i == 0) {
				picMap.put("pic", pics[0]);
			} else {
				picMap.put("pic", url + pics[i]);
			}
			list.add(picMap);
		}
		Log.i("", "--->list:" + list);
		return list;
	}

	public Map<String, Object> mTecDetailMap = new HashMap<String, Object>();

	/**
	 * Most fields go through StringUtil.Object2String, but imgurl and star are read directly.
	 * imgurl is called with toString and star is cast to String and parsed as a float, so both
	 * must be present and star must be a numeric string such as "4.5".
	 */
	public void getTechDetail(Map<String, Object> map) {
		mImageLoader.DisplayImage(map.get("imgurl").toString(), ivTecHead, false);
		techId = StringUtil.Object2String(map.get("id"));
		techName = StringUtil.Object2String(map.get("name"));
		techStar = StringUtil.Object2String(map.get("star"));
		techFoll = StringUtil.Object2String(map.get("fansnum"));
		techCost = StringUtil.Object2String(map.get("cost"));
		techSerTime = StringUtil.Object2String(map.get("servicing_time"));
		techServi = StringUtil.Object2String(map.get("services"));
		techIntro = StringUtil.Object2String(map.get("technican_synopsis"));
		Log.i("TechnicianDetailActivity", "--techId->" + techId + "--techName->" + techName
				+ "--techStar->" + techStar + "--techFoll->" + techFoll + "--techCost->" + techCost
				+ "--techSerTime->" + techSerTime + "--techServi->" + techSerTime + "--techIntro->"
				+ techIntro);
		tvTecName.setText(techName);
		rbTecStar.setRating(Float.parseFloat((String) map.get("star")));
		// The fan count is placed inside a fixed phrase; for example, a fansnum of 12 gives
		// "有12人关注".
		tvTecFoll.setText("有" + techFoll + "人关注");
		tvTecCost.setText(techCost);
		tvTecSerTime.setText(techSerTime);
		tvTecServ.setText(techServi);
		tvTecIntro.setText(techIntro);
		Log.i("", "--->production:" + map.get("serviceworker_showpic1"));
	}

	// 获取评论列表
	private synchronized void getTechCommentList(String technician_id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("technican_id", techId);
		params.put("pagesize", pageSize);
		params.put("page", curPage);
		try {
			DE.serverCall("serivceworker/technicancommentlist", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code,
						String desc, Map<String, Object> request_params) {
					Log.i("", "--->request_params:" + request_params);
					if (success) {
						Log.i("", "--->data:"+data);
						mTechCommList.addAll((List<Map<String, Object>>)data);
						mHandler.sendEmptyMessage(1);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(1001);
		}
	}

	/**
	 * Created with the activity, so its messages run on the activity's thread; the server
	 * callbacks post here so the adapter and views change on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 显示进度
			case 0:
				showProgress();
				break;
			// 评论列表获取成功
			case 1:
				closeProgress();
				// Hides the empty-comments text once a page with comments has loaded.
				if (!mTechCommList.isEmpty()) {
					tvComment.setVisibility(View.GONE);
				}
				// The adapter gets back the list it already holds and is then told to redraw, so
				// appended comments appear at the end.
				mTechCommAdapter.setList(mTechCommList);
				mTechCommAdapter.notifyDataSetChanged();
				break;
			// 评论列表获取失败
			case 1001:
				ToastManager.getInstance(TechnicianDetailActivity.this).showToast("评论数据获取失败,请稍候再试");
				break;
			// 分享结果
			case 5:
				ToastManager.getInstance(TechnicianDetailActivity.this).showToast((msg.obj == null ? "分享失败" : msg.obj)+"");
			}
		}
	};

	/**
	 * 下单及分享点击
	 */
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			Intent intent;
			switch (v.getId()) {
			// When logged in, the order screen receives shop_name and techId. Otherwise the login
			// screen opens and nothing is passed.
			case R.id.btn_technician_order:
				if (DE.isLogin()) {
					intent = new Intent(TechnicianDetailActivity.this, TechnicianOrderActivity.class);
					intent.putExtra("shop_name", shop_name);
					intent.putExtra("technician_id", techId);
				}else {
					intent = new Intent(TechnicianDetailActivity.this, LoginActivity.class);
				}
				startActivity(intent);
				break;
			// Each share entry starts its intent, requests the reward and dismisses the dialog, in
			// that order. The reward request is sent even when initShareIntent found no matching
			// app and only showed its toast.
			case R.id.tv_mm:
				initShareIntent("com.tencent.mm");
				getXiKouBi();
				if (customDialog != null) {
					customDialog.dismiss();
				}
				break;
			case R.id.tv_weibo:
				initShareIntent("com.sina.weibo");
				getXiKouBi();
				if (customDialog != null) {
					customDialog.dismiss();
				}
				break;
			case R.id.tv_qq:
				initShareIntent("tencent.mobileqq");
				getXiKouBi();
				if (customDialog != null) {
					customDialog.dismiss();
				}
				break;
			// When no built-in SMS app matches, callSystemMMSIntent throws. The catch then opens a
			// plain smsto: intent with an empty body for any handler, and still requests the
			// reward and dismisses the dialog.
			case R.id.tv_message:
				try {
					callSystemMMSIntent("");
					getXiKouBi();
					if (customDialog != null) {
						customDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Uri uri = Uri.parse("smsto:");
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.putExtra("sms_body", "");
					startActivity(it);
					getXiKouBi();
					if (customDialog != null) {
						customDialog.dismiss();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one share item whose id is Menu.FIRST, which onOptionsItemSelected matches.
		menu.add(Menu.FIRST, Menu.FIRST, 1, "分享");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			initShareDialogview();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	public void initShareDialogview() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		View view = LayoutInflater.from(this).inflate(R.layout.layout_choose_sharesoft_dialog,
				null);
		customDialog.setDialogView(view);
		customDialog.setDialogPostion(Gravity.CENTER, 0, 0, display.getWidth(),
				display.getHeight());
		customDialog.setDialgCancelOutSide(false);
		customDialog.show();

		view.findViewById(R.id.tv_mm).setOnClickListener(listener);
		view.findViewById(R.id.tv_weibo).setOnClickListener(listener);
		view.findViewById(R.id.tv_message).setOnClickListener(listener);
		view.findViewById(R.id.tv_qq).setOnClickListener(listener);
	}

	/**
	 * Matches type as a substring of the lower-cased package name or activity name. The first
	 * match gets the share text built from the header views and is targeted with setPackage. If no
	 * app accepts text/plain at all, nothing starts and no toast is shown.
	 */
	private void initShareIntent(String type) {
		boolean found = false;
		Intent shareInt = new Intent(android.content.Intent.ACTION_SEND);
		// The second setType replaces the first, so the intent type is text/plain.
		shareInt.setType("text/*");
		shareInt.setType("text/plain");
		shareInt.putExtra(android.content.Intent.EXTRA_SUBJECT, "选择分享方式");
		shareInt.putExtra(android.content.Intent.EXTRA_TEXT, "");
		shareInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareInt, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.toLowerCase().contains(type)
						|| info.activityInfo.name.toLowerCase().contains(type)) {
					shareInt.putExtra(android.content.Intent.EXTRA_TEXT, "技师:"
							+ tvTecName.getText().toString() + "\n价格:"
							+ tvTecCost.getText().toString().trim() + "\n服务项目:"
							+ tvTecServ.getText().toString() + "\n服务时间:"
							+ tvTecSerTime.getText().toString().trim());
					shareInt.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}
			if (!found) {
				Toast.makeText(this, "你还没有安装该应用哦", Toast.LENGTH_SHORT).show();
				return;
			}
			startActivity(shareInt);
		}
	}

	/**
	 * Targets the first SMS handler whose package or class name contains com.android, and throws
	 * when none matches so the caller can fall back. If no activity handles smsto: at all, it
	 * returns without throwing or starting anything.
	 */
	private void callSystemMMSIntent(String phoneNumber) throws Exception {
		boolean found = false;
		Uri uri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("sms_body", "技师:" + tvTecName.getText().toString() + "\n价格:"
				+ tvTecCost.getText().toString().trim() + "\n服务项目:"
				+ tvTecServ.getText().toString() + "\n服务时间:"
				+ tvTecSerTime.getText().toString().trim());
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.toLowerCase().contains("com.android")
						|| info.activityInfo.name.toLowerCase().contains("com.android")) {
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
	 * Reports a share to the server with the store id and the fixed source "technician"; only a
	 * successful reply posts message 5 with desc. When offline it shows a toast and sends nothing.
	 * A failed reply or a thrown exception gives the user no message.
	 */
	public void getXiKouBi() {

		if (!NetworkUtil.isOnline(this)) {
			ToastManager.getInstance(this).showToast("分享获取喜扣币失败,请检查你的网络");
		}else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("store_id", store_id);
			params.put("source", "technician");
			try {
				DE.serverCall("index/fxxk", params, new ServerCallback() {

					@Override
					public boolean serverCallback(String name, Object data, boolean success, int code,
							String desc, Map<String, Object> request_params) {
						if (success) {
							Message msg = Message.obtain(mHandler, 5, desc);
							mHandler.sendMessage(msg);
						}
						return false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	private ImageView createImageView() {
		ImageView image = new ImageView(this);
		try {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = 30;
			image.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}
}
