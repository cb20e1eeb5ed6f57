/*
 * Builds a group-buy listing row for each position from a freshly inflated layout, ignoring
 * convertView. The row shows a recommend badge when recommend is "1", the name, discount, price,
 * address and buyer count. The icon is looked up in the ImageDownLoader cache by its file name; on
 * a miss it is downloaded and set from the callback.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;

import java.util.HashMap;
import java.util.Map;

public class GroupListAdapter extends Adapter<Map<String, Object>> {

	/**
	 * Overwritten on each getView, so it holds only the URL of the row bound last.
	 */
	private String imageThumbUrl; 
	private ImageDownLoader mImageDownLoader; 
	private Context context;
	
	public GroupListAdapter(Context context){
		super(context);
		this.context = context;
		mImageDownLoader = new ImageDownLoader(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> map = mList.get(position);
		// A new view per call means the download callback writes into an ImageView that belongs to
		// this row alone and cannot land on a recycled row.
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_listview_group, null);
		final ImageView proPic = (ImageView) view.findViewById(R.id.img_item_grouplist);
		TextView tvName = (TextView) view.findViewById(R.id.tx_item_grouplist_name);
		TextView tvPrice = (TextView) view.findViewById(R.id.tx_item_grouplist_price);
		TextView tvDiscount = (TextView) view.findViewById(R.id.tx_item_grouplist_discount);
		TextView tvAddress = (TextView) view.findViewById(R.id.tx_item_grouplist_address);
		TextView tvBuynum = (TextView) view.findViewById(R.id.tx_item_grouplist_buy_num);
		ImageView tvRecommend = (ImageView) view.findViewById(R.id.tx_item_prolist_recommend);
		
		if(StringUtil.Object2String(map.get("recommend")).equals("1")){
			tvRecommend.setVisibility(View.VISIBLE);
		}else{
			tvRecommend.setVisibility(View.GONE);
		}
		
		imageThumbUrl  = StringUtil.Object2String(map.get("icon"));
		// The cache key is the text after the last slash, e.g. "/upload/a/b.jpg" gives "b.jpg";
		// without a slash lastIndexOf returns -1 and the whole string is used, and two URLs ending
		// in the same file name share one cache entry.
		Bitmap bitmap = mImageDownLoader.showCacheBitmap(imageThumbUrl.substring(imageThumbUrl.lastIndexOf("/") + 1));
		if(bitmap != null){
			proPic.setImageBitmap(bitmap);
		}else{
			//缓存中没有时下载图片，完成后通过回调显示
			mImageDownLoader.downloadImage(imageThumbUrl, new ImageDownLoader.onImageLoaderListener() {
            	@Override
            	public void onImageLoader(Bitmap bitmap, String url) {
            		if(proPic != null && bitmap != null){
            			proPic.setImageBitmap(bitmap);
            		}
            	}
            });
		}

		tvName.setText(StringUtil.Object2String(map.get("group_name")));
		// The discount figure is followed by the character 折, e.g. "8.5" shows as "8.5折".
		tvDiscount.setText(StringUtil.Object2String(map.get("zhekou")) + "折");
		tvPrice.setText(StringUtil.Object2String(map.get("group_price")));
		tvAddress.setText("地址：" + StringUtil.Object2String(map.get("addr")));
		tvBuynum.setText("购买人数：" + StringUtil.Object2String(map.get("buyer_num")));
		
		return view;
	}

}
