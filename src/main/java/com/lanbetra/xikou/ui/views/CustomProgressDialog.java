package com.lanbetra.xikou.ui.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import com.lanbetra.xikou.R;

public class CustomProgressDialog extends Dialog {

	/**
	 * The dialog belongs to this instance. The one-argument constructor creates it, and the
	 * themed constructor leaves it unset.
	 */
	private ProgressDialog customProgressDialog = null;

	public CustomProgressDialog(Context context) {
		super(context);
		customProgressDialog = new ProgressDialog(context,
				R.style.CustomProgressDialog);
		customProgressDialog.setContentView(R.layout.activity_customprogress);
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Sets the message text and shows the dialog.
	 */
	public void showProgressDialog(String showmsgCont) {
		if (customProgressDialog != null) {
			TextView showmsg = (TextView) customProgressDialog
					.findViewById(R.id.id_tv_loadingmsg);
			showmsg.setText(showmsgCont);
			customProgressDialog.show();
		}
	}

	public void closeProgressDialog() {
		if (customProgressDialog != null && customProgressDialog.isShowing()) {
			customProgressDialog.dismiss();
		}
	}
}
