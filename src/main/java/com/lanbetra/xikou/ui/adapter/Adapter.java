package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list adapter that holds the context and the rows; subclasses write getView. The rows are
 * maps read by key, kept as HashMap so that subclasses may read them as any map type.
 */
public abstract class Adapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<HashMap> mList = new ArrayList<HashMap>();

	public Adapter(Context context) {
		this.mContext = context;
	}

	@SuppressWarnings("unchecked")
	public void setList(List<T> list) {
		this.mList = (List<HashMap>) (List<?>) list;
	}

	@SuppressWarnings("unchecked")
	public List<T> getList() {
		return (List<T>) (List<?>) mList;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
