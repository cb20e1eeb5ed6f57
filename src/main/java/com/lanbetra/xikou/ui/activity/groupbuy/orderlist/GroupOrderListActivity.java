/*
 * Hosts three group-order tabs (the unpaid, finished and invalid fragments) in a ViewPager with
 * one title TextView and one indicator line per tab. currentPageIndex is shared state: tab clicks
 * set it and move the pager, and page swipes set it from the selected position. Both paths then
 * call updateButtonTextColor, so the highlight follows the visible page. onCreate must run
 * setupView before addListener and setData, because both go through the filled tvs and
 * indicatorLines arrays.
 */
package com.lanbetra.xikou.ui.activity.groupbuy.orderlist;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.adapter.MainFragmentPagerAdapter;

import java.util.ArrayList;

public class GroupOrderListActivity extends FragmentActivity implements View.OnClickListener{
	private ViewPager viewPager;
	private ArrayList<Fragment> mFragLists;
	/**
	 * Index i in tvs and in indicatorLines matches pager page i, in the order the fragments are
	 * added in setData.
	 */
	private TextView[] tvs = new TextView[3];
	private View[] indicatorLines = new View[3];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_orderlist);
		setupView();
		addListener();
		// setupView must come first: addListener loops over tvs, and setData ends in
		// updateButtonTextColor, both of which need the arrays filled.
		setData();
	}
	/**
	 * 从layout.xml映射到java
	 */
	private void setupView() {
		viewPager = (ViewPager)findViewById(R.id.viewPager_group_orderlist);
		tvs[0] = (TextView)findViewById(R.id.tv_weikukuan);
		tvs[1] = (TextView)findViewById(R.id.tv_finish);
		tvs[2] = (TextView)findViewById(R.id.tv_cancel);
		indicatorLines[0] = findViewById(R.id.view01);
		indicatorLines[1] = findViewById(R.id.view02);
		indicatorLines[2] = findViewById(R.id.view03);
	}
	/**
	 *填充数据
	 */
	private void setData() {
		/*
		*
		 *add the all container of the fragles to the list container
		 */
		mFragLists = new ArrayList<Fragment>();
		//2:create the every fragment
		WeifukuanGroupOrderFragment weifukuanFragment = new WeifukuanGroupOrderFragment();
		FinishGroupOrderFragment finishFragment = new FinishGroupOrderFragment();
		WuxiaoGroupOrderFragment wuxiaoFragment = new WuxiaoGroupOrderFragment();
		//3:add all fragment container to the list container
		mFragLists.add(weifukuanFragment);
		mFragLists.add(finishFragment);
		mFragLists.add(wuxiaoFragment);
		//4:set PagerAdapter appear the all container of the fragles listed to the list container
		MainFragmentPagerAdapter adapter = new MainFragmentPagerAdapter(getSupportFragmentManager(), mFragLists);
		// The pager's first page is index 0, which matches currentPageIndex's starting value.
		viewPager.setAdapter(adapter);
		updateButtonTextColor();
	}

	/**
	 * 添加Listener
	 */
	public void addListener() {
		findViewById(R.id.common_group_back_btn).setOnClickListener(this);
		/*点击标签切换页面 */
		for (TextView tv : tvs) {
			tv.setOnClickListener(this);
		}
		//viewPager页面切换监听器
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int position) {
				// A swipe updates the shared index so the tab highlight follows the page.
				currentPageIndex = position;
				updateButtonTextColor();
			}
		});
	}
	/**
	 * button按钮点击事件
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_group_back_btn://点击返回
			// After finish(), the lines below still run with the unchanged index, so the pager
			// keeps its page.
			finish();
			break;
		case R.id.tv_weikukuan:
			currentPageIndex = 0;
			break;
		case R.id.tv_finish:
			currentPageIndex = 1;
			break;
		case R.id.tv_cancel:
			currentPageIndex = 2;
			break;

		}
		// Tab clicks drive the pager here; the pager's selection callback also sets the same
		// index.
		viewPager.setCurrentItem(currentPageIndex);
		updateButtonTextColor();
	}
	/**
	 * 按钮选中状态改变
	 */
	private void updateButtonTextColor() {
		for (int i = 0  ; i < tvs.length; i++) {
			if (i == currentPageIndex) {
				// The selected tab gets blue text (RGB 0, 0, 205) and a visible indicator line.
				// Every other tab gets black text and a hidden line.
				tvs[i].setTextColor(Color.rgb(0, 0, 205));
				indicatorLines[i].setVisibility(View.VISIBLE);
			} else {
				indicatorLines[i].setVisibility(View.GONE);
				tvs[i].setTextColor(Color.BLACK);
			}
		}
	}
	/**
	 * Starts at 0, so the first tab is highlighted when setData first runs updateButtonTextColor.
	 */
	private int currentPageIndex = 0;
}
