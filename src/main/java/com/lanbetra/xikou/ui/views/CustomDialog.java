/*
 * A dialog with the CustomDialog style and no title bar. Callers supply the content with
 * setDialogView, the gravity, offset and size with setDialogPostion, and whether a touch outside
 * cancels it with setDialgCancelOutSide.
 */
package com.lanbetra.xikou.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanbetra.xikou.R;

/**
 * A dialog without a frame whose content, position and size the caller sets.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.CustomDialog);
		// The no-title feature has to be requested before any content is set, which is why it sits
		// in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void setDialogView(View view) {
		setContentView(view);
	}

	public void setDialogPostion(int gravity, int x, int y, int width, int height) {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// x and y are offsets from the edge chosen by gravity; width and height take pixels or the
		// layout constants.
		params.gravity = gravity;
		params.x = x;
		params.y = y;
		params.width = width;
		params.height = height;
		window.setAttributes(params);
	}

	public void setDialgCancelOutSide(boolean cancel) {
		setCanceledOnTouchOutside(cancel);
	}
}
