/*
 * Fills a newly inflated item_listview_putoutneedrecord row for each map. The status picks the
 * state badge background. Text fields show the creation time, number of diners, budget, dining
 * time, member name and the accepted-by count, and the avatar goes through
 * ImageLoader.DisplayImage. Each bind writes the row's avatar URL into the static Constant.avatar,
 * so that static holds the value of the most recently bound row for any other code that reads it.
 * DownLoadAsyncTask and toRoundBitmap form a separate path that fetches a URL off the UI thread,
 * crops the result to a circle and sets it on the given ImageView.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NeedOrderRecordAdapter extends Adapter<Map<String, Object>> {
    private  DownLoadAsyncTask asyncTask=null;
	private ImageLoader mImageLoader;
	String imageThumbUrl;
	public NeedOrderRecordAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> map = mList.get(position);
		// A fresh row is inflated each time, so no earlier row's badge or text carries over.
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_listview_putoutneedrecord, null);
		ImageView iv_userheadpng = (ImageView) view.findViewById(R.id.iv_userheadpng);
		TextView tv_ifacceptOrder = (TextView) view.findViewById(R.id.tv_ifacceptOrder);
		TextView tv_showAcceptNum = (TextView) view.findViewById(R.id.tv_showAcceptNum);
		TextView tv_sendOrderTime = (TextView) view.findViewById(R.id.tv_sendOrderTime);
		TextView tv_userNum = (TextView) view.findViewById(R.id.tv_userNum);
		TextView tv_money = (TextView) view.findViewById(R.id.tv_money);
		TextView tv_useTime = (TextView) view.findViewById(R.id.tv_useTime);
		TextView tv_username = (TextView) view.findViewById(R.id.tv_username);
		
		//按状态设置背景
		if (map.get("status").equals("0")) {
			// Statuses "0", "1" and "2" each pick a badge, and any other value falls back to the
			// "0" badge. The text is cleared in every branch so only the background shows. A
			// missing status throws NullPointerException at the first equals.
			tv_ifacceptOrder.setText("");
			tv_ifacceptOrder.setBackgroundResource(R.drawable.sendneedstate1);
		}else if(map.get("status").equals("1")){
			tv_ifacceptOrder.setText("");
			tv_ifacceptOrder.setBackgroundResource(R.drawable.sendneedstate2);
		}else if(map.get("status").equals("2")){
			tv_ifacceptOrder.setText("");
			tv_ifacceptOrder.setBackgroundResource(R.drawable.sendneedstate4);
		}else{
			tv_ifacceptOrder.setText("");
			tv_ifacceptOrder.setBackgroundResource(R.drawable.sendneedstate1);
		}
		
		//设置时间
		 tv_sendOrderTime.setText(StringUtil.Object2String(map.get("createtime")));
		//设置用餐人数
		 tv_userNum.setText(StringUtil.Object2String(map.get("number")));
		//设置预算
		 tv_money.setText(StringUtil.Object2String(map.get("consumption_money")));
		//设置就餐时间
		 tv_useTime.setText(StringUtil.Object2String(map.get("consumption_time")));
		
		/************************************* 头像赋值 ********************************************/
	    tv_username.setText(StringUtil.Object2String(map.get("member_name")));
		
		// The count gets a fixed suffix, so "3" shows as "3 家商家接单".
		tv_showAcceptNum.setText(StringUtil.Object2String(map.get("count"))+" 家商家接单");
	  
		  //头像赋值
		    Constant.avatar=StringUtil.Object2String(map.get("avatar"));
			// The shared static is assigned first and then passed on, so its value equals this
			// row's avatar at the time of the call.
			mImageLoader.DisplayImage(Constant.avatar, iv_userheadpng,
					false);

		return view;
	}
    
	/**
	 * 自定义类,异步获取指定的头像
	 *
	 */
	public class DownLoadAsyncTask extends AsyncTask<Object, Object, Object>
	{
		//加载头像的imageview
		private ImageView iv_userheadpng;    //设置图片
		
		public DownLoadAsyncTask(ImageView iv_userheadpng){
			this.iv_userheadpng=iv_userheadpng;   
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			Bitmap bitmap=null;
			HttpURLConnection conn=null;
			InputStream inputStream=null;
			try
			{
				// params[0] is the URL. Any exception is printed and leaves bitmap null, which is
				// what gets returned.
				URL url=new URL(params[0].toString());
				Log.i("personalcenter", params[0].toString());
				conn=(HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				inputStream=conn.getInputStream();
				bitmap=BitmapFactory.decodeStream(inputStream);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The stream is closed before the connection is disconnected, and close errors are
				// printed and swallowed.
				if (inputStream!=null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (conn!=null) {
					conn.disconnect();
				}
			}
			return bitmap;
		}
		@Override
		protected void onPostExecute(Object result)
		{
			
				try {
					// A null result makes toRoundBitmap throw, and the catch leaves the ImageView
					// unchanged.
					Bitmap bmp=toRoundBitmap((Bitmap)result);
					iv_userheadpng.setImageBitmap(bmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
	
	
	/**
	 * 将方形图片转换成圆
	 * @param bitmap
	 * @return
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
	    // This has the same crop as a circle as the static version in MyTreatAdapter, but as an
	    // instance method. For 80x120 the radius is 40, the source is (0,0,80,80), and the output
	    // is 80x80, keeping the top square.
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    float roundPx;
	    float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;
	    if (width <= height) {
	        roundPx = width / 2;
	        top = 0;
	        bottom = width;
	        left = 0;
	        right = width;
	        height = width;
	        dst_left = 0;
	        dst_top = 0;
	        dst_right = width;
	        dst_bottom = width;
	    } else {
	        roundPx = height / 2;

	        float clip = (width - height) / 2;

	        left = clip;
	        right = width - clip;
	        top = 0;
	        bottom = height;
	        width = height;

	        dst_left = 0;
	        dst_top = 0;
	        dst_right = height;
	        dst_bottom = height;
	    }

	    Bitmap output = Bitmap.createBitmap(width,
	            height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
	    final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
	    final RectF rectF = new RectF(dst);

	    paint.setAntiAlias(true);

	    // The transparent start keeps the corners clear after masking.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);// 画圆角矩形，第一个参数为图形显示区域，第二个参数和第三个参数分别是水平圆角半径和垂直圆角半径。
	    // SRC_IN keeps bitmap pixels only where the opaque circle was drawn, so the circle works
	    // as a mask.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, src, dst, paint);
	    return output;
	}
}
