/*
 * Binds each treat record, a map of string keys to values, into a newly inflated treat_item_view
 * row. Text fields come from the map, and the distance is rounded to tenths of a km. The
 * restaurant logo and the avatar come from ImageDownLoader's cache or from an asynchronous
 * download. getView stores the row's map in the field map before it calls showAvartar, which reads
 * that field, so the two must run in that order on the UI thread. toRoundBitmap crops a bitmap to
 * a centered square and masks it to a circle. DownLoadAsyncTask fetches a URL off the UI thread
 * and sets the circle-cropped result on its ImageView.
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
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MyTreatAdapter extends Adapter<Map<String, Object>> {

	private LayoutInflater mInflater;
	Context mcontext;
	private ImageDownLoader imageDownLoader;
	// 约会标题
	TextView txtTreatTitle;
	// 头像
	ImageView imgAvator;
	// 称呼
	TextView name;
	// 性别
	TextView sex;
	// 年龄
	TextView age;
	// 约会日期
	TextView txtDateTime;
	// 约会人数
	TextView txtPeoples;
	// 距离
	TextView txtDistance;
	// 约会地点
	TextView txtPosition;
	// 约会描述
	TextView tvdescription;
	// 餐馆头像
	ImageView imgRestaurant;
	// 餐馆名称
	TextView txtRestaurant;
	// 浏览次数
	TextView txtViewNum;
	// 评论条数
	TextView txtCommentNum;
	// 约会类型
	TextView tv_type;
	
	//当前map对象
	HashMap<String, Object> map;
	

	public MyTreatAdapter(Context mContext) {
		super(mContext);
		this.mInflater = LayoutInflater.from(mContext);
		imageDownLoader = new ImageDownLoader(mContext);

	}

	
	@Override
	public int getCount() {
		return mList.size();
	}
	
	

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {
		// map is a field, not a local, so that showAvartar further down can read this row's
		// values.
		map= mList.get(postion);       
		// A new row is inflated on every call without using convertView, so each widget field
		// below is reassigned to this row's views.
		convertView = mInflater.inflate(R.layout.treat_item_view, null);
		
		tv_type=(TextView) convertView.findViewById(R.id.tv_type);
		txtTreatTitle = (TextView) convertView.findViewById(R.id.treat_title);
		imgAvator = (ImageView) convertView.findViewById(R.id.img_avator);
		name = (TextView) convertView.findViewById(R.id.tv_name);
		sex = (TextView) convertView.findViewById(R.id.tv_sex);
		age = (TextView) convertView.findViewById(R.id.tv_age);
		txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
		txtPeoples = (TextView) convertView.findViewById(R.id.txtPeoples);
		txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
		txtPosition = (TextView) convertView.findViewById(R.id.txtPosition);
		tvdescription = (TextView) convertView
				.findViewById(R.id.txtdescription);
		imgRestaurant = (ImageView) convertView
				.findViewById(R.id.imgRestaurant);
		txtRestaurant = (TextView) convertView.findViewById(R.id.txtRestaurant);
		txtViewNum = (TextView) convertView.findViewById(R.id.view_num);
		txtCommentNum = (TextView) convertView.findViewById(R.id.comment_num);

		/********************************** 赋值  **************************************************/

		// 性别
		if (Integer.parseInt((String) map.get("gender")) == 1) {
			// A gender of "1" shows the male label and any other number shows the female label. A
			// missing or non-numeric value makes the cast or parseInt throw out of getView.
			sex.setText("(男)");
		} else {
			sex.setText("(女)");
		}
		//约会主题
		txtTreatTitle.setText(StringUtil.Object2String(map.get("title")));
		//人名
		name.setText(StringUtil.Object2String(map.get("member_name")));
		
		//约会时间
		txtDateTime.setText(StringUtil.Object2String(map.get("treat_time")));
		//约会对象
		if(StringUtil.Object2String(map.get("treat_object")).equals("不限")){
			// Only the exact value "不限" gets the unrestricted text. Any other value is wrapped as
			// one person of that gender.
			txtPeoples.setText("约会对象：不限");
		}else{
			txtPeoples.setText("约会对象：1位" + StringUtil.Object2String(map.get("treat_object")) + "性");
		}
		//约会地址
		txtPosition.setText(StringUtil.Object2String(map.get("address")));
		// 约会距离
		String strDistance = StringUtil.Object2String(map.get("distance"));
		// distance is divided by 1000 and rounded to one decimal: 2345 becomes 23.45, rounds to
		// 23, then 2.3, and shows as "2.3km". A non-numeric value makes parseInt throw.
		int rr = Integer.parseInt(strDistance);
		double dis = Math.round(rr / 100.0) / 10.0;
		txtDistance.setText(dis + "km");
		//餐馆名称
		txtRestaurant.setText(StringUtil.Object2String(map.get("store_name")));
		//餐馆logo
		final String imageThumbUrl=StringUtil.Object2String(map.get("pic"));
		// The cache key is the text after the last '/', so URLs ending in the same file name share
		// one cached bitmap. A URL with no '/' uses the whole string as its key (-1 + 1 = 0).
		Log.i("", "imageUrl:"+imageThumbUrl+"--->"+imageThumbUrl.substring(imageThumbUrl.lastIndexOf("/")+1));
		Bitmap bitmap = imageDownLoader.showCacheBitmap(imageThumbUrl.substring(imageThumbUrl.lastIndexOf("/")+1));
		if (bitmap != null) {
			imgRestaurant.setImageBitmap(bitmap);
		} else {
			// 下载完成时写入本行的图片控件
			final ImageView restaurantView = imgRestaurant;
			// The listener writes to a captured local, because the field imgRestaurant is
			// overwritten when the next row is bound before the download finishes.
			imageDownLoader.downloadImage(imageThumbUrl,
					new ImageDownLoader.onImageLoaderListener() {

						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (restaurantView != null
									&& bitmap != null) {
								restaurantView.setImageBitmap(bitmap);
							}
						}
					});

		}
		//浏览数量
		txtViewNum.setText(StringUtil.Object2String("" + map.get("hits_num")));
		//评论数量
		txtCommentNum.setText(StringUtil.Object2String("" + map.get("comment_num")));
		//约会描述
		String description = StringUtil.Object2String(map.get("readme"));
		// An empty description shows "无" in place of blank text.
		if (description.equals("")) {
			tvdescription.setText("无");
		} else {
			tvdescription.setText(description);
		}

		//头像赋值
		if (map.get("avatar") == null
				|| map.get("avatar").equals("")) {
			// A null or empty avatar keeps the bundled placeholder and skips any cache lookup or
			// download.
			imgAvator.setImageResource(R.drawable.user_photo);

		} else {
			// showAvartar reads the avatar URL from the map field set at the top of this method.
			showAvartar(imgAvator);

		}
		

		/************************************* 头像赋值 END ********************************************/
		//约会类型（AA、你请客或我请客）
		try{
			// Values other than "AA" and "你请客" fall through to "我请客". The surrounding catch
			// discards any exception, so tv_type then keeps the layout's text.
			String treat_type=StringUtil.Object2String(map.get("treat_type"));
			if(treat_type.equals("AA")){
				tv_type.setText("AA");
			}else if(treat_type.equals("你请客")){
				tv_type.setText("你请客");
			}else{
				tv_type.setText("我请客");
			}
		}catch(Exception e){
		}
		
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}
	
	
	
	
	/**
	 * 显示头像
	 * @param imageView
	 */
	public void showAvartar(final ImageView imageView){
		//头像
		final String avatarUrl=StringUtil.Object2String(map.get("avatar"));
		// This is the same lookup as the logo: the cache is keyed by the URL's last path segment,
		// and otherwise a download sets the given view once a non-null bitmap arrives. The image
		// is shown uncropped; the circle crop happens only in DownLoadAsyncTask.
		Bitmap bitmap = imageDownLoader.showCacheBitmap(avatarUrl.substring(
				avatarUrl.lastIndexOf("/") + 1));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageDownLoader.downloadImage(avatarUrl,
					new ImageDownLoader.onImageLoaderListener() {

						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});

		}
	}
	
	
	/**
	 * 自定义类,异步获取指定的头像
	 *
	 */
	public class DownLoadAsyncTask extends AsyncTask<Object, Object, Object>
	{
		//加载头像的imageview
		private ImageView img_avator;    //设置图片
		
		public DownLoadAsyncTask(ImageView img_avator){
			this.img_avator=img_avator;   
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			Bitmap bitmap=null;
			HttpURLConnection conn=null;
			InputStream inputStream=null;
			try
			{
				// params[0] is the image URL. Any failure, whether from the URL, the network or
				// decoding, is printed and leaves bitmap null.
				URL url=new URL(params[0].toString());          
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
				// The stream is closed before the connection is released, and close errors are
				// ignored.
				if (inputStream!=null) {
					try {
						inputStream.close();
					} catch (Exception e) {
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
					// as it was.
					Bitmap bmp=toRoundBitmap((Bitmap)result);
					img_avator.setImageBitmap(bmp);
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
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
	    // This keeps the largest centered square and its inscribed circle. For 200x100 the radius
	    // is 50 and the clip is 50, so source (50,0,150,100) is drawn onto a 100x100 output. A
	    // portrait image keeps its top square (0,0,w,w). Integer division truncates: a width of
	    // 101 gives radius 50.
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

	    // The output starts fully transparent, so everything outside the circle stays clear.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);// 画圆角矩形，第一个参数为图形显示区域，第二个参数和第三个参数分别是水平圆角半径和垂直圆角半径。
	    // With SRC_IN the bitmap is kept only where the circle was drawn, so the circle acts as a
	    // mask and its color never shows.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, src, dst, paint);
	    return output;
	}

}
