/*
 * Shows one menu item. The id extra is sent as menu_id to menu/menudetail, and the reply reaches
 * mHandler, which fills in the picture, name and price or toasts the failure description.
 */
package com.lanbetra.xikou.ui.activity.orderfood;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

public class FoodDetailActivity extends BaseActivity {
    ImageView ivFoodImg;
    TextView tvName,tvPrice;
    String id = "",name = "",price = "";
    private ImageLoader mImageLoader;
    /**
     * Must run after setContentView, since it looks the views up in that layout.
     */
    private void setupView() {
        ivFoodImg=(ImageView)findViewById(R.id.iv_fooddetail_picture_img);
        tvName=(TextView)findViewById(R.id.tv_fooddetail_name);
        tvPrice=(TextView)findViewById(R.id.tv_fooddetail_price);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_food_detail);
        // Created before the request because message 1 draws the picture through it.
        mImageLoader = new ImageLoader(this);
        setupView();
        Intent intent = getIntent();
        if( intent != null ){
           // getStringExtra gives null when the extra is absent, and that null is then sent as
           // menu_id.
           id=intent.getStringExtra("id");

        }
        getFoodDetail();

    }
    @SuppressLint("HandlerLeak")
    private  Handler mHandler=new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    showProgress();
                    break;
                case 1:
                    closeProgress();
                    // The reply is expected to be a map whose list entry is itself a map holding
                    // the menu_products_ fields.
                    Map<String, String> menuMap = (Map<String, String>)(((Map<String, Object>) msg.obj).get("list"));
                    // The picture, name and price all go through Object2String, so an absent
                    // field does not throw.
                    mImageLoader.DisplayImage(StringUtil.Object2String(menuMap.get("menu_products_pic")), ivFoodImg, false);
                    tvName.setText(StringUtil.Object2String(menuMap.get("menu_products_name")));
                    tvPrice.setText(StringUtil.Object2String(menuMap.get("menu_products_price")));
                    break;
                case 2:
                    closeProgress();
                    Toast.makeText(FoodDetailActivity.this, StringUtil.Object2String(msg.obj), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };
    private void getFoodDetail(){
        mHandler.sendEmptyMessage(0);
        Map<String, Object> params = new HashMap<String, Object>();
        // 填充操作参数
        params.put("menu_id",id);
        DE.serverCall("menu/menudetail", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
                Log.i("", "--->menu_id:"+id);
                // A failed response posts message 2, which closes the progress shown by message 0
                // and shows the description.
                if ( success ) {
                    Log.i("", "--->data:"+data);
                    // The whole data object goes to message 1, and the parsing happens on the
                    // handler's thread.
                    Message msg = Message.obtain(mHandler, 1, data);
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendMessage(Message.obtain(mHandler, 2, desc));
                }
                return false;
            }
        });
    }
}
