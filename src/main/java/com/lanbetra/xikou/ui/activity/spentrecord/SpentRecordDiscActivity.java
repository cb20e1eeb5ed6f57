package com.lanbetra.xikou.ui.activity.spentrecord;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;

/**
 * 说明
 *
 * The explanation page behind the "说明" link of the record screens. PersonalBillActivity sends
 * the extra type = "gb" (gold); SpentRecordActivity and XikoubiRecordActivity send no type (coins).
 */
public class SpentRecordDiscActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_spent_record_disc);

		String type = getIntent() == null ? null : getIntent().getStringExtra("type");
		boolean gold = "gb".equals(type);
		((TextView) findViewById(R.id.common_title_tx)).setText(gold ? R.string.spentrecord_disc_gb_title : R.string.spentrecord_disc_kb_title);
		((TextView) findViewById(R.id.tv_disc)).setText(gold ? R.string.spentrecord_disc_gb : R.string.spentrecord_disc_kb);
	}
}
