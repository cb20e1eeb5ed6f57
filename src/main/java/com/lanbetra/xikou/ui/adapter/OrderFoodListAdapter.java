/*
 * Renders a mixed list of food-kind headers and dishes from string maps. When isKind is "1" only
 * the header layout shows; when it is "0" the dish layout shows a logo, name, price and a quantity
 * stepper. The stepper stores the quantity as the "choosed" string inside the row's own map and
 * reports each change through onNumberClick, which must be set before any click. getItem returns a
 * row's typenumber as an int rather than the map.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;

import java.util.HashMap;
import java.util.Map;

public class OrderFoodListAdapter extends Adapter<Map<String, String>> {
	private ImageDownLoader mImageDownLoader;
	private onNumberClick onNumbClickListener;

	public interface onNumberClick {
		/**
		 * isAdd tells an increment from a decrement, and map is the row's own map, which already
		 * holds the new "choosed" value.
		 */
		public void onNumbClickHappen(boolean isAdd, HashMap<String, String> map);
	}

	public void setOnNumberClick(onNumberClick onNumbClickListener) {
		this.onNumbClickListener = onNumbClickListener;
	}

	public OrderFoodListAdapter(Context mContext) {
		super(mContext);
		this.mImageDownLoader = new ImageDownLoader(mContext);
	}

	@Override
	public Integer getItem(int position) {
		// A null list yields 0. Otherwise typenumber must be a numeric string, or the cast or
		// parseInt throws.
		return mList == null ? 0 : Integer.parseInt((String) mList.get(position).get("typenumber"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, String> map = mList.get(position);
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_listview_orderfood_datalist, null);
		// A row whose isKind is neither "1" nor "0" changes no visibility, so a recycled view
		// shows whatever it last held.
		if ("1".equals(map.get("isKind"))) {
			convertView.findViewById(R.id.lyt_orderfood_data).setVisibility(
					View.GONE);
			convertView.findViewById(R.id.lyt_orderfood_kind).setVisibility(
					View.VISIBLE);
			TextView name = (TextView) convertView
					.findViewById(R.id.item_orderfood_foodkind_tx);
			name.setText(StringUtil.Object2String(map.get("name")));
		} else if ("0".equals(map.get("isKind"))) {

			convertView.findViewById(R.id.lyt_orderfood_data).setVisibility(
					View.VISIBLE);
			convertView.findViewById(R.id.lyt_orderfood_kind).setVisibility(
					View.GONE);
			final ImageView img = (ImageView) convertView
					.findViewById(R.id.img_item_orderfood);
			String imageUrl = StringUtil.Object2String(map.get("logo"));
			try {
				String[] array = imageUrl.split(":");
				imageUrl = array[0] + ":/" + array[1].replace("//", "/");
			} catch (Exception e) {
			}

			// The cache key is the text after the last '/', the same key scheme used when the
			// download lands.
			Bitmap mbp = mImageDownLoader.showCacheBitmap(imageUrl
					.substring(imageUrl.lastIndexOf("/") + 1));
			// The tag records which URL this recycled ImageView currently wants.
			img.setTag(imageUrl);
			if (mbp != null) {
				img.setImageBitmap(mbp);
			} else {
				// Clearing first stops a recycled view from showing the previous row's dish while
				// the download runs.
				img.setImageBitmap(null);
				final String tagUrl = imageUrl;
				mImageDownLoader.downloadImage(imageUrl,
						new ImageDownLoader.onImageLoaderListener() {

							@Override
							public void onImageLoader(Bitmap bitmap, String url) {
								// A bitmap is applied only if the view's tag still equals this
								// URL, so a late download for an earlier row is dropped.
								if (img != null && bitmap != null && tagUrl.equals(img.getTag())) {
									img.setImageBitmap(bitmap);
								}
							}
						});
			}

			TextView name = (TextView) convertView
					.findViewById(R.id.tx_item_orderfood_name);
			TextView discount = (TextView) convertView
					.findViewById(R.id.tx_item_orderfood_price);

			name.setText(StringUtil.Object2String(map.get("name")));
			discount.setText("¥" + StringUtil.Object2String(map.get("price"))
					+ "元/份");
			
			doadd(map,convertView);
		}
		return convertView;
	}
	
	private void doadd(final HashMap<String, String> map, View convertView) {
		final ImageButton bt_minus = (ImageButton) convertView
				.findViewById(R.id.bt_minus);
		ImageButton bt_add = (ImageButton) convertView.findViewById(R.id.bt_add);
		final TextView text_mount = (TextView) convertView
				.findViewById(R.id.text_mount);
		
		
		// choosed must be present and numeric. At zero the minus button and the count are hidden.
		int num = Integer.valueOf(map.get("choosed").toString());
		if (num > 0) {
			bt_minus.setVisibility(View.VISIBLE);
			text_mount.setText(num + "");
			text_mount.setVisibility(View.VISIBLE);
		} else {
			bt_minus.setVisibility(View.GONE);
			text_mount.setVisibility(View.GONE);
		}

		// The listeners are replaced on each bind, so a recycled row's buttons always act on the
		// current row's map.
		bt_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int num = Integer.valueOf(map.get("choosed").toString());
				text_mount.setText((num + 1) + "");
				map.put("choosed", (num + 1) + "");
				bt_minus.setVisibility(View.VISIBLE);
				text_mount.setVisibility(View.VISIBLE);
				onNumbClickListener.onNumbClickHappen(true, map);
			}
		});

		bt_minus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int num = Integer.valueOf(map.get("choosed").toString());
				// A decrement stops at zero: a click at 0 does nothing and fires no callback.
				// Reaching 0 hides the minus button and the count again.
				if (num > 0) {
					text_mount.setText((num - 1) + "");
					map.put("choosed", (--num) + "");
					if (num == 0) {
						bt_minus.setVisibility(View.GONE);
						text_mount.setVisibility(View.GONE);
					}
					onNumbClickListener.onNumbClickHappen(false, map);
				}
			}
		});
	}
}
