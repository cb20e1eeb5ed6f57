/*
 * Shows the dishes of an order being committed, each with a name, a price and a count that the
 * user changes with plus and minus buttons. The count is kept as a string under num in the row's
 * map inside mList. Each click rewrites that value, reports the change to the registered
 * onNumberClick listener and then redraws the list.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.StringUtil;

import java.util.Map;

public class CommitOrderListAdapter extends Adapter<Map<String, String>> {
	int temp;
	/**
	 * Set this before any button is tapped. Without a listener the callback throws and the
	 * exception is printed, but the new count has already been written and the list still
	 * refreshes.
	 */
	public void setonNumbClickListener(onNumberClick ll){
		this.onNumbClickListener=ll;
	}
	private  onNumberClick  onNumbClickListener;
	
	public interface  onNumberClick {
		  void onNumbClickHappen(boolean isAdd, String price, int position,int num);
		}

	public CommitOrderListAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, String> map = mList.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_commit_order, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.item_commit_food_name);
		TextView price = (TextView) convertView.findViewById(R.id.item_commit_food_price);
		TextView count = (TextView) convertView.findViewById(R.id.item_food_count);
		// Listeners are replaced on every bind, so a recycled row never keeps a closure that holds
		// another row's map or position.
		convertView.findViewById(R.id.item_add_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {
					int curcount = Integer.parseInt(map.get("num"));
					curcount++;
					int temp = curcount;
					map.put("num", "" + temp);
					onNumbClickListener.onNumbClickHappen(true,map.get("price"),position,temp);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This runs even after a parse or listener failure, so rows are rebound with
					// the new count and with positions that match mList.
					notifyDataSetChanged();
				}
			}
		});
		convertView.findViewById(R.id.item_down_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					int curcount = Integer.parseInt(map.get("num"));
					curcount--;
					int temp = curcount;
					// A count that reaches zero removes the row, so num 1 becomes 0 and the dish
					// leaves mList. The listener still receives num 0 with the old position.
					if (temp == 0) {
						mList.remove(position);
					}
					map.put("num", "" + temp);
					onNumbClickListener.onNumbClickHappen(false,map.get("price"),position,temp);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					notifyDataSetChanged();
				}
			}
		});

		name.setText(StringUtil.Object2String(map.get("name")));
		price.setText("¥" + StringUtil.Object2String(map.get("price")));
		count.setText(StringUtil.Object2String(map.get("num")));
		return convertView;
	}
}
