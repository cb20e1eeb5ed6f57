/*
 * Shows the order detail for one shop and lets the user change item quantities before checkout.
 * onCreate reads the shop info, the product list, the fees and the starting totals from the
 * launching Intent. It appends one summary map to the end of mProList and hands the whole list to
 * TakeoutMenuDetailAdapter. Each plus or minus tap comes back through onNumbClickHeppen, which
 * recomputes the total from the displayed TextViews and keeps the summary map in step. The send
 * button only opens MakeSureActivity while ifSend is true, which happens when the total reaches
 * the minimum order amount.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.adapter.TakeoutMenuDetailAdapter;
import com.lanbetra.xikou.utils.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MenuDetaiActivity extends BaseActivity implements TakeoutMenuDetailAdapter.onNumberClick {

	/**
	 * Set in onCreate so other classes can reach the live screen through a static reference.
	 */
	public static MenuDetaiActivity instance;
	private TakeoutMenuDetailAdapter adapter;
	private LinearLayout linear_send;
	/**
	 * Gates the send button; it is set in onCreate and after every quantity change.
	 */
	boolean ifSend = false;
	private ListView listView1;
	private TextView tv_deliveryMoney, tv_lowMoney, tv_showBuyNum;
	private TextView tv_total_price;
	float lowMoney = 0, deliveryMoney = 0;
	private int company_id = 0;
	float   money = 0;
	int buy_num=0;
	
	private ArrayList<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.take_out_menu_detail);
		instance = this;
		if (getIntent() != null) {
			try{
			// A missing address extra makes equals throw, and the catch below hides linear_bg
			// instead.
			if (getIntent().getStringExtra("address").equals("")) {
				((TextView) findViewById(R.id.tv_shoperAdress)).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.tv_shoperAdress)).setText("地址:" + getIntent().getStringExtra("address"));
			}
			((TextView) findViewById(R.id.tv_shoperName)).setText("商家:" + getIntent().getStringExtra("store_name"));
			((ImageView) findViewById(R.id.iv_callShoper)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						new AlertDialog.Builder(MenuDetaiActivity.this)
								.setMessage("Tel:" + getIntent().getStringExtra("mobile") + "\n" + "注:电话呼叫外卖您将无需下单")
								.setTitle("你将拨打商家电话？")
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
									}
								})
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_CALL); // 设置类型：拨号
										intent.setData(Uri.parse("tel:" + StringUtil.Object2String(getIntent().getStringExtra("mobile")))); // 设置拨号号码
										startActivity(intent);
									}
								}).setCancelable(false).show();
					} catch (Exception e) {
						((LinearLayout) findViewById(R.id.linear_bg)).setVisibility(View.GONE);
					}
				}
			});
			
			
			}catch (Exception e) {
				((LinearLayout) findViewById(R.id.linear_bg)).setVisibility(View.GONE);
			}
			Bundle bundleExtra = getIntent().getBundleExtra("bundle");
			try {
				// The product maps must carry menu_products_price and buyNum as strings, because
				// onNumbClickHeppen parses both with toString.
				mProList = (ArrayList<Map<String, Object>>) bundleExtra.get("orderList");
				lowMoney = Float.valueOf(getIntent().getStringExtra("sendingFee"));
				deliveryMoney = Float.valueOf(getIntent().getStringExtra("deliveryFee"));
				money =  Float.valueOf(getIntent().getStringExtra("money"));
				company_id = Integer.valueOf(getIntent().getStringExtra("company_id"));
				buy_num =  Integer.valueOf(getIntent().getStringExtra("buy_num"));
				// This summary row is added last, so onNumbClickHeppen can find it at size minus
				// one and update its count and sum.
				Map<String, Object> foodmap = new HashMap<String, Object>();
				foodmap.put("text_num", buy_num);
				foodmap.put("text_sum", money);
				foodmap.put("ifMainClass", "1");
				mProList.add(foodmap);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		tv_total_price = (TextView) findViewById(R.id.tv_total_price);
		tv_showBuyNum = (TextView) findViewById(R.id.tv_showBuyNum);
		tv_deliveryMoney = (TextView) findViewById(R.id.tv_deliveryMoney);
		tv_lowMoney = (TextView) findViewById(R.id.tv_lowMoney);
		linear_send = (LinearLayout) findViewById(R.id.linear_send);
		
		// Starts out showing the missing amount, and is replaced by the checkout label once money
		// reaches lowMoney.
		tv_lowMoney.setText("差"+lowMoney+"元起送");
		if (money >= lowMoney) {
			ifSend = true;
			tv_lowMoney.setText("去结算");
			linear_send.setBackgroundResource(R.layout.shape_linear_takeoutbgto);
		} else {
			ifSend = false;
			linear_send.setBackgroundResource(R.layout.shape_linear_takeoutbg);
		}
		
		
		tv_deliveryMoney.setText("(配送费 "+deliveryMoney+")");
		tv_showBuyNum.setText(buy_num+"");
		tv_total_price.setText(money+"");
		
		listView1 = (ListView) this.findViewById(R.id.listview_showFoodDetail);
		adapter = new TakeoutMenuDetailAdapter(this);
		adapter.setonNumbClickListener(this);
		adapter.setList(mProList);
		listView1.setAdapter(adapter);
		
		linear_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ifSend) {
					Bundle bunlde = new Bundle();
					Intent intent = new Intent(MenuDetaiActivity.this, MakeSureActivity.class);
					bunlde.putSerializable("orderList", mProList);
					intent.putExtra("bundle", bunlde);
					intent.putExtra("sendingFee", "" + lowMoney);
					intent.putExtra("deliveryFee", "" + deliveryMoney);
					intent.putExtra("company_id", "" + company_id);
					// Sends the displayed total rather than the money field, because only the
					// TextView is updated when quantities change.
					intent.putExtra("money", tv_total_price.getText().toString());
					startActivity(intent);
				}
			}
		});
	}


	@Override
	protected void onResume() {
		Log.d("", "FLAG onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d("", "---onDestroy----");
		super.onDestroy();
	}

	@Override
	public void leftbuttonclick(View view) {
		Intent intent = new Intent();
		intent.setClass(this, TakeShoperFoodlistActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onNumbClickHeppen(boolean isADD, int position) {
		
		// The parse fails, and the tap is lost, if the row at this position has no price or buyNum
		// key.
		double price =Double.valueOf(mProList.get(position).get("menu_products_price").toString());
		int num = Integer.valueOf(mProList.get(position).get("buyNum").toString());
		double value = 0;
		if (isADD) {
			// BigDecimal built from strings keeps decimal prices exact, so 12.5 plus 3.3 gives
			// 15.8 rather than a binary rounding tail.
			value= new BigDecimal(tv_total_price.getText().toString()).add(new BigDecimal(String.valueOf(price))).doubleValue();
			tv_showBuyNum.setText((Integer.valueOf(tv_showBuyNum.getText().toString())+1)+"");
			mProList.get(position).put("buyNum", ++num+"");
		
		}else{
			// A decrement is refused if it would drop the total below lowMoney. With a total of
			// 30, a price of 8 and a lowMoney of 25, the result would be 22, so message 1 shows a
			// dialog and nothing changes.
			if (new BigDecimal(tv_total_price.getText().toString()).subtract(new BigDecimal(String.valueOf(price))).doubleValue()>=lowMoney) {
				
				value= new BigDecimal(tv_total_price.getText().toString()).subtract(new BigDecimal(String.valueOf(price))).doubleValue();
				tv_showBuyNum.setText((Integer.valueOf(tv_showBuyNum.getText().toString())-1)+"");
				mProList.get(position).put("buyNum", --num+"");
	
			}else{
				mhandler.sendEmptyMessage(1);
				return;
			}
		}
		
		
		// Keeps the trailing summary map in step with the new count and total for the adapter.
		mProList.get(mProList.size()-1).put("text_num", tv_showBuyNum.getText().toString());
		mProList.get(mProList.size()-1).put("text_sum", value);
		
		tv_total_price.setText(value+"");
		if (value==0) {
			tv_deliveryMoney.setVisibility(View.INVISIBLE);	
		}else{
			tv_deliveryMoney.setVisibility(View.VISIBLE);	
			tv_deliveryMoney.setText("(配送费 "+deliveryMoney+")");
		}
		// The shortfall text is overwritten just below once the order qualifies.
		tv_lowMoney.setText("差"+(lowMoney-value)+"元起送");
		// A non-zero item count is also required, so an empty cart can't be sent even when
		// lowMoney is 0.
		if (value>=lowMoney&&Integer.valueOf(tv_showBuyNum.getText().toString())!=0) {
			ifSend = true;
			tv_lowMoney.setText("马上下单");
			linear_send.setBackgroundResource(R.layout.shape_linear_takeoutbgto);
		} else {
			ifSend = false;
			linear_send.setBackgroundResource(R.layout.shape_linear_takeoutbg);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Message 1 comes from a refused decrement in onNumbClickHeppen.
	 */
	Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				dodialog("金额将小于最低配送金额，无法减少订单数量");
				break;
			}
		};
	};

	private void dodialog(String st) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage(st)
				.setPositiveButton("确定", null).show();

	}

}
