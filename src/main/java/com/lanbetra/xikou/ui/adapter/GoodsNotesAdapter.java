/*
 * Binds exchange-record rows, caching the row's views in a ViewHolder stored as the view tag so
 * recycled rows skip findViewById. A non-empty logo path is prefixed with the shop host and handed
 * to ImageLoader; otherwise the default product image is shown. Fields are cast straight to String
 * without a try, so a missing exchange_status or createtime throws out of getView.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class GoodsNotesAdapter extends Adapter<Map<String, Object>>{
	private ImageLoader mImageLoader; 
	/**
	 * Rewritten on every bind and only read within that same call.
	 */
	String imageThumbUrl;
	public GoodsNotesAdapter(Context mContext){
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> map = mList.get(position);
		ViewHolder holder;
		if(null == convertView){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_goods_notes, null);
			holder = new ViewHolder();
			holder.item_title = (TextView) convertView.findViewById(R.id.goods_notes_storename);
			holder.item_time = (TextView) convertView.findViewById(R.id.goods_notes_time);
			holder.item_nums = (TextView) convertView.findViewById(R.id.goods_notes_nums);
			holder.item_goods = (TextView) convertView.findViewById(R.id.goods_notes_goods);
			holder.item_state = (TextView) convertView.findViewById(R.id.goods_notes_state);
			holder.item_number = (TextView) convertView.findViewById(R.id.goods_notes_number);
			holder.image = (ImageView) convertView.findViewById(R.id.goods_notes_img);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		Log.d("map", map.toString());
		
		String logo = StringUtil.Object2String(map.get("logo"));
		// Only a logo that is neither empty nor the literal text "null" is loaded.
		if(logo != null && !logo.equals("null") && !logo.equals("")){
			imageThumbUrl = "http://www.shop.example" + logo;
			mImageLoader.DisplayImage(imageThumbUrl, holder.image, false);
		}else{
			// The default branch sets the image explicitly so a recycled row does not keep the
			// previous row's logo.
			holder.image.setTag(null);
			holder.image.setImageResource(R.drawable.product_default_bg);
		}
		
		holder.item_title.setText("店铺："+(String)map.get("store_name"));
		holder.item_nums.setText("数量：" + (String)map.get("number"));
		holder.item_goods.setText("商品：" + (String)map.get("goods_name"));
		// Any value other than "0", including an empty string, is shown as exchanged.
		holder.item_state.setText(((String)map.get("exchange_status")).equals("0") ? "未兑换" : "已兑换");
		holder.item_number.setText((String)map.get("exchange_code"));
		// createtime is in seconds and is scaled to milliseconds before formatting.
		holder.item_time.setText(DateUtil.getDateToString(Long.parseLong((String)map.get("createtime")) * 1000L));
		return convertView;
	}
	
	class ViewHolder{
		ImageView image;
		TextView item_title;
		TextView item_time;
		TextView item_nums;
		TextView item_goods;
		TextView item_state;
		TextView item_number;
	}
}
