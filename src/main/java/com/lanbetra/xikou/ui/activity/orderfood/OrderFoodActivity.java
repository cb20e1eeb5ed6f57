/*
 * Shows a store's menu as two linked lists: categories on one side and, on the other, a flat list
 * in which each category's header row is followed by its dishes. getFoodListData posts the store
 * id to "menu/getmenu" and turns the returned map of category name to dish list into typeList and
 * dataList. mHandler then binds both lists to their adapters. Plus/minus taps from the dish
 * adapter update the per-category counts and the running total. The total button hands the whole
 * dataList and that total to CommitOrderFoodActivity.
 */
package com.lanbetra.xikou.ui.activity.orderfood;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.adapter.OrderFoodKindAdapter;
import com.lanbetra.xikou.ui.adapter.OrderFoodListAdapter;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OrderFoodActivity extends BaseActivity {

	/**
	 * Assigned in onCreate, so other code can reach the live screen through the class.
	 */
	public static OrderFoodActivity instance = null;

	private String store_id = "";

	private String store_name = "";
	/**
	 * Default seat value, kept when the incoming intent carries no "canwei" extra.
	 */
	private int canwei = 2;
	private String pernum = "";
	private String day = "";
	private String time = "";

	private TextView titleTv;
	private ListView typeListView;
	private ListView foodListView;
	private Button btnTotalMoney;
	private OrderFoodKindAdapter typeAdapter;
	private OrderFoodListAdapter dataAdatper;
	/**
	 * One map per category, with keys "name", "count", "isKind"=1, "typenumber" and "postion". The
	 * same map objects also sit in dataList as header rows, so a count change made here shows in
	 * both lists.
	 */
	private ArrayList<Map<String, String>> typeList = new ArrayList<Map<String, String>>();
	/**
	 * Category header maps and dish maps in display order; dish maps carry "isKind"=0, "choosed"
	 * and the "typenumber" of their category.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private ImageDownLoader mImageDownLoader;
	private ImageLoader mImageLoader;
	/**
	 * Index of the highlighted category; a tap on this same index is ignored.
	 */
	private int oldTypeItem = 0;
	/**
	 * Starts at -1 so the first scroll event always moves the category highlight.
	 */
	private int oldDataItem = -1;
	private int choosedFoodCount = 0;
	/**
	 * Kept in sync through BigDecimal on every plus/minus tap.
	 */
	private float choosedFoodMoney = 0;
	private String appointment = "1";

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 0 shows progress, 1 binds the freshly filled lists, 2 follows a parse error, and
			// 1001 follows a request that threw or failed.
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			// Both adapters get the same list objects the server callback just filled; notifying
			// them redraws the rows.
			case 1:
				closeProgress();
				typeAdapter.setList(typeList);
				dataAdatper.setList(dataList);
				dataAdatper.notifyDataSetChanged();
				typeAdapter.notifyDataSetChanged();
				break;
			case 2:
				closeProgress();
				break;
			case 1001:
				closeProgress();
				ToastManager.getInstance(OrderFoodActivity.this).showToast("获取数据失败,请稍候再试");
				break;
			}
		}
	};

	private void setupView() {
		titleTv = (TextView) findViewById(R.id.common_title_tx);
		typeListView = (ListView) findViewById(R.id.orderfood_kind_listview);
		foodListView = (ListView) findViewById(R.id.orderfood_fooddetail_listview);
		btnTotalMoney = (Button) findViewById(R.id.orderfood_count_total_tx);
	}

	private void addListener() {
		// Adds a single item with id 1, which onContextItemSelected handles by opening the dish
		// detail screen.
		foodListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderIcon(android.R.drawable.btn_star);
				menu.setHeaderTitle("操作");
				menu.add(1, 1, 1, "查看菜品详情");
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_orderfood_main);
		instance = this;
		setupView();
		addListener();
		Intent intent = getIntent();
		if (intent != null) {
			// A missing string extra returns null and replaces the empty default.
			store_id = getIntent().getStringExtra("id");
			store_name = getIntent().getStringExtra("name");
			canwei = getIntent().getIntExtra("canwei", 2);
			day = getIntent().getStringExtra("day");
			time = getIntent().getStringExtra("time");
			pernum = getIntent().getStringExtra("pernum");
		}
		Log.i("", "--->companyId:" + store_id + "--->companyName:" + store_name + "--->canwei:" + canwei + "--" + day + "--->" + time + "-->" + pernum);
		titleTv.setText(store_name);

		typeAdapter = new OrderFoodKindAdapter(this);
		typeListView.setAdapter(typeAdapter);

		dataAdatper = new OrderFoodListAdapter(this);
		foodListView.setAdapter(dataAdatper);

		btnTotalMoney.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			public void onClick(View arg0) {
				// Zero selected dishes only shows a toast; otherwise the whole dataList, headers
				// included, is serialized into a bundle for the order screen.
				if (choosedFoodCount == 0) {
					ToastManager.getInstance(OrderFoodActivity.this).showToast("你还没有选择任何菜品");
				} else {
					Bundle bunlde = new Bundle();
					Intent intent = new Intent(OrderFoodActivity.this, CommitOrderFoodActivity.class);
					bunlde.putSerializable("data", dataList);
					intent.putExtra("bundle", bunlde);
					intent.putExtra("money", choosedFoodMoney);
					intent.putExtra("companyId", store_id);
					intent.putExtra("companyName", store_name);
					intent.putExtra("pernum", pernum);
					Log.i("", "OrderFoofActivity:" + store_name);
					intent.putExtra("address", getIntent().getStringExtra("address"));
					intent.putExtra("canwei", canwei);
					// The incoming eat_time is passed on, falling back to 0 when the extra is
					// absent.
					intent.putExtra("eat_time", getIntent().getLongExtra("eat_time", 0));
					intent.putExtra("phone", getIntent().getStringExtra("phone"));
					startActivity(intent);
				}
			}

		});
		typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Re-tapping the highlighted category does nothing, which avoids a redundant
				// redraw and list jump.
				if (position == oldTypeItem) {
					return;
				}
				typeAdapter.choosedItem = position;
				oldTypeItem = position;
				typeAdapter.notifyDataSetChanged();
				// "postion" holds the header row's index in dataList, so the dish list jumps to
				// that category's first row.
				int location = Integer.parseInt(typeList.get(position).get("postion"));
				foodListView.setSelection(location);
			}

		});
		foodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) dataList.get(position);
				showPresentDialog(map);
			}
		});
		dataAdatper.setOnNumberClick(new OrderFoodListAdapter.onNumberClick() {

			public void onNumbClickHappen(boolean isADD, HashMap<String, String> map) {
				// The price and category index come from the tapped dish map, and the category's
				// count is stored as a string and parsed back here.
				Float money = Float.parseFloat(map.get("price").toString());
				int typeLocation = Integer.parseInt(map.get("typenumber").toString());
				int curtypeCount = Integer.parseInt(typeList.get(typeLocation).get("count"));
				if (!isADD) {
					choosedFoodCount--;
					curtypeCount--;
					// Summing through BigDecimal built from the float text avoids binary drift.
					// For example, 12.5 + 3.3 gives exactly 15.8, and the button then reads "已选3
					// ¥15.8".
					choosedFoodMoney = new BigDecimal(Float.toString(choosedFoodMoney)).subtract(new BigDecimal(Float.toString(money))).floatValue();
					typeList.get(typeLocation).put("count", curtypeCount + "");
				} else {
					choosedFoodCount++;
					curtypeCount++;
					choosedFoodMoney = new BigDecimal(Float.toString(choosedFoodMoney)).add(new BigDecimal(Float.toString(money))).floatValue();
					typeList.get(typeLocation).put("count", curtypeCount + "");
				}
				// The category holding the changed dish becomes the highlighted one.
				typeAdapter.choosedItem = typeLocation;
				oldTypeItem = typeLocation;
				dataAdatper.notifyDataSetChanged();
				typeAdapter.notifyDataSetChanged();
				btnTotalMoney.setText("已选" + choosedFoodCount + "  ¥" + choosedFoodMoney);
			}
		});
		foodListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// All three scroll states run the same block. The int that dataAdatper.getItem
				// returns for the first visible row is used as a category index.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
					int typeLocation = dataAdatper.getItem(foodListView.getFirstVisiblePosition());
					// The highlight changes only when the top row belongs to a different category
					// than last time.
					if (oldDataItem != typeLocation) {
						typeAdapter.choosedItem = typeLocation;
						oldDataItem = typeLocation;
						oldTypeItem = typeLocation;
						typeAdapter.notifyDataSetChanged();
						// The category list scrolls only when the chosen entry sits outside its
						// visible range.
						if (typeListView.getFirstVisiblePosition() > typeLocation) {
							typeListView.setSelection(typeLocation);
						} else if (typeListView.getLastVisiblePosition() < typeLocation) {
							typeListView.setSelection(typeLocation);
						}
					}
				}
					break;
				default:
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		if (NetworkUtil.isOnline(this)) {
			getFoodListData();
		} else {
			ToastManager.getInstance(this).showToast("获取数据失败,请检查你的网络", 1);
		}
	}

	/**
	 * Creates the image downloader on first use and builds a dialog showing the row's name and
	 * intro.
	 */
	synchronized void showPresentDialog(HashMap<String, String> map) {
		if (mImageDownLoader == null) {
			mImageDownLoader = new ImageDownLoader(this);
		}
		final Dialog dialog_comment = new Dialog(this, R.style.MyDialog1);// 自定义对话框
		dialog_comment.setContentView(R.layout.dialog_foodpresent); // 填充对话框的布局

		TextView foodName = (TextView) dialog_comment.findViewById(R.id.foodName);
		TextView foodContent = (TextView) dialog_comment.findViewById(R.id.dialog_content);
		foodName.setText(map.get("name") + "");
		foodContent.setText(map.get("intro"));

		final ImageView iv_showFoodPic = (ImageView) dialog_comment.findViewById(R.id.iv_showFoodPic);

		String imageUrl = StringUtil.Object2String(map.get("logo"));
		if (imageUrl != null) {
			try {
				String[] array = imageUrl.split(":", 2);
				imageUrl = array[0] + ":/" + array[1].replace("//", "/");
			} catch (Exception e) {
			}
			// The cache key is the text after the last slash, "a.jpg" in the example above. On a
			// cache miss the image is downloaded and set when the callback delivers a bitmap.
			Bitmap bitmap = mImageDownLoader.showCacheBitmap(imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
			if (bitmap != null) {
				iv_showFoodPic.setImageBitmap(bitmap);
			} else {
				mImageDownLoader.downloadImage(imageUrl, new ImageDownLoader.onImageLoaderListener() {
					public void onImageLoader(Bitmap bitmap, String url) {
						if (iv_showFoodPic != null && bitmap != null) {
							iv_showFoodPic.setImageBitmap(bitmap);
						}
					}
				});
			}
		}

		TextView tvCancel = (TextView) dialog_comment.findViewById(R.id.dialog_button_cancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog_comment.dismiss();
			}
		});

		dialog_comment.show();// 显示对话框
	}

	@SuppressWarnings("unchecked")
	private void getFoodListData() {
		// Shows progress before the request starts.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("company_id", store_id);
		try {
			DE.serverCall("menu/getmenu", params, new ServerCallback() {
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
					try {
						if (success) {
							Log.i("", "--->request_params:" + request_params);
							Log.i("foodlist", "--->data:" + data);
							Map<String, Object> map = (Map<String, Object>) data;
							Set<String> set = map.keySet();
							Iterator<String> iter = set.iterator();

							// The lists are cleared and rebuilt on every load; the highlight is
							// reset to the first category.
							typeList.clear();
							dataList.clear();

							String kind;
							Object kindData;

							// Running category index, written into each row's "typenumber" so taps
							// and scrolls can find the matching typeList entry.
							int cc = 0;
							typeAdapter.choosedItem = 0;
							oldTypeItem = 0;
							while (iter.hasNext()) {
								kind = (String) iter.next();
								kindData = map.get(kind);

								HashMap<String, String> kindMap = new HashMap<String, String>();
								kindMap.put("name", kind);
								kindMap.put("count", "0");
								kindMap.put("isKind", "1");

								kindMap.put("count", "0");
								kindMap.put("isKind", "1");
								kindMap.put("typenumber", cc + "");
								typeList.add(kindMap);
								// The header is added before its dishes, and "postion" records its
								// index. With three dishes in the first category, its header is at
								// 0, the dishes at 1-3, and the second header's "postion" is 4.
								dataList.add(kindMap);
								kindMap.put("postion", (dataList.size() - 1) + "");
								// Each category value is expected to be a list of dish maps; any
								// other shape throws and ends in message 2.
								ArrayList<HashMap<String, String>> foodListTemp = (ArrayList<HashMap<String, String>>) kindData;

								for (HashMap<String, String> dataTemp : foodListTemp) {
									// Dish maps from the response are changed in place, so the
									// same objects fill dataList.
									dataTemp.put("isKind", "0");
									dataTemp.put("isKind", "0");
									dataTemp.put("choosed", "0");
									dataTemp.put("typenumber", cc + "");
									dataList.add(dataTemp);
								}
								cc++;
							}
							// Message 1 moves the adapter binding onto the main thread through
							// mHandler.
							Message msg = Message.obtain(mHandler, 1, data);
							mHandler.sendMessage(msg);
						} else {
							mHandler.sendEmptyMessage(1001);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(2);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(1001);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any progress spinner so it does not stay up while the screen is in the
		// background.
		closeProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position indexes dataList, so it may point at a category header as well as at a
		// dish.
		int position = info.position;
		Intent intent = null;
		switch (item.getItemId()) {
		case 1:
			Map<String, String> map = dataList.get(position);
			intent = new Intent(this, FoodDetailActivity.class);
			// Opens the detail screen with the row's "id" value.
			intent.putExtra("id", StringUtil.Object2String(map.get("id")));
			startActivity(intent);
			break;
		}
		return super.onContextItemSelected(item);
	}
}
