package com.lanbetra.xikou.ui.activity.groupbuy;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;

/**
 * 团购详情
 *
 * Opened from the group-buy list and the group order lists with the deal's "group_id" string
 * extra. No request in this app answers one deal by its id, so the screen shows its title and the
 * deal number it was given.
 */
public class GroupBuyDetailActivity extends BaseActivity {

	private String group_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_groupbuydetail);
		((TextView) findViewById(R.id.common_title_tx)).setText("团购详情");

		Intent intent = getIntent();
		if (intent != null && intent.getStringExtra("group_id") != null) {
			group_id = intent.getStringExtra("group_id");
		}
		((TextView) findViewById(R.id.tv_groupdetail_id)).setText("团购编号：" + group_id);
	}
}
