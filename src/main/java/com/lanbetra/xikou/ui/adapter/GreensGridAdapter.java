/*
 * A ShopGridAdapter whose cells show the "name" field of each row instead of "area_name".
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;

/**
 * 请客选地点：菜系格子，每格一个菜系名称（treat/get_menu_class 的 name）
 */
public class GreensGridAdapter extends ShopGridAdapter {

	public GreensGridAdapter(Context mContext) {
		super(mContext, "name");
	}
}
