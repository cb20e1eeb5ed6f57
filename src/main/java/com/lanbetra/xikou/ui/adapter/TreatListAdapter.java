/*
 * Builds one row per entry of the inherited list, inflating a fresh row on every call and filling
 * title, poster name, time, gender icon, wanted gender, address, distance, store, picture, view
 * count, description, avatar, payment type and sign-up count from the entry's map. The current
 * row's map and views are kept in instance fields, so showAvartar and resetViewHolder act on the
 * row most recently built. A status badge is chosen from the takeOutState fields according to the
 * global Constant.treatDetailClass. toRoundBitmap crops a bitmap to a centred square and masks it
 * to a circle, and DownLoadAsyncTask fetches an image over HTTP and shows it rounded.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TreatListAdapter extends Adapter<Map<String, Object>> {

	/**
	 * Created once from the constructor's context and reused for every row.
	 */
	private LayoutInflater mInflater;
	/**
	 * Used only for avatars, with a cache looked up by file name before any download.
	 */
	private ImageDownLoader mImageDownLoader;
	/**
	 * Used for the store picture of each row.
	 */
	private ImageLoader mImageLoader;
	/**
	 * These view fields are overwritten on every getView call and always point at the last row
	 * built.
	 */
	TextView txtTreatTitle, name;
	ImageView imgAvator;
	TextView user_distance;// 默认 离我多远（公里）
	TextView tv_type;// 是AA制 还是 单方买单
	TextView tv_sign_num;// 有几个人报名了
	TextView txtDateTime, txtPeoples, txtPosition, tvdescription, userage;// 时间
	ImageView sex;
	ImageView imgRestaurant;
	TextView txtRestaurant;
	TextView txtViewNum;
	ImageView iv_takeOutFlag;
	/**
	 * The map of the row most recently bound; showAvartar reads the avatar URL from it.
	 */
	HashMap<String, Object> map;

	/**
	 * Changes only mContext, which getView uses for colour resources; mInflater keeps the context
	 * it was built from.
	 */
	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	public TreatListAdapter(Context mContext) {
		super(mContext);
		mInflater = LayoutInflater.from(mContext);
		mImageDownLoader = new ImageDownLoader(mContext);
		mImageLoader = new ImageLoader(mContext);
	}

	@Override
	public int getCount() {

		// The count follows the inherited mList, so rows and entries stay one to one.
		return mList.size();
	}

	@Override
	public long getItemId(int arg0) {

		// The position itself serves as the row id.
		return arg0;
	}

	@Override
	public View getView(int postion, View view, ViewGroup arg2) {

		map = mList.get(postion);
		// The recycled view is ignored and a new row is inflated each time, so no state carries
		// over between rows.
		view = mInflater.inflate(R.layout.treat_item_viewto, null);
		txtTreatTitle = (TextView) view.findViewById(R.id.treat_title);
		imgAvator = (ImageView) view.findViewById(R.id.img_avator);
		user_distance = (TextView) view.findViewById(R.id.user_distance);
		tv_type = (TextView) view.findViewById(R.id.tv_type);
		name = (TextView) view.findViewById(R.id.tv_name);
		sex = (ImageView) view.findViewById(R.id.iv_sex);
		userage = (TextView) view.findViewById(R.id.tv_age);
		txtDateTime = (TextView) view.findViewById(R.id.txtDateTime);
		txtPeoples = (TextView) view.findViewById(R.id.txtPeoples);
		txtPosition = (TextView) view.findViewById(R.id.txtPosition);
		tvdescription = (TextView) view.findViewById(R.id.txtdescription);
		imgRestaurant = (ImageView) view.findViewById(R.id.imgRestaurant);
		txtRestaurant = (TextView) view.findViewById(R.id.txtRestaurant);
		txtViewNum = (TextView) view.findViewById(R.id.view_num);
		tv_sign_num = (TextView) view.findViewById(R.id.tv_sign_num);
		iv_takeOutFlag = (ImageView) view.findViewById(R.id.iv_takeOutFlag);
		imgAvator.setTag(map.get("id"));
		/* 话题 */
		txtTreatTitle.setText(StringUtil.Object2String(map.get("title")));
		/* 姓名 */
		try {
			String names = StringUtil.Object2String(map.get("member_name"));
			// An empty or literal "null" name shows "神秘人", and so does a name
			// PhoneUtils.isPhoneNum accepts; any exception here shows "匿名".
			if (names.equals("") || names.equals("null")) {
				name.setText("神秘人");
			} else {
				name.setText(names);
				if (PhoneUtils.isPhoneNum(names)) {
					name.setText("神秘人");
				}
			}
		} catch (Exception e) {
			name.setText("匿名");
		}
		/* 时间 */
		txtDateTime.setText(StringUtil.Object2String(map.get("treat_time")));
		StringUtil.Object2String(map.get("is_sign"));
		// 性别
		String gender = StringUtil.Object2String(map.get("gender"));
		// Gender "1" and "2" pick the two icons; any other value hides the icon.
		if ("1".equals(gender)) {
			sex.setVisibility(View.VISIBLE);
			sex.setImageResource(R.drawable.icon_treat_male);
		} else if ("2".equals(gender)) {
			sex.setVisibility(View.VISIBLE);
			sex.setImageResource(R.drawable.icon_treat_male1);
		} else {
			sex.setVisibility(View.GONE);
		}
		/* 性别 */
		if (StringUtil.Object2String(map.get("treat_object")).equals("不限") || StringUtil.Object2String(map.get("treat_object")).equals("")) {
			txtPeoples.setText("性别不限");
		} else {
			txtPeoples.setText("1位" + StringUtil.Object2String(map.get("treat_object")) + "性");
		}
		/* 地址 */
		txtPosition.setText(StringUtil.Object2String(map.get("address")));
		/* distance */
		try {
			String strDistance = StringUtil
					.Object2String(map.get("distance"));
			// The integer is rounded to one decimal of the km figure: 1234 / 100.0 = 12.34,
			// rounded to 12, / 10.0 = 1.2, shown as "距离 1.2km"; any value that does not parse as
			// an int shows "未知".
			int rr = Integer.parseInt(strDistance);
			double dis = Math.round(rr / 100.0)/10.0;
			user_distance
					.setText("距离 " + dis + "km");
		} catch (Exception e) {
			user_distance.setText("未知");
		}
		/* 店名 */
		txtRestaurant.setText(StringUtil.Object2String(map.get("store_name")));
		/* 图片 */
		String imageThumbUrl = StringUtil.Object2String(map.get("pic"));
		mImageLoader.DisplayImage(imageThumbUrl, imgRestaurant, false);
		/* 人气约 */
		txtViewNum.setText(StringUtil.Object2String("" + map.get("hits_num")));
		String description = StringUtil.Object2String(map.get("readme"));
		if (description.equals("")) {
			tvdescription.setText("无");
		} else {
			tvdescription.setText(description);
		}

		// The raw object is tested, so only a missing or empty avatar falls back to the default
		// picture.
		if (map.get("avatar") != null && !map.get("avatar").equals(""))
			showAvartar(imgAvator);
		else
			imgAvator.setImageResource(R.drawable.user_photo);

		// "AA" and "你请客" show their own label; any other value, including empty, shows "我请客". Only
		// "AA" uses treat_type_color2.
		String treat_type = StringUtil.Object2String(map.get("treat_type"));
		if (treat_type.equals("AA")) {
			tv_type.setText("AA");
			ColorStateList csl = mContext.getResources().getColorStateList(
					R.color.treat_type_color2);
			tv_type.setTextColor(csl);// 设置颜色状态列表
		} else if (treat_type.equals("你请客")) {
			tv_type.setText("你请客");
			ColorStateList csl = mContext.getResources().getColorStateList(
					R.color.treat_type_color1);
			tv_type.setTextColor(csl);// 设置颜色状态列表
		} else {
			tv_type.setText("我请客");
			ColorStateList csl = mContext.getResources().getColorStateList(
					R.color.treat_type_color1);
			tv_type.setTextColor(csl);// 设置颜色状态列表
		}
		tv_sign_num.setText(StringUtil.Object2String(map.get("sign_num")));

		// The badge starts hidden and only the branches below can show it.
		iv_takeOutFlag.setVisibility(View.GONE);
		String takeOutState1 = null, takeOutState2 = null, takeOutState3 = null, takeOutState4 = null;
		// takeOutS2 starts at -1, so when takeOutState2 is missing or does not parse it stays -1:
		// mode 2 then shows the end badge and mode 3 hides it.
		int takeOutS1 = 0, takeOutS2 = -1, takeOutS3 = 0, takeOutS4 = 0;
		// In mode 2 a bad takeOutState1 jumps to the outer catch before takeOutState2 is read. In
		// mode 3 takeOutState2 has its own try, but a bad takeOutState3 leaves takeOutS4 at 0.
		try {
			// Mode 2 reads flags 1 and 2, and mode 3 reads flags 2, 3 and 4; any other value of
			// treatDetailClass reads nothing and the badge stays hidden.
			if (Constant.treatDetailClass == 2) { // 看此列表是否在【我的约】页面，在的就要更新那两个标记字段(takeOutState1,takeOutState2)
				takeOutState1 = StringUtil.Object2String(map
						.get("takeOutState1"));
				takeOutState2 = StringUtil.Object2String(map
						.get("takeOutState2"));
				takeOutS1 = Integer.valueOf(takeOutState1);
				try {
					takeOutS2 = Integer.valueOf(takeOutState2);
				} catch (Exception e) {

				}

			}
			if (Constant.treatDetailClass == 3) { // 看此列表是否在【我的约】页面，在的就要更新那两个标记字段(takeOutState2,takeOutState3,takeOutState4)
				takeOutState2 = StringUtil.Object2String(map
						.get("takeOutState2"));
				takeOutState3 = StringUtil.Object2String(map
						.get("takeOutState3"));
				takeOutState4 = StringUtil.Object2String(map
						.get("takeOutState4"));
				try {
					takeOutS2 = Integer.valueOf(takeOutState2);
				} catch (Exception e) {

				}
				takeOutS3 = Integer.valueOf(takeOutState3);
				takeOutS4 = Integer.valueOf(takeOutState4);
			}
		} catch (Exception e) {

		}
		try {
			if (Constant.treatDetailClass == 2) {
				/** 竞约 **/
				iv_takeOutFlag.setVisibility(View.GONE);
				// takeOutS2 of 0 shows through when takeOutS1 is 1 and no_deal otherwise; any
				// other takeOutS2 shows end.
				if (takeOutS2 == 0) {
					if (takeOutS1 == 1) {// 赴约
						iv_takeOutFlag.setVisibility(View.VISIBLE);
						iv_takeOutFlag.setImageResource(R.drawable.through);
					} else {
						iv_takeOutFlag.setVisibility(View.VISIBLE);
						iv_takeOutFlag.setImageResource(R.drawable.no_deal);
					}
				} else {
					iv_takeOutFlag.setVisibility(View.VISIBLE);
					iv_takeOutFlag.setImageResource(R.drawable.end);
				}
			} else if (Constant.treatDetailClass == 3) {
				/** 报名 **/
				iv_takeOutFlag.setVisibility(View.GONE);
				// takeOutS2 of 0 with takeOutS3 of 1 shows through when takeOutS4 is also 1, and
				// no_through otherwise. takeOutS3 not 1 shows no_deal, and any other takeOutS2
				// shows end.
				if (takeOutS2 == 0) {
					if (takeOutS3 == 1) {// 赴约
						if (takeOutS4 == 1) {
							iv_takeOutFlag.setVisibility(View.VISIBLE);
							iv_takeOutFlag.setImageResource(R.drawable.through);
						} else {
							iv_takeOutFlag.setVisibility(View.VISIBLE);
							iv_takeOutFlag
									.setImageResource(R.drawable.no_through);
						}
					} else {
						iv_takeOutFlag.setVisibility(View.VISIBLE);
						iv_takeOutFlag.setImageResource(R.drawable.no_deal);
					}
				} else {
					iv_takeOutFlag.setVisibility(View.VISIBLE);
					iv_takeOutFlag.setImageResource(R.drawable.end);
				}
				// This runs after the choice above and overrides it: a takeOutS2 still at -1 hides
				// the badge.
				if (takeOutS2 == -1) {
					iv_takeOutFlag.setVisibility(View.GONE);
				}
			} else {
				iv_takeOutFlag.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}

		return view;
	}

	/**
	 * This sets the background, not the image, of the avatar view from the last row built.
	 */
	protected void resetViewHolder() {
		imgAvator.setBackgroundResource(R.drawable.user_photo);
	}

	/**
	 * The cache key is the text after the last "/", e.g. ".../a/b.jpg" gives "b.jpg". A cached
	 * bitmap is shown at once; otherwise the download runs and the callback sets the image on the
	 * ImageView passed in, only when a bitmap arrives.
	 */
	public void showAvartar(final ImageView imageView) {
		String avatarUrl = StringUtil.Object2String(map.get("avatar"));
		Bitmap bitmap = mImageDownLoader.showCacheBitmap(avatarUrl.substring(
				avatarUrl.lastIndexOf("/") + 1));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			mImageDownLoader.downloadImage(avatarUrl,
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

	// 下载图片类
	public class DownLoadAsyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * The view that will receive the rounded image, fixed when the task is built.
		 */
		private ImageView img_avator;

		public DownLoadAsyncTask(ImageView img_avator) {
			this.img_avator = img_avator;
		}

		@Override
		protected Object doInBackground(Object... params) {
			Bitmap bitmap = null;
			HttpURLConnection conn = null;
			InputStream inputStream = null;
			try {
				URL url = new URL(params[0].toString());
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				inputStream = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(inputStream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return bitmap;
		}

		protected void onPostExecute(Object result) {
			try {
				// This runs on the UI thread; a null result makes toRoundBitmap throw, which is
				// caught and printed, leaving the view unchanged.
				Bitmap bmp = toRoundBitmap((Bitmap) result);
				img_avator.setImageBitmap(bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * A wide bitmap keeps its centre: 200x100 gives roundPx 50, clip 50, src (50,0,150,100) and a
	 * 100x100 output. A tall one keeps its top square: 100x200 gives src (0,0,100,100). The halves
	 * use integer division, so an odd side such as 101 gives 50.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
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
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right,
				(int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top,
				(int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);
		paint.setAntiAlias(true);
		// The canvas is cleared to transparent, then an opaque rounded square with a radius of
		// half its side, which is a circle, is drawn. SRC_IN then keeps bitmap pixels only inside
		// that circle.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

}
