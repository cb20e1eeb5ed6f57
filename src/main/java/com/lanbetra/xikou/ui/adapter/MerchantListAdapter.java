/*
 * Lists merchant activities with a description, a time, a store name and a picture whose URL is
 * built by prefixing store_pic with a fixed base address. The row views are looked up into a
 * ViewHolder on every bind, and the image is loaded through ImageLoader. DownLoadAsyncTask is a
 * separate helper that fetches one bitmap over HttpURLConnection and sets it on a given ImageView.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MerchantListAdapter extends Adapter<Map<String, Object>> {

	private ImageLoader mImageLoader;

	public MerchantListAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public long getItemId(int arg0) {
		// Ids equal positions, so they are not stable when the list changes.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		HashMap<String, Object> activityListMap = mList.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.merchant_list_item, null);
		}
		ViewHolder holder = null;
		if (holder == null) {
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.activity_img);
			holder.activity_content = (TextView) convertView.findViewById(R.id.txt_activity_content);
			holder.act_time = (TextView) convertView.findViewById(R.id.act_time);
			holder.store_name = (TextView) convertView.findViewById(R.id.store_name);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.activity_content
				.setText("活动说明：" + StringUtil.Object2String(activityListMap.get("activity_content")));
		holder.act_time.setText(StringUtil.Object2String(activityListMap.get("activity_time")));
		holder.store_name.setText("商家名称：" + StringUtil.Object2String(activityListMap.get("store_name")));
		// String concatenation turns a missing store_pic into the text null at the end of the URL.
		String fileName = "http://media.example" + activityListMap.get("store_pic");
		Log.i("MerchantList", "fileName:" + fileName);
		mImageLoader.DisplayImage(fileName, holder.img, false);
		return convertView;
	}

	DownLoadAsyncTask asyncTask = null;

	/**
	 * Runs the download on a background thread and applies the result on the UI thread; it is
	 * built with the target ImageView and executed with the URL as its first parameter.
	 */
	public class DownLoadAsyncTask extends AsyncTask<Object, Object, Object> {

		private ImageView stor_Image;

		public DownLoadAsyncTask(ImageView stor_Image) {
			this.stor_Image = stor_Image;
		}

		@Override
		protected Object doInBackground(Object... params) {
			Bitmap bitmap = null;
			try {
				// Any failure, from a malformed URL to a network or decode error, is caught and
				// leaves bitmap null; decodeStream also returns null for data it cannot decode.
				URL url = new URL(params[0].toString());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream inputStream = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(inputStream);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				// A null result also goes to setImageBitmap, which leaves the view without a
				// bitmap.
				stor_Image.setImageBitmap((Bitmap) result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds the views of one row, found by id in getView.
	 */
	public final class ViewHolder {
		ImageView img;
		TextView activity_content;
		TextView act_time;
		TextView store_name;
	}
}
