/*
 * Loads the technicians attached to one shop and shows them in a grid, with a shared panel that
 * reports no network, no data or a failed request and also serves as a retry button. The shop id
 * and name arrive in the starting intent. getTechnicianList posts a request whose callback refills
 * mTechnicianList and then sends a what code to mHandler. mHandler closes the progress indicator,
 * picks the panel state through cotrolFailWidgetMiss and refreshes the adapter. Tapping a grid
 * cell passes that technician's row map, plus the shop id and name, to the detail screen.
 */
package com.lanbetra.xikou.ui.activity.technician;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.adapter.TechnicianListGridViewAdapter;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ParcelableMap;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 技师列表
 * */
//商户依附技师
public class TechnicianListActivity extends BaseActivity {

	/**
	 * Filled from the intent extras in onCreate, then reused as the request's company_id and as
	 * extras passed on to the detail screen.
	 */
	private String store_id = "", store_name = "";
	private TextView tvShopName; // 商家名字
	private GridView mGrideView;
	private TechnicianListGridViewAdapter adapter;

	private LinearLayout linear_showFail;// URl连接不上
	/**
	 * One list instance lives for the whole activity: it is handed to the adapter and later
	 * cleared and refilled in place, so the adapter and this field keep referring to the same
	 * object.
	 */
	private List<HashMap<String, Object>> mTechnicianList; // 存放技师列表信息
	private View emptyLayout;

	public TechnicianListActivity() {
		mTechnicianList = new ArrayList<HashMap<String, Object>>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_technician_list);
		TextView title = (TextView) findViewById(R.id.common_title_tx);
		title.setText("技师列表");
		Intent intent = getIntent();
		if (intent != null) {
			store_id = intent.getStringExtra("store_id");
			store_name = intent.getStringExtra("store_name");
		}
		tvShopName = (TextView) findViewById(R.id.tv_technician_list_shop_name);
		tvShopName.setText("商家:" + store_name);

		mGrideView = (GridView) findViewById(R.id.gv_technician_list);
		mGrideView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		adapter = new TechnicianListGridViewAdapter(TechnicianListActivity.this);
		adapter.setList(mTechnicianList);
		mGrideView.setAdapter(adapter);
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
		emptyLayout = findViewById(R.id.techlist_no_data_page);

		// With no connection no request is made, and (false, false) switches the panel to its
		// network-failure text and image.
		if (NetworkUtil.isOnline(TechnicianListActivity.this)) {
			getTechnicianList();
		} else {
			cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(TechnicianListActivity.this).showToast("获取数据失败！请检查您的网络");
		}

		mGrideView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TechnicianListActivity.this, TechnicianDetailActivity.class);
				ParcelableMap parcelableMap = new ParcelableMap();
				// position indexes the adapter's list, which is mTechnicianList, so the tapped
				// cell's row map is wrapped in ParcelableMap to travel as a single extra.
				parcelableMap.map = (Map) adapter.getList().get(position);
				intent.putExtra("ParcelableMap", parcelableMap);
				intent.putExtra("company_id", store_id);
				intent.putExtra("shop_name", store_name);
				startActivity(intent);
			}
		});

		ImageView ivreload = (ImageView) findViewById(R.id.iv_reloadData);
		// 为刷新按钮添加回调方法事件
		ivreload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Retry calls the loader directly, without the online check that onCreate does, so
				// a request that cannot get through ends in the what 2 or 1001 branches.
				getTechnicianList();
			}
		});
	}

	// 技師清單 扯網路資料之程式碼段落
	private void getTechnicianList() {
		// what 0 shows the progress indicator before the request goes out; each result branch of
		// mHandler closes it again.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("company_id", store_id);
		try {
			DE.serverCall("serviceworker/getserviceworker", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Message msg = Message.obtain();
					msg.obj = desc;
					if (success) {
						Log.i("TechnicianListActivity", "-->request_params:" + request_params);
						Log.i("TechnicianListActivity", "--->data:" + data);
						// Clearing before adding makes a retry replace the previous results
						// instead of appending to them.
						mTechnicianList.clear();
						mTechnicianList.addAll((List<HashMap<String, Object>>) data);
						Log.i("2", "mTechnicianList.size()-->" + mTechnicianList.size());
						msg.what = 1;
						mHandler.sendMessage(msg);
					} else {
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// A request that throws before any callback posts 1001, which closes the progress
			// indicator, shows a generic toast and shows the no-data retry panel.
			mHandler.sendEmptyMessage(1001);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				// A non-empty result hides the panel, while an empty one, for example a shop with
				// zero technicians, shows the no-data retry panel.
				if (mTechnicianList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				adapter.setList(mTechnicianList);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				closeProgress();
				cotrolFailWidgetMiss(true, false);
				// The toast appears only when desc is non-empty. Otherwise only the retry panel
				// is shown.
				if (!(StringUtil.Object2String(msg.obj) == null || "".equals(StringUtil.Object2String(msg.obj)))) {
					ToastManager.getInstance(TechnicianListActivity.this).showToast(
							StringUtil.Object2String(msg.obj), Toast.LENGTH_LONG);
				}
				break;
			case 1001:
				closeProgress();
				ToastManager.getInstance(TechnicianListActivity.this).showToast("获取数据失败,请稍候再试");
				cotrolFailWidgetMiss(true, false);
				break;
			default:
				break;
			}
		}
	};

	// 控制抓取数据失败时，控件消失与出现
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		// ifpostData is read only when ifConnetNet is true: (true, true) hides the panel, (true,
		// false) shows the no-data image and retry text, and (false, either) shows the
		// network-failure image and text.
		if (ifConnetNet) {
			if (ifpostData) {
				((LinearLayout) this.findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			} else {
				((ImageView) this.findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView) this.findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				((LinearLayout) this.findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
			}
		} else {
			((TextView) this.findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView) this.findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			((LinearLayout) this.findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
		}
	}
}
