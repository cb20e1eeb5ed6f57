/*
 * Shows a ListView backed by a TreatListAdapter that this class never hands any data to. Tapping a
 * row opens TreatDetailActivity. onCreate first finds the views, then BindData attaches the
 * adapter and the click listener.
 */
package com.lanbetra.xikou.ui.activity.treat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.adapter.TreatListAdapter;

/**
 * 我加入的
 * 
 */
public class MyJoindActivity extends BaseActivity {

	private ListView listView;
	private TreatListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_joind_treat);
		findView();
		// Must follow findView, since BindData uses listView and adapter.
		BindData();

	}

	public void findView() {
		adapter = new TreatListAdapter(this);
		listView = (ListView) findViewById(R.id.myJoined_list);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	public void BindData() {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// The tapped position is ignored and no extras are added.
				Intent intent = new Intent(MyJoindActivity.this, TreatDetailActivity.class);
				startActivity(intent);
			}

		});
	}
}
