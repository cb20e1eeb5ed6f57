/*
 * An AlertDialog.Builder that remembers the dialog it showed, calls compareListener right after
 * showing it, and can close it later with dismiss.
 */
package com.lanbetra.xikou.ui.views;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 记住所显示对话框的 AlertDialog.Builder：对话框显示后回调 compareListener，并可关闭它。
 */
public class MyDialog extends AlertDialog.Builder {
	private AlertDialog dialog;
	private OnShowCompareListener onShowCompareListener;

	public MyDialog(Context context) {
		super(context);
	}

	public void setOnShowCompareListener(OnShowCompareListener listener) {
		onShowCompareListener = listener;
	}

	@Override
	public AlertDialog show() {
		// Each show replaces the kept dialog, so dismiss closes only the latest one.
		dialog = super.show();
		if (onShowCompareListener != null) {
			onShowCompareListener.compareListener();
		}
		return dialog;
	}

	/**
	 * Does nothing if show was never called or the dialog is already hidden.
	 */
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public interface OnShowCompareListener {
		void compareListener();
	}
}
