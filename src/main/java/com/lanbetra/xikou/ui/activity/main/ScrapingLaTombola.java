/*
 * Shows a scratch-card hall screen: it hides the window title, sets the header text, decodes a
 * back and a front card image at full resolution, places them in two image views, and then
 * attaches a touch listener to the front image.
 */
package com.lanbetra.xikou.ui.activity.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;

/**
 * 刮刮奖大厅
 *
 */
public class ScrapingLaTombola extends Activity{

    @Override   
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);   
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scrapinglatombola);
		((TextView)findViewById(R.id.common_title_tx)).setText("刮刮奖大厅");
		
		ImageView img_guagua_back=(ImageView)findViewById(R.id.img_guagua_back);
		ImageView img_guagua_before=(ImageView) findViewById(R.id.img_guagua_before);
		
		Options op = new Options();
		// A sample size of 1 decodes each bitmap at its full pixel size, with no downscaling.
		op.inSampleSize = 1;
		
		Bitmap bit_before = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_guagua_before, op);
		Bitmap bit_back = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_guagua_back1, op);
		img_guagua_back.setImageBitmap(bit_back);
		img_guagua_before.setImageBitmap(bit_before);
		img_guagua_before.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returning false leaves the touch unconsumed, so the front view's default touch
				// handling still runs.
				return false;
			}
			
		});
    }   

}
