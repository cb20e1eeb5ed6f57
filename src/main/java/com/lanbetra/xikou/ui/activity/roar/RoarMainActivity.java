/*
 * Shows a map centred on the user's position and places a marker for each shop the server returns
 * near that position. onCreate fills the city label and converts the location from LocationService
 * from BD09 to GCJ02. It then sets up the map, marks the current position, wires the four category
 * buttons and starts the shop request. The server callback fills mFavoraableList and posts message
 * codes to mHandler: 0 shows a spinner, 1 adds the shop markers and 101 reports failure. The
 * remaining click handlers open other screens, and the order screen needs a logged-in user.
 */
package com.lanbetra.xikou.ui.activity.roar;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.utils.AndroidUtil;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;
import com.tencent.mapsdk.raster.model.GeoPoint;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapController;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.OnMarkerPressListener;
import com.tencent.tencentmap.mapsdk.map.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RoarMainActivity extends BaseActivity implements OnMarkerPressListener {
    MapView mMapView;
    private MapController mapController;
    protected ProgressDialog myProgressDialog;
    private Button bt_roarClass1,bt_roarClass2,bt_roarClass3,bt_roarClass4;
    /**
     * GCJ02 coordinates computed in onCreate; they centre the map and are sent as the lat and lng
     * request parameters.
     */
    private double latitude,longitude;
    private TextView tx_main_address;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwards the activity's destroy to the map view so it can release its resources.
        mMapView.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_roarmain);
        
        tx_main_address=(TextView)findViewById(R.id.tx_main_address);
        // Prefers the city stored in MainActivity.initCity and falls back to the located city only
        // when that value is empty.
        if(!MainActivity.initCity.equals("")){
           tx_main_address.setText(MainActivity.initCity);
        }
        else{
        	tx_main_address.setText(LocationService.locationCity);
        }

        Log.i("roar", "sta");

        Intent intent = getIntent();
		if (intent != null) {
			// The converted array holds longitude at index 0 and latitude at index 1, which is why
			// the two fields below read the indexes in reverse order.
			double[] lnglat = AndroidUtil.Convert_BD09_To_GCJ02(
					Double.valueOf(LocationService.latitude),
					Double.valueOf(LocationService.longitude));

			latitude = lnglat[1]; 
			longitude = lnglat[0]; 
		}

        mMapView = (MapView) findViewById(R.id.mapviewOverlay);
        // The map view must receive onCreate with the saved state before its controller is fetched
        // and overlays are added.
        mMapView.onCreate(savedInstanceState);
        mapController = mMapView.getController();
        mapController.setOnMarkerClickListener(this);

        Drawable bmpMarker = getResources().getDrawable(
                R.drawable.mark_location);

        // GeoPoint takes whole microdegrees, so 31.2345678 becomes 31234567 and anything past the
        // sixth decimal is truncated.
        GeoPoint geoSimulateLocation = new GeoPoint((int) (latitude * 1E6),
                (int) (longitude * 1E6));

        // 当前位置的标记
        OverlayItem oiDrag = new OverlayItem(geoSimulateLocation, "", "",
                bmpMarker);

        mMapView.add(oiDrag);
        mMapView.getController().animateTo(geoSimulateLocation);
        mMapView.getController().setZoom(14);
        LinearLayout layout_bottom = (LinearLayout) findViewById(R.id.layout_bottom);
        // An alpha of 200 out of 255 leaves the bottom bar slightly see-through over the map.
        layout_bottom.getBackground().setAlpha(200);


        bt_roarClass1=(Button)findViewById(R.id.bt_roarClass1);
        bt_roarClass2=(Button)findViewById(R.id.bt_roarClass2);
        bt_roarClass3=(Button)findViewById(R.id.bt_roarClass3);
        bt_roarClass4=(Button)findViewById(R.id.bt_roarClass4);
        bt_roarClass1.setOnClickListener(clickListener);
        bt_roarClass2.setOnClickListener(clickListener);
        bt_roarClass3.setOnClickListener(clickListener);
        bt_roarClass4.setOnClickListener(clickListener);
        // Highlights the first category when the screen opens.
        setRoarClassBg(1);

        getRoarDiscountlist();//加载特权数据

    }

    /**
     * Each button only changes which category is highlighted; no data is reloaded here.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_roarClass1:
                    setRoarClassBg(1);
                    break;
                case R.id.bt_roarClass2:
                    setRoarClassBg(2);
                    break;
                case R.id.bt_roarClass3:
                    setRoarClassBg(3);
                    break;
                case R.id.bt_roarClass4:
                    setRoarClassBg(4);
                    break;
            }
        }
    };

    /**
     * First resets all four buttons to a transparent background with white text, then highlights
     * the chosen one. The two outer buttons get shaped drawables and the two middle ones a plain
     * white fill. A value outside 1 to 4 leaves every button unhighlighted.
     */
    public void setRoarClassBg(int RoarClass){
        bt_roarClass1.setBackgroundResource(R.drawable.transparency);
        bt_roarClass2.setBackgroundResource(R.drawable.transparency);
        bt_roarClass3.setBackgroundResource(R.drawable.transparency);
        bt_roarClass4.setBackgroundResource(R.drawable.transparency);
        bt_roarClass1.setTextColor(getResources().getColor(R.color.white));
        bt_roarClass2.setTextColor(getResources().getColor(R.color.white));
        bt_roarClass3.setTextColor(getResources().getColor(R.color.white));
        bt_roarClass4.setTextColor(getResources().getColor(R.color.white));
        if (RoarClass == 1) {
            bt_roarClass1.setBackgroundResource(R.drawable.shape_linear_bg15);
            bt_roarClass1.setTextColor(getResources().getColor(R.color.roar_title_color));
        } else if (RoarClass == 2) {
            bt_roarClass2.setBackgroundColor(getResources().getColor(R.color.white));
            bt_roarClass2.setTextColor(getResources().getColor(R.color.roar_title_color));
        } else if (RoarClass == 3) {
            bt_roarClass3.setBackgroundColor(getResources().getColor(R.color.white));
            bt_roarClass3.setTextColor(getResources().getColor(R.color.roar_title_color));
        } else if (RoarClass == 4) {
            bt_roarClass4.setBackgroundResource(R.drawable.shape_linear_bg16);
            bt_roarClass4.setTextColor(getResources().getColor(R.color.roar_title_color));
        }
    }

    public void getPrivilegeClick(View view) {
        startActivity(new Intent(RoarMainActivity.this, SendAudioActivity.class));
    }

    @Override
    public void leftbuttonclick(View view) {
        finish();
    }

    public void seePrivilegeListClick(View view) {
        startActivity(new Intent(RoarMainActivity.this, FavorableListActivity.class));
    }

    /**
     * Users who are not logged in are sent to the login screen instead of the order list.
     */
    public void onclickRoarOrder(View view) {
        Intent intent = null;
        if (!DE.isLogin()) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = new Intent(RoarMainActivity.this, FavorableOrderActivity.class);
        }
        startActivity(intent);

    }
    /**
     * Written by the server callback and read by mHandler when it handles message 1.
     */
    private ArrayList<Map<String, Object>> mFavoraableList = new ArrayList<>();

    //get favorableList
    private synchronized void getRoarDiscountlist() {
        // When offline, only a toast is shown: no request is made and the spinner is never opened.
        if (NetworkUtil.isOnline(RoarMainActivity.this)) {
            // Message 0 opens the spinner before the request starts; messages 1 and 101 close it
            // again.
            mHandler.sendEmptyMessage(0);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("lat", latitude);
            params.put("lng", longitude);
            params.put("userid", DE.getUserId());

            DE.serverCall("rora/getallsendroarshop", params, new ServerCallback() {
                @SuppressWarnings("unchecked")
                @Override
                public boolean serverCallback(String callaction,
                                              Object data, boolean status, int ret_code, String msg,
                                              Map<String, Object> params) {
                    Log.i("rora/discount_list", ret_code + "/" + data);
                    try {
                        if (ret_code == 0 && data != null) {// 请求服务器成功
                            // Emptying the list first means a repeated load replaces the shops
                            // instead of appending to them.
                            mFavoraableList.removeAll(mFavoraableList);
                            // The payload is cast to a list of maps; a payload of another type
                            // throws here, is caught below and is reported through message 101.
                            mFavoraableList.addAll((ArrayList<Map<String, Object>>) data);
                            mHandler.sendEmptyMessage(1);

                        } else {
                            mHandler.sendEmptyMessage(101);
                        }
                    } catch (Exception e) {
                        Log.i("rora/discount_list", e.toString());
                        mHandler.sendEmptyMessage(101);
                    }
                    return false;
                }
            });
        } else {
            ToastManager.getInstance(RoarMainActivity.this).showToast("网络连接失败！");
        }
    }


    /**
     * 读取加载框
     *
     * @param task
     */
    @Override
    public void showProgress(String task) {
        // The dialog is built once, so its message comes from the first call and later calls only
        // show it again.
        if (myProgressDialog == null) {
            myProgressDialog = new ProgressDialog(this);
            //设置为跟转的样式
            myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            myProgressDialog.setMessage(task);
            // The dialog can be dismissed with the back key but not by touching outside it.
            myProgressDialog.setCancelable(true);
            myProgressDialog.setCanceledOnTouchOutside(false);
        }
        if (!myProgressDialog.isShowing()) {
            myProgressDialog.show();
        }
    }

    /**
     * 关闭加载框
     */
    @Override
    protected void closeProgress() {
        try {
            // Any exception raised while dismissing is printed and otherwise ignored.
            if ((myProgressDialog != null) && (myProgressDialog.isShowing()))
                myProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    showProgress("请稍后...");
                }
                break;
                case 1: {
                    closeProgress();
                    // Each shop map must hold lat and lng as String values that parse as numbers,
                    // plus a store_name used as the marker title.
                    for (Map<String, Object> temp : mFavoraableList) {

                        double[] lnglat = AndroidUtil.Convert_BD09_To_GCJ02(
                                Double.parseDouble((String) temp.get("lat")),
                                Double.parseDouble((String) temp.get("lng")));


                        // The result uses the same order as in onCreate: index 1 is the latitude
                        // and index 0 the longitude, both scaled to microdegrees.
                        GeoPoint p1 = new GeoPoint((int) (lnglat[1] * 1E6), (int) (lnglat[0] * 1E6));

                        OverlayItem oiFixeds1 = new OverlayItem(p1,(String) temp.get("store_name"),
                                "");

                        mMapView.add(oiFixeds1);
                    }
                }
                break;
                case 101: {
                    closeProgress();
                    ToastManager.getInstance(RoarMainActivity.this).showToast("加载失败！");
                }
                break;

            }
        }

        ;
    };

    @Override
    public void onMarkerPressed(Marker marker) {
        // Called through the listener registered in onCreate; it opens the info window for the
        // pressed marker.
        marker.showInfoWindow(); // 显示InfoWindow
    }
}
