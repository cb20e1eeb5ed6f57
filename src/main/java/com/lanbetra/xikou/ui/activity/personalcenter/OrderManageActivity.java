/*
 * Lists order categories as rows; each one opens a separate list screen. onCreate attaches one
 * shared listener to seven rows. The listener picks the target by the clicked view's id and checks
 * DE.isLogin() on every click, opening the login screen instead when no user is logged in. The
 * exchange row leads to Goods_Notes_Activity in this package.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.groupbuy.orderlist.GroupOrderListActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.orderfood.FoodOrderListActivity;
import com.lanbetra.xikou.ui.activity.roar.FavorableOrderActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivity;
import com.lanbetra.xikou.ui.activity.take_out.MyOrderActivity;
import com.lanbetra.xikou.ui.activity.technician.TechnicianOrderListActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.torbebex.mobile.de.DE;

/**
 * 订单管理
 * 
 */
public class OrderManageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_manage);
        
        // The listener field is initialised during construction, before onCreate runs, so it is
        // already non-null here.
        findViewById(R.id.layout_exchange_order).setOnClickListener(listener);
        findViewById(R.id.layout_show_group_order).setOnClickListener(listener);
        findViewById(R.id.layout_show_technician_order).setOnClickListener(listener);
        findViewById(R.id.layout_show_food_order).setOnClickListener(listener);
        findViewById(R.id.layout_show_waimai_order).setOnClickListener(listener);
        findViewById(R.id.layout_roar_order).setOnClickListener(listener);
        findViewById(R.id.layout_xiaofei_order).setOnClickListener(listener);
    
    }
    
    /**
     * Clicks on every row arrive in onClickAvoidForce rather than onClick.
     */
    private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
        
        @Override
        public void onClickAvoidForce(View v) {
            
            // Only the seven ids registered in onCreate are handled; any other id does nothing.
            switch (v.getId()) {
            case R.id.layout_show_group_order://团购
                Intent intent_groupbuy;
                // Login is checked at click time, so logging in later without leaving this screen
                // unlocks the rows.
                if (!DE.isLogin()) {
                    intent_groupbuy = new Intent(OrderManageActivity.this,LoginActivity.class);
                } else {
                    intent_groupbuy = new Intent(OrderManageActivity.this,GroupOrderListActivity.class);
                }
                startActivity(intent_groupbuy);
                break;
            case R.id.layout_show_technician_order: // 技师
                Intent intent_jishi;
                if (!DE.isLogin()) {
                    intent_jishi = new Intent(OrderManageActivity.this,LoginActivity.class);
                } else {
                    intent_jishi = new Intent(OrderManageActivity.this,TechnicianOrderListActivity.class);
                }
                startActivity(intent_jishi);
                break;
            case R.id.layout_show_food_order://点菜
                Intent intent_dc;
                if (!DE.isLogin()) {
                    intent_dc = new Intent(OrderManageActivity.this,LoginActivity.class);
                } else {
                    intent_dc = new Intent(OrderManageActivity.this,FoodOrderListActivity.class);
                }
                startActivity(intent_dc);
                
                break;
            case R.id.layout_show_waimai_order://外卖
                Intent intent_waimai;
                if (!DE.isLogin()) {
                    intent_waimai = new Intent(OrderManageActivity.this, LoginActivity.class);
                } else {
                    intent_waimai = new Intent(OrderManageActivity.this, MyOrderActivity.class);
                }
                startActivity(intent_waimai);
                break;
            case R.id.layout_roar_order://优惠消息
                Intent intent_youhui;
                if (!DE.isLogin()) {
                    intent_youhui = new Intent(OrderManageActivity.this, LoginActivity.class);
                } else {
                    intent_youhui = new Intent(OrderManageActivity.this, FavorableOrderActivity.class);
                }
                startActivity(intent_youhui);
                break;
            case R.id.layout_xiaofei_order://消费记录
                Intent inetnt_xiaofei;
                if (!DE.isLogin()) {
                    inetnt_xiaofei = new Intent(OrderManageActivity.this, LoginActivity.class);
                } else {
                    inetnt_xiaofei = new Intent(OrderManageActivity.this, SpentRecordActivity.class);
                }
                startActivity(inetnt_xiaofei);
                break;
            // Unlike the other cases, each branch builds and starts its own intent.
            case R.id.layout_exchange_order://兑换记录
                if (!DE.isLogin()) {
                    Intent intent_duihuan = new Intent(OrderManageActivity.this, LoginActivity.class);
                    startActivity(intent_duihuan);
                } else {
                    // No company_id extra is added, so getStringExtra("company_id") in
                    // Goods_Notes_Activity returns null.
                    Intent intent_duihuan = new Intent(OrderManageActivity.this, Goods_Notes_Activity.class);
                    startActivity(intent_duihuan);
                }
                break;
            
            }
        }
    };
    
}
