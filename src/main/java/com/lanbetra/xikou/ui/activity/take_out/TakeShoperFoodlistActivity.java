/*
 * Shows one takeout store's menu, split into food classes, and lets the user build an order, read
 * and post comments on single dishes, and call the store. onCreate reads store data from the
 * launching Intent, links a class list (listView2) to a dish list (listView1) and a sort popup,
 * then calls getCommentList to fetch the menu. Each server call made through DE.serverCall answers
 * by posting a numbered Message to mHandler, which updates the views. The class index is the
 * shared key: foodAllList, foodClassList, foodClassListmProList and each dish's "typeNo" all use
 * the same position, and mProList points at the list of the class on show.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.TaskoutFoodListAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.ComponentValue;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also receives quantity changes from TaskoutFoodListAdapter through onNumbClickHappen, which
 * keeps the running total, the item count and the send button state.
 */
public class TakeShoperFoodlistActivity extends BaseActivity implements TaskoutFoodListAdapter.onNumberClick
{
    /**
     * Sort popup listing the class names; it is created at the end of onCreate.
     */
    PopupWindow sortPopupWindow;
    private TaskoutFoodListAdapter adapter;
    private FoodClassAdapter foodClassAdapter;
    private TextView tv_total_price ,tv_showBuyNum,tv_deliveryMoney ,tv_lowMoney ,tv_send_out_time,tv_store_month_sale;
    private FrameLayout linear_send;
    private RatingBar tx_item_shop_star1;
    /**
     * True only while the total reaches lowMoney with at least one item; the send area ignores
     * taps otherwise.
     */
    boolean ifSend = false;
    /**
     * lowMoney comes from the "sendingFee" extra and is the order amount needed before sending;
     * deliveryMoney comes from "deliveryFee" and is only shown and passed on. Both stay 0 if
     * parsing the extras fails early.
     */
    float lowMoney = 0 ,deliveryMoney=0;
    private  int company_id = 0;
    String food_id = "";
    private String paramCity = "长沙";
    /**
     * Class names in server order; index i here matches foodAllList entry i and the typeNo "i"
     * written into each dish of that class.
     */
    private List<String> foodClassList = new ArrayList<String>();
    /**
     * One highlight flag per class row, read by FoodClassAdapter; true marks the selected class.
     * Rebuilt by setFoodClassSelected.
     */
    private List<Boolean> foodClassOnclickColor = new ArrayList<Boolean>();
    /**
     * Per-class dish lists holding the server's dish maps; these same map objects are what the
     * order screen receives.
     */
    private ArrayList<List<Map<String,Object>>> foodAllList = new ArrayList<List<Map<String,Object>>>();
    /**
     * The dish list on show. After loading it is the same list object as one foodAllList entry,
     * not a copy, so changes to its maps are also seen through foodAllList.
     */
    private   ArrayList<Map<String,Object>> mProList = new ArrayList<Map<String,Object>>();
    /**
     * Rows for the sort popup's SimpleAdapter, each holding only a "class_name" key.
     */
    private   ArrayList<Map<String,Object>> foodClassListmProList = new ArrayList<Map<String,Object>>();
    /**
     * Comments for the dish whose comment dialog is open; a first-page load replaces them and a
     * footer load extends them.
     */
    private List<Map<String,Object>> foodCommentList = new ArrayList<Map<String,Object>>();
    ListView sort_listView;
    LinearLayout linear_takeoutComment;
    private  ImageLoader mImageLoader;
    private LinearLayout   linear_sort_type,linear_showFail ,linear_showlist;
    View viewSort;
    TextView foodName;
    ImageView iv_showFoodPic;
    private ListView  listView1,listView2;
    private  Button bt_selectRecord;
    /**
     * Row tapped in listView1, -1 until the first tap; showCommentDetailDialog reads the dish name
     * at this index.
     */
    private  int selectItem = -1;
    /**
     * Set to the running activity in onCreate so other code can reach it.
     */
    public static TakeShoperFoodlistActivity instance;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {public void handleMessage(Message msg) {
        // Message codes: 0 shows progress, 1 shows the loaded menu, 101 switches class, 1001 and
        // 1002 show a failure toast, 1003 also sends the user to login, 1004 puts server text in
        // the failure panel, 11 refreshes comments, 901 ends a refresh, 23 opens the comment form,
        // 33 and 910 report a comment submit, and 120 reports that commenting was refused.
        switch (msg.what) {
            case 0:
                showProgress();
                break;
            case 1:
                closeProgress();
                // An empty first class counts as no data: the failure panel appears with the retry
                // hint and the lists stay hidden.
                if(mProList.size() ==0){

                    cotrolFailWidgetMiss(true,false);
                    return;
                }

                cotrolFailWidgetMiss(true,true);
                // The class adapter is attached only now, after foodClassList holds the names, and
                // setFoodClassSelected(0) fills the flags, so rows are drawn with their flags
                // already in place.
                listView2.setAdapter(foodClassAdapter);
                setFoodClassSelected(0);
                adapter.setList(mProList);
                adapter.notifyDataSetChanged();

                // Loads the first dish's picture into the comment dialog's image view, so that
                // view already has a picture when the dialog first opens; the "menu_products_pic"
                // key must be present or toString throws.
                mImageLoader.DisplayImage(mProList.get(0).get("menu_products_pic").toString(),iv_showFoodPic, false);

                break;
            case 101:
                // msg.obj carries the class index as a String, as sent by the listView2 click
                // handler.
                int position = Integer.parseInt((String)msg.obj);
                System.out.println("positionpositionposition:"+position);
                // Repoints mProList as well as the adapter, because item clicks, scrolling and the
                // comment dialog all index into mProList.
                mProList  = (ArrayList<Map<String,Object>>) foodAllList.get(position);
                adapter.setList(foodAllList.get(position));
                adapter.notifyDataSetChanged();
                break;
            // 1003 comes from server code 1001 in getCommentList; after the toast the user is sent
            // to LoginActivity and this screen closes.
            case 1003:

                TakeShoperFoodlistActivity.this.closeProgress();
                cotrolFailWidgetMiss(true, false);
                if (msg.obj != null) {

                    ToastManager.getInstance(TakeShoperFoodlistActivity.this).showToast(msg.obj.toString());
                }

                Intent intent = new Intent(TakeShoperFoodlistActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;
            case 1001:
            case 1002:

                TakeShoperFoodlistActivity.this.closeProgress();
                cotrolFailWidgetMiss(true, false);
                if (msg.obj != null) {

                    ToastManager.getInstance(TakeShoperFoodlistActivity.this).showToast(msg.obj.toString());
                }
                break;
            // Server code 103: the description text replaces the generic hint in the failure
            // panel.
            case 1004:
                TakeShoperFoodlistActivity.this.closeProgress();
                cotrolFailWithString((String)msg.obj);
                break;
            case 11:
                myadapter.notifyDataSetChanged();
                mPullToRefresLayout.onRefreshComplete();
                // The load-more footer is offered only once more than 9 comments are held; with
                // pasesize 10, a first page of 10 shows it and a first page of 7 does not.
                if(foodCommentList.size()>9)
                    mPullToRefresLayout.setIfAddFootView(true);
                else
                    mPullToRefresLayout.setIfAddFootView(false);

                break;
            case 120:

                TakeShoperFoodlistActivity.this.closeProgress();
                if (msg.obj != null) {

                    ToastManager.getInstance(TakeShoperFoodlistActivity.this).showToast(msg.obj.toString());
                }

                break;
            case 901:
                TakeShoperFoodlistActivity.this.closeProgress();
                TakeShoperFoodlistActivity.this.mPullToRefresLayout.onRefreshComplete();
                break;
            case 910:
                TakeShoperFoodlistActivity.this.closeProgress();
                if (msg.obj != null) {

                    ToastManager.getInstance(TakeShoperFoodlistActivity.this).showToast(msg.obj.toString());
                }
                break;
            case 23:
                // The comment-list dialog closes before the form opens, so only one dialog is on
                // screen.
                if(dialog_comment.isShowing()){
                    dialog_comment.dismiss();
                }
                showCommentDetailDialog();

                break;
            case 33:
                ToastManager.getInstance(TakeShoperFoodlistActivity.this).showToast("提交成功");
                break;
        }
    }};
    /**
     * Only logs for the no-data page id; taps on other views do nothing.
     */
    private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {
            if (v.getId() == R.id.morecomment_no_data_page) {
                Log.d("", "FLAG---prolist_no_data_page");
            }
        }
    };
    List<TextView> textViewList = new ArrayList<TextView>();
    List<Button> buttonListadd = new ArrayList<Button>();
    List<Button> buttonListminus = new ArrayList<Button>();
    /**
     * A single holder shared by FoodListAdapter; getView reassigns it for every row it binds.
     */
    ViewHolder holder = null;
    /**
     * Rebuilds the flag list with one false per class, then inserts true at position, shifting the
     * later flags back by one. For three classes and position 1 the list becomes false, true,
     * false, false; row i reads flag i, so only row 1 is red.
     */
    public void setFoodClassSelected(int position){
        foodClassOnclickColor.clear();
        for (int i = 0; i < foodClassList.size(); i++) {
            foodClassOnclickColor.add(false);
        }
        foodClassOnclickColor.add(position,true);
        foodClassAdapter.notifyDataSetChanged();
    }
    /**
     * Linear search over mProList for the first dish whose typeNo string equals position; returns
     * 0 when none matches or mProList is empty. When mProList is already that class's own list,
     * every entry matches and the result is 0.
     */
    public int switchFoodList(int position){
        int result = 0;
        for (int i = 0; i <mProList.size() ; i++) {
            if (mProList.get(i).get("typeNo").toString().equals(""+position))
            {
                result = i;
                break;
            }
        }
        return  result;
    }
    /**
     * The order below matters: views and dialogs must exist before the listeners that use them,
     * and the menu fetch starts only after they are all set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mImageLoader = new ImageLoader(this);
        setContentView(R.layout.activity_takeout);
        views = (View)findViewById(R.id.bt_showMenuList);
        instance = this;
        inflater = LayoutInflater.from(this);
        // The store menu popup (call store, store detail) is inflated once and its two entries are
        // wired before the PopupWindow wraps it.
        View viewto = inflater.inflate(R.layout.item_takeout_menuclass, null);
        mainSubMenuOnclick(viewto);
        popto= new PopupWindow(viewto, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
        // The empty background, together with outside-touchable and focusable, lets a touch
        // outside the popup or the back key close it.
        popto.setBackgroundDrawable(new BitmapDrawable());
        popto.setOutsideTouchable(true);
        popto.setFocusable(true);
        linear_sort_type = (LinearLayout)findViewById(R.id.linear_sort_type);
        tx_item_shop_star1 = (RatingBar)findViewById(R.id.tx_item_shop_star1);
        tv_send_out_time= (TextView)findViewById(R.id.tv_send_out_time);
        tv_store_month_sale = (TextView)findViewById(R.id.tv_store_month_sale);
        linear_showFail = (LinearLayout)findViewById(R.id.linear_showFail);
        linear_showlist = (LinearLayout)findViewById(R.id.linear_showlist);
        // The comment dialog is built once and reused for every dish; iv_showFoodPic belongs to
        // this dialog, not to the activity layout.
        dialog_comment = new Dialog(TakeShoperFoodlistActivity.this, R.style.MyDialog1);
        dialog_comment.setContentView(R.layout.dialog_foodcomment);
        iv_showFoodPic = (ImageView)dialog_comment.findViewById(R.id.iv_showFoodPic);
        viewSort = inflater.inflate(R.layout.popup_menu_type, null);
        sort_listView = (ListView)viewSort.findViewById(R.id.menu_type_list);
        // Bound to foodClassListmProList by reference, so it shows whatever that list holds when
        // the popup list draws; it maps only "class_name" to the row's text.
        final SimpleAdapter classAdapter = new SimpleAdapter(TakeShoperFoodlistActivity.this, foodClassListmProList,
                R.layout.popup_area_item,
                new String[] { "class_name" }, new int[] {R.id.area_item_name });
        sort_listView.setAdapter(classAdapter);
        // Picking a class in the sort popup closes the popup and does what a listView2 tap does,
        // but directly rather than through mHandler, and it also scrolls listView1.
        sort_listView.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                classAdapter.notifyDataSetChanged();
                sortPopupWindow.dismiss();
                setFoodClassSelected(position);
                mProList = (ArrayList<Map<String,Object>>) foodAllList.get(position);
                adapter.setList(mProList);
                adapter.notifyDataSetChanged();
                // The chosen class is shown, and the list moves to the first row whose typeNo matches it.
                listView1.setSelection(switchFoodList(position));
            }
        });
        // Extras are parsed in order inside one try, and the first missing or unparsable value
        // stops the rest. For example, a missing "stars" extra leaves the fees and company_id set
        // but the send time, monthly sales and title unset.
        try {
            lowMoney = Float.valueOf(getIntent().getStringExtra("sendingFee"));
            deliveryMoney = Float.valueOf(getIntent().getStringExtra("deliveryFee"));
            company_id = Integer.valueOf(getIntent().getStringExtra("company_id"));
            tx_item_shop_star1.setRating(Float.valueOf(getIntent().getStringExtra("stars")));
            tv_send_out_time.setText(getIntent().getStringExtra("send_out_time"));
            tv_store_month_sale.setText(getIntent().getStringExtra("store_month_sale"));
            ((TextView) TakeShoperFoodlistActivity.this.findViewById(R.id.common_title_tx)).setText(getIntent().getStringExtra("store_name"));
        }catch (Exception e){e.printStackTrace();}
        tv_total_price = (TextView)findViewById(R.id.tv_total_price);
        tv_showBuyNum = (TextView)findViewById(R.id.tv_showBuyNum);
        tv_deliveryMoney = (TextView)findViewById(R.id.tv_deliveryMoney);
        tv_lowMoney = (TextView)findViewById(R.id.tv_lowMoney);
        linear_send = (FrameLayout)findViewById(R.id.linear_send);
        // Before anything is bought, the gap to the minimum equals lowMoney itself.
        tv_lowMoney.setText("差" + lowMoney + "元起送");
        listView1 = (ListView)findViewById(R.id.listview_showFoodDetail);
        listView2 = (ListView)findViewById(R.id.listview_showFoodClass);
        // The food adapter reports quantity taps back to onNumbClickHappen.
        adapter = new TaskoutFoodListAdapter(TakeShoperFoodlistActivity.this);
        adapter.setonNumbClickListener(this);
        adapter.setList(mProList);
        listView1.setAdapter(adapter);
        foodClassAdapter = new FoodClassAdapter();
        listView1.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                selectItem = position;

                // food_id is kept for the comment calls and for submitUserComment; the row
                // position goes to showCommentDialog.
                food_id = mProList.get(position).get("menu_products_id").toString();

                showCommentDialog(selectItem);

            }
        });
        listView1.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_FLING: // 滑行状态
                        // On a fling, the class of the first visible dish (its typeNo) is
                        // highlighted and scrolled to in the class list. Since mProList holds one
                        // class at a time, this picks that class's index.
                        int   detailListLocation = listView1.getFirstVisiblePosition();
                        int value =  Integer.valueOf((mProList.get(detailListLocation)).get("typeNo").toString());
                        listView2.setSelection(value);
                        setFoodClassSelected(value);
                        break;

                    default:
                        break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        listView2.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                setFoodClassSelected(position);
                // The list switch goes through mHandler as code 101, while the highlight is set at
                // once.
                Message msg = new Message();
                msg.what = 101;
                msg.obj = position+"";
                mHandler.sendMessage(msg);
            }

        });

        // The send area starts checkout only when the device is online, the user is logged in and
        // ifSend is true. If the user is not logged in it opens LoginActivity instead, and any
        // exception shows a generic error toast.
        linear_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(NetworkUtil.isOnline(TakeShoperFoodlistActivity.this) ) {
                        if (!DE.isLogin())
                            startActivity( new Intent(TakeShoperFoodlistActivity.this,LoginActivity.class));
                        else {
                            if(ifSend) {

                                ArrayList<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
                                // Collects every dish across all classes whose buyNum is not the
                                // string "0"; buyNum starts as "0" for each dish when the menu
                                // loads.
                                for (List<Map<String, Object>> temp1 : foodAllList) {
                                    for (Map<String, Object> temp2 : temp1) {
                                        if (!temp2.get("buyNum").equals("0"))
                                            temp.add(temp2);
                                    }
                                }
                                // The order screen gets the picked dishes in a Bundle, plus the
                                // fees, store id, item count and total read from the TextViews,
                                // and the store name, phone and address copied from this screen's
                                // own Intent. If any of those three extras is missing, toString
                                // throws and the catch shows the error toast.
                                Bundle bunlde = new Bundle();
                                Intent intent = new Intent(TakeShoperFoodlistActivity.this, MakeSureActivity_new.class);
                                bunlde.putSerializable("orderList", temp);
                                intent.putExtra("bundle", bunlde);
                                intent.putExtra("sendingFee", "" + lowMoney);
                                intent.putExtra("deliveryFee", "" + deliveryMoney);
                                intent.putExtra("company_id", "" + company_id);
                                intent.putExtra("buy_num", "" + tv_showBuyNum.getText().toString());
                                intent.putExtra("money", tv_total_price.getText().toString());
                                intent.putExtra("store_name", getIntent().getStringExtra("store_name").toString());
                                intent.putExtra("mobile", getIntent().getStringExtra("mobile").toString());
                                intent.putExtra("address", getIntent().getStringExtra("address").toString());
                                startActivity(intent);
                            }
                        }
                    }else{
                        ToastManager.getInstance(TakeShoperFoodlistActivity.this).showToast("请检查你的网络连接");
                    }
                }catch (Exception e){
                    ToastManager.getInstance(TakeShoperFoodlistActivity.this).showToast("内部错误");
                }
            }
        });
        // The menu loads once on create when online; when offline, the network-failure panel is
        // shown instead.
        if(NetworkUtil.isOnline(TakeShoperFoodlistActivity.this)) {
            getCommentList(company_id);
        }else{
            cotrolFailWidgetMiss(false,false);
            ToastManager.getInstance(this).showToast("网络连接异常！");
        }
        ((ImageView)findViewById(R.id.iv_reloadData)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry empties the menu lists first because getCommentList appends to
                // foodClassList and foodAllList; without this, a reload would list each class
                // twice. foodClassListmProList is cleared inside the callback itself.
                if(NetworkUtil.isOnline(TakeShoperFoodlistActivity.this)) {
                    mProList.clear();
                    foodAllList.clear();
                    foodClassList.clear();
                    foodClassOnclickColor.clear();
                    getCommentList(company_id);
                }else{
                    cotrolFailWidgetMiss(false,false);
                    ToastManager.getInstance(TakeShoperFoodlistActivity.this).showToast("网络连接异常！");
                }
            }
        });
        // Toggles the sort popup under the sort bar. sortPopupWindow is created further down in
        // onCreate, before any click can arrive.
        linear_sort_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortPopupWindow.isShowing()) {
                    sortPopupWindow.dismiss();
                } else {
                    sortPopupWindow.showAsDropDown(linear_sort_type);
                }
            }
        });
        // Fixed width of 300 pixels; the height follows the class list.
        sortPopupWindow = new PopupWindow(viewSort, 300, LayoutParams.WRAP_CONTENT);
        sortPopupWindow.setOutsideTouchable(true);
        sortPopupWindow.setTouchable(true);
        sortPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        sortPopupWindow.setFocusable(true);
    }
    /**
     * Replaces the class names with five fixed names and appends 32 dish maps to mProList, each
     * holding only "num" "0" and "price" "12".
     */
    public void setData() {
        foodClassList.clear();
        foodClassList.add("懒人私房特色");
        foodClassList.add("特色饮品");
        foodClassList.add("儿童餐");
        foodClassList.add("套餐系列");
        foodClassList.add("鸡尾酒");
        for (int i = 0; i < 32; i++) {
            Map<String, Object> map1 = new HashMap<String, Object>();
            map1.put("num", "0");
            map1.put("price", "12");
            mProList.add(map1);
        }
    }

    /**
     * Fetches the menu for store_id (company_id) and turns the reply into class and dish lists.
     * The reply is read as a map whose "list" holds class entries with "name", plus one entry per
     * trimmed class name holding that class's dishes. Shows progress through message 0 first and
     * reports the outcome through message 1, 1001, 1002, 1003 or 1004.
     */
    private synchronized void getCommentList(int store_id){
        if (NetworkUtil.isOnline(TakeShoperFoodlistActivity.this)){
            // paramCity is only stored here; the request sends just store_id.
            paramCity = MainActivity.initCity;
            mHandler.sendEmptyMessage(0);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("store_id",store_id);
            try {

                DE.serverCall("takeout/get_menulist", params, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
                                                  Map<String, Object> request_params) {
                        // Result codes: 0 parses the menu, 103 puts desc in the failure panel,
                        // 1001 leads to the login screen, and any other code shows desc as a
                        // toast.
                        if (code == 0) { //success
                            try {
                                foodClassListmProList.clear();
                                Log.i("CouponOrders",data.toString()+"");
                                Map<String, Object> map = (Map<String, Object>) data;
                                // Any missing key or wrong type here throws and is reported as
                                // message 1001 with a parse-failure text.
                                List<Map<String, Object>> namelist = (List<Map<String, Object>>) map.get("list");

                                for (int i = 0; i < namelist.size(); i++) {
                                    String typeName = namelist.get(i).get("name").toString();
                                    Map<String, Object> classMap = new HashMap<String, Object>();
                                    classMap.put("class_name",typeName);
                                    foodClassListmProList.add(classMap);
                                    foodClassList.add(typeName);
                                    List<Map<String, Object>> foodList =  (List<Map<String, Object>>)map.get(typeName.trim());
                                    foodAllList.add(foodList);
                                    Map<String, Object> foodmap;
                                    for (int j = 0; j < foodList.size(); j++) {
                                        foodmap = foodList.get(j);
                                        // Every dish map gets a quantity of "0" and its class
                                        // index i as a string in typeNo; the checkout filter and
                                        // the fling handler read these two keys.
                                        foodmap.put("buyNum","0");
                                        foodmap.put("typeNo",i+"");
                                        foodmap.put("ifMainClass","0");
                                        foodmap.put("className","");
                                        mProList.add(foodmap);
                                    }
                                }
                                // The flat list built in the loop is emptied again, and mProList
                                // then points at the first class's list. With no classes, get(0)
                                // throws and the catch reports a parse failure.
                                mProList.removeAll(mProList);
                                mProList = (ArrayList<Map<String, Object>>) foodAllList.get(0);
                                mHandler.sendEmptyMessage(1);

                                return false;
                            } catch (Exception e) {
                                Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
                                mHandler.sendMessage(msg);
                                e.printStackTrace();
                            }
                        } else if (code == 103) {
                            Message msg = Message.obtain(mHandler, 1004, desc);
                            mHandler.sendMessage(msg);
                        } else if (code == 1001) {
                            Message msg = Message.obtain(mHandler, 1003, desc);
                            mHandler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain(mHandler, 1002, desc);
                            mHandler.sendMessage(msg);
                        }
                        return false;
                    }
                });
            }catch (Exception e){}
        }else{
            ToastManager.getInstance(this).showToast("获取数据失败！");
        }
    }
    /**
     * Asks the server whether the user may comment on food_id at store_id. Success opens the
     * comment form through message 23; otherwise desc is toasted through message 120. This check
     * uses the success flag, not the code value.
     */
    private synchronized void userIfCanEvaluate(String store_id,String food_id){
        if (NetworkUtil.isOnline(TakeShoperFoodlistActivity.this)) {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("store_id", store_id);
            params.put("food_id", food_id);

            try {
                DE.serverCall("takeout/user_if_can_evaluate", params, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
                                                  Map<String, Object> request_params) {
                        Log.i("foodEvaluate",success + ":"+ desc+":" + request_params+":"+ code +":" + data);
                        if (success) { //success
                            mHandler.sendEmptyMessage(23);
                        } else  {
                            Message msg = Message.obtain(mHandler, 120, desc);
                            mHandler.sendMessage(msg);
                        }
                        return false;
                    }
                });
            }catch (Exception e){}
        }else{
            ToastManager.getInstance(this).showToast("网络连接异常！");
        }
    }

    /**
     * Loads one page of comments for a dish. With loadMore false the list is replaced and curPage
     * reset to 1; with true the page is appended and curPage set to page, so the next footer load
     * asks for page+1. Success posts message 11; any failure or exception posts 901, which stops
     * the refresh.
     */
    private synchronized void getfoodCommentList(String store_id,String food_id,final int page,int pageSize ,final boolean loadMore){
        if (NetworkUtil.isOnline(TakeShoperFoodlistActivity.this)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("store_id", store_id);
            params.put("food_id", food_id);
            params.put("page", page);
            params.put("pagesize", pageSize);
            // loadMore also travels in the request params; the callback reads it back but only
            // logs it.
            params.put("loadMore", loadMore);
            Log.i("foodEvaluate",store_id + "/" +food_id+"/"+page+"/"+ pageSize+"/") ;
            try {
                DE.serverCall("takeout/get_food_comment", params, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
                                                  Map<String, Object> request_params) {
                        try {
                            if (code == 0) {
                                try {
                                    boolean more = false;
                                    if(request_params.get("loadMore")==null)
                                        more = false;
                                    else
                                        more = (Boolean)request_params.get("loadMore");
                                    Log.i("foodEvaluate",more + "");
                                    // Decided by the captured argument. Example: curPage 2, a
                                    // footer load of page 3 appends up to 10 comments and sets
                                    // curPage to 3.
                                    if(loadMore){
                                        List<Map<String, Object>> namelist = (List<Map<String, Object>>) data;
                                        foodCommentList.addAll(namelist);
                                        curPage = page;
                                    }else{
                                        foodCommentList.clear();
                                        curPage = 1;
                                        List<Map<String, Object>> namelist = (List<Map<String, Object>>) data;
                                        for (Map<String, Object> temp : namelist) {
                                            foodCommentList.add(temp);
                                        }
                                        Log.i("foodEvaluate",namelist.size() + "");
                                    }
                                    mHandler.sendEmptyMessage(11);
                                } catch (Exception e) {
                                    Log.i("foodEvaluate","901");
                                    mHandler.sendEmptyMessage(901);
                                }
                            } else {
                                Log.i("foodEvaluate","902"+"  " + code);
                                mHandler.sendEmptyMessage(901);
                            }
                        }catch(Exception e){
                            Log.i("foodEvaluate","903");
                            mHandler.sendEmptyMessage(901);
                        }
                        return false;
                    }
                });
            }catch (Exception e){
                mHandler.sendEmptyMessage(901);
            }
        }else{
            ToastManager.getInstance(this).showToast("网络连接异常！");
            // When offline, the pull-to-refresh is ended at once. mPullToRefresLayout is set in
            // showCommentDialog, which is the only caller of this method.
            mPullToRefresLayout.onRefreshComplete();
        }
    }

    /**
     * Posts the user's rating, wait time and text for a dish; code 0 gives a success toast through
     * message 33, and anything else shows desc through message 910.
     */
    private synchronized void submitUserComment(String store_id,String food_id,String rating,String speed,String content){
        if (NetworkUtil.isOnline(TakeShoperFoodlistActivity.this)) {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("store_id", store_id);
            params.put("food_id", food_id);
            params.put("rating", rating);
            params.put("speed", speed);
            params.put("content", content);
            try {
                DE.serverCall("takeout/submit_food_comment", params, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
                                                  Map<String, Object> request_params) {
                        Log.i("foodEvaluate",code + "/..");
                        if (code == 0) { //success
                            try {
                                mHandler.sendEmptyMessage(33);

                            } catch (Exception e) {
                                Message msg = Message.obtain(mHandler, 910, desc);
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            Message msg = Message.obtain(mHandler, 910, desc);
                            mHandler.sendMessage(msg);
                        }
                        return false;
                    }
                });
            }catch (Exception e){}
        }else{
            ToastManager.getInstance(this).showToast("网络连接失败！");
        }
    }

    @Override
    protected void onResume() {
        Log.d("","FLAG onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("","FLAG onPause");
        super.onPause();
        // Any progress indicator is closed when the screen leaves the foreground.
        TakeShoperFoodlistActivity.this.closeProgress();
    }

    @Override
    protected void onDestroy() {
        Log.d("","---onDestroy----");
        super.onDestroy();
    }

    /**
     * The title bar's back button opens the store list and closes this screen, rather than only
     * finishing.
     */
    @Override
    public void leftbuttonclick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, TakeOutList.class);
        startActivity(intent);
        finish();
    }

    /**
     * The order total and count live only in the two TextViews. Add raises the total by price and
     * the count by one. Minus subtracts only when the total covers price; otherwise the total
     * becomes 0 and the count is left as it was. The total is then rounded to cents, and the gap
     * to lowMoney and ifSend are recomputed.
     */
    @Override
    public void onNumbClickHappen(boolean isADD, double price) {
        double value = 0.00;
        if(isADD){
            value = Double.valueOf(tv_total_price.getText().toString()) + price;
            tv_showBuyNum.setText(((Integer.valueOf(tv_showBuyNum.getText().toString())+1) + ""));
        }else{
            if(Double.valueOf(tv_total_price.getText().toString()) < price) {
                value =  0.00;
            }else{
                value = Double.valueOf(tv_total_price.getText().toString()) - price;
                tv_showBuyNum.setText(((Integer.valueOf(tv_showBuyNum.getText().toString())-1) + ""));
            }
        }


        // Rounds to two decimals: 15.699999 becomes 1570 cents and is shown as 15.7.
        value = Math.round(value * 100) / 100.0;
        tv_total_price.setText(value + "");
        // The delivery fee is hidden when the total is zero and shown next to it otherwise.
        if(value == 0.00){
            tv_deliveryMoney.setVisibility(View.INVISIBLE);
        }else{
            tv_deliveryMoney.setVisibility(View.VISIBLE);
            tv_deliveryMoney.setText("(配送费 "+ deliveryMoney+")");
        }
        // Gap to the minimum, rounded the same way: lowMoney 20 and a total of 15.7 give
        // "差4.3元起送". When the total reaches lowMoney with items in the cart, the next check
        // replaces this text.
        tv_lowMoney.setText("差" +(Math.round((lowMoney - value) * 100) / 100.0) + "元起送");
        tv_lowMoney.setPadding(getPx(10),0,getPx(10),0);
        // Sending is allowed only when both the amount and the count qualify; the background shows
        // which state applies.
        if(value >= lowMoney && Integer.valueOf(tv_showBuyNum.getText().toString()) !=0){
            ifSend =true;
            tv_lowMoney.setText("选好了");
            tv_lowMoney.setPadding(getPx(10),0,getPx(10),0);
            linear_send.setBackgroundResource(R.drawable.shape_linear_takeoutwokebg1);
        } else{
            ifSend = false;
            linear_send.setBackgroundResource(R.drawable.shape_linear_takeoutbg1);
        }
        adapter.notifyDataSetChanged();

    }
    /**
     * Converts dp to pixels with the display density: 10 dp at density 2.0 gives 20 px. Zero
     * returns 0 without the lookup.
     */
    public int getPx(int intdp){
        if(intdp==0)
            return 0;
        int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,intdp,getResources().getDisplayMetrics());
        return  i;

    }

    /**
     * Class list adapter for listView2; it draws from foodClassList and colours each row from
     * foodClassOnclickColor.
     */
    class FoodClassAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return foodClassList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return foodClassList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A new row view is inflated on every call; convertView is not reused.
            View view = getLayoutInflater().inflate(R.layout.item_listview_taskoutfoodcalss, null);
            TextView  tv_className = (TextView)view.findViewById(R.id.tv_className);
            FrameLayout  linear_showbg = (FrameLayout) view.findViewById(R.id.linear_showbg);
            tv_className.setText(foodClassList.get(position));
            // Needs foodClassOnclickColor to have at least position+1 entries, which
            // setFoodClassSelected provides for every class row.
            if(foodClassOnclickColor.get(position)) {
                tv_className.setTextColor(getResources().getColor(R.color.red));
                linear_showbg.setBackgroundResource(R.drawable.leftredlinebg);
            }else{
                tv_className.setTextColor(getResources().getColor(R.color.black));
                linear_showbg.setBackgroundResource(R.drawable.leftwhitelinebg);
            }

            return view;
        }

    }

    /**
     * Dish adapter over mProList whose rows show a number in text_mount with plus and minus
     * buttons.
     */
    class FoodListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mProList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mProList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView and its tagged ViewHolder when one is given; the shared holder field
         * is set to this row's holder.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = LayoutInflater.from(TakeShoperFoodlistActivity.this).inflate(R.layout.item_listview_taskoutfoodlist, null);
                holder = new ViewHolder();
                holder.text_mount = (TextView)convertView.findViewById(R.id.text_mount);
                holder.bt_add = (Button)convertView.findViewById(R.id.bt_add);
                holder.bt_minus = (Button)convertView.findViewById(R.id.bt_minus);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.text_mount.setText(mProList.get(position).get("name").toString());
            // The plus button adds one to the shown number and writes a value back into the dish
            // map under "name"; text_mount must hold an integer or valueOf throws.
            holder.bt_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int num = Integer.valueOf(holder.text_mount.getText().toString()) + 1;
                    holder.text_mount.setText("" + num);
                    mProList.get(position).put("name", (num + 1) + "");
                }
            });
            return convertView;
        }

    }

    /**
     * Switches between the list and the failure panel. Online with data shows the list; online
     * without data shows the no-data picture and retry hint; offline shows the network picture and
     * its hint. The picture in the panel is the retry button wired in onCreate.
     */
    public void cotrolFailWidgetMiss(boolean ifConnetNet,boolean ifpostData){

        if(ifConnetNet){
            if(ifpostData){
                linear_showlist.setVisibility(View.VISIBLE);
                ((LinearLayout) TakeShoperFoodlistActivity.this.findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
            }else{
                linear_showlist.setVisibility(View.GONE);
                ((ImageView) TakeShoperFoodlistActivity.this.findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
                ((TextView) TakeShoperFoodlistActivity.this.findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
                ((LinearLayout) TakeShoperFoodlistActivity.this.findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
            }
        }else{ //网络连接失败
            linear_showlist.setVisibility(View.GONE);
            ((TextView) TakeShoperFoodlistActivity.this.findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
            ((ImageView) TakeShoperFoodlistActivity.this.findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
            ((LinearLayout) TakeShoperFoodlistActivity.this.findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
        }

    }
    /**
     * Shows a server-supplied message in the failure panel with its own picture and hides the
     * list.
     */
    public void cotrolFailWithString(String st){
            linear_showlist.setVisibility(View.GONE);
            ((TextView) TakeShoperFoodlistActivity.this.findViewById(R.id.tv_showhintinfo)).setText(st);
            ((ImageView) TakeShoperFoodlistActivity.this.findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodatato);
            ((LinearLayout) TakeShoperFoodlistActivity.this.findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
    }

    Button bt_commitComment,bt_Cancel;
    RatingBar rb_userRating;
    EditText et_speed,et_userComment;
    TextView tv_foodName;

    /**
     * Caches a row's views for FoodListAdapter.
     */
    static class ViewHolder {
        TextView text_mount;
        Button bt_add ,bt_minus;

    }

    Dialog dialog_comment = null;
    Dialog dialog_commentdetatil = null;
    ListView listView = null;
    PullToRefreshView mPullToRefresLayout;
    /**
     * Last comment page loaded; the footer load asks for curPage+1.
     */
    private int curPage = 1;
    /**
     * Page size sent to the server; the footer appears once more than 9 comments are held.
     */
    private  int pasesize = 10;
    MyAdapter myadapter = new MyAdapter();
    /**
     * Opens the reused comment dialog for the dish at position in mProList. It sets the dish name,
     * loads the picture, attaches the comment list and its refresh listeners, loads page 1, and
     * wires the comment and cancel buttons. Listeners are set again on every call.
     */
    synchronized void showCommentDialog(int position){
        dialog_comment.show();
        ((LinearLayout) dialog_comment.findViewById(R.id.linear_showFail)).setVisibility(View.GONE);

        foodName = (TextView)dialog_comment.findViewById(R.id.foodName);
        foodName.setText(mProList.get(position).get("menu_products_name")+"");

        // The picture is fetched on a background thread by AscfoodPhoto; if the download gives
        // nothing, the previous picture stays.
        new AscfoodPhoto(StringUtil.Object2String(mProList.get(position).get("menu_products_pic")),iv_showFoodPic).execute();

        // mPullToRefresLayout is assigned here, so the refresh calls in getfoodCommentList and in
        // the handler depend on this dialog having been shown once.
        listView = (ListView)dialog_comment.findViewById(R.id.morecomment_listview);
        listView.setAdapter(myadapter);
        mPullToRefresLayout =(PullToRefreshView)dialog_comment.findViewById(R.id.morecomment_refresh_layout);
        mPullToRefresLayout .setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) { //下拉加载

                getfoodCommentList(""+company_id,food_id,1,pasesize,false);
            }
        });
        mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // The footer asks for the page after curPage, which moves only once it has loaded.
                getfoodCommentList(""+company_id,food_id,curPage+1,pasesize,true);
            }
        });
        // The first page loads right away; the old comment list stays visible until the reply
        // replaces it.
        getfoodCommentList(""+company_id,food_id,1,pasesize,false);

        linear_takeoutComment = (LinearLayout)dialog_comment.findViewById(R.id.linear_takeoutComment);
        TextView tvCancel = (TextView) dialog_comment.findViewById(R.id.dialog_button_cancel);
        // Commenting needs a login. Logged-in users are first checked with userIfCanEvaluate,
        // which opens the form on success.
        linear_takeoutComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!DE.isLogin()) {
                    Intent intent = new Intent(TakeShoperFoodlistActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                 else{
                    userIfCanEvaluate("" + company_id, "" + food_id);


                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_comment.dismiss();
            }
        });
    }
    /**
     * Builds a fresh form dialog each time, titled with the dish at selectItem. Submit validates
     * the wait-time field and the comment text, closes the form, then posts the rating, wait time
     * and text with submitUserComment.
     */
    void showCommentDetailDialog(){
        dialog_commentdetatil = new Dialog(this, R.style.MyDialog1);
        dialog_commentdetatil.setContentView(R.layout.dialog_foodcommentdetail);
        tv_foodName = (TextView)dialog_commentdetatil.findViewById(R.id.tv_foodName);
        rb_userRating = (RatingBar)dialog_commentdetatil.findViewById(R.id.rb_userRating);
        et_speed = (EditText)dialog_commentdetatil.findViewById(R.id.et_speed);
        et_userComment = (EditText)dialog_commentdetatil.findViewById(R.id.et_userComment);

        tv_foodName.setText("菜品名称：" + mProList.get(selectItem).get("menu_products_name"));
        bt_commitComment = (Button)dialog_commentdetatil.findViewById(R.id.bt_commitComment);
        bt_Cancel  = (Button)dialog_commentdetatil.findViewById(R.id.bt_Cancel);

        bt_commitComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The wait time is checked by ComponentValue.ifInputGoalValueNum with bounds -1
                // and 1000. Each failed check shows its own toast and keeps the form open.
                if(ComponentValue.ifInputGoalValueNum(et_speed,-1,1000)){
                    if (ComponentValue.ifInputIsNoNull(et_userComment)) {
                        dialog_commentdetatil.dismiss();
                        Log.i("foodEvaluate",rb_userRating.getStepSize()+"");
                        submitUserComment(company_id+"",food_id+"",rb_userRating.getRating()+"",et_speed.getText().toString(),et_userComment.getText().toString());
                    }
                    else
                        ToastManager.getInstance(TakeShoperFoodlistActivity.this).showToast("请输入评价内容！");
                }
                else
                    ToastManager.getInstance(TakeShoperFoodlistActivity.this).showToast("请输入你合法的接餐等待时间！");
            }
        });
        bt_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_commentdetatil.dismiss();
            }
        });
        dialog_commentdetatil.show();
    }

    /**
     * Comment list adapter reading foodCommentList; rows are inflated fresh on each call.
     */
    class  MyAdapter extends BaseAdapter{
        public MyAdapter() {
        }
        @Override
        public int getCount() {
            return foodCommentList.size();
        }
        @Override
        public Object getItem(int position) {
            return foodCommentList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.item_listview_takeoutcomment,null);
            TextView username = (TextView)view.findViewById(R.id.username);
            TextView evaluateTime = (TextView)view.findViewById(R.id.evaluateTime);
            TextView takeoutspeed = (TextView)view.findViewById(R.id.takeoutspeed);
            TextView evaluateContent = (TextView)view.findViewById(R.id.evaluateContent);
            RatingBar rating = (RatingBar)view.findViewById(R.id.rating);
            username.setText(StringUtil.Object2String(foodCommentList.get(position).get("userName")));
            evaluateTime.setText(StringUtil.Object2String(foodCommentList.get(position).get("evaluateTime")));
            // The speed line is filled and then always hidden.
            takeoutspeed.setText(StringUtil.Object2String("送餐速度 "+foodCommentList.get(position).get("speed"))+" 分钟");
            takeoutspeed.setVisibility(View.GONE);
            evaluateContent.setText(StringUtil.Object2String(foodCommentList.get(position).get("evaluateComment")));
            // A missing rating becomes the text "null", fails to parse and falls back to 2.0
            // stars.
            try{
                String ratingText =foodCommentList.get(position).get("rating")+"";
                rating.setRating(Float.parseFloat(ratingText.toString()));
            }catch (Exception e){
                rating.setRating(2.0f);
                e.printStackTrace();
            }
            return view;
        }


    }

    /**
     * Loads one picture off the main thread. doInBackground ignores its arguments and uses the uri
     * given to the constructor. onPostExecute sets the result on the target view on the main
     * thread, and only when a bitmap came back.
     */
    class AscfoodPhoto extends AsyncTask<String, Integer, Bitmap> {
        private String uri;
        private ImageView imageview;
        public AscfoodPhoto(String uri, ImageView imageview) {
            this.uri = uri;
            this.imageview = imageview;
        }

        @Override
        protected Bitmap doInBackground(String... arg0) {
            return returnBitMap(uri);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                imageview.setImageBitmap(result);
            }
        }
    }

    /**
     * Downloads and decodes an image over HttpURLConnection. It returns null for a malformed URL,
     * an I/O error, or bytes that BitmapFactory cannot decode. It does network I/O, so it must not
     * run on the main thread, which is why AscfoodPhoto calls it from doInBackground.
     */
    public Bitmap returnBitMap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (myFileUrl == null) {
            return bitmap;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Store menu popup built in onCreate and dismissed after either of its entries is tapped.
     */
    PopupWindow popto= null;
    LayoutInflater inflater;
    /**
     * The menu button view, looked up in onCreate.
     */
    private View   views;
    /**
     * Asks for confirmation before dialling the "mobile" extra, and shows a toast when the number
     * is empty. If the extra is absent, equals throws and the catch ends the method with nothing
     * shown.
     */
    public void showMenuList(View view){
        try {
            if(!getIntent().getStringExtra("mobile").equals("")) {
              new AlertDialog.Builder(this)
                    .setMessage("Tel:"+getIntent().getStringExtra("mobile")+"\n注:电话呼叫外卖您将无需下单")
                    .setTitle("你将拨打商家电话？")
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    // ACTION_CALL places the call directly and needs the
                                    // CALL_PHONE permission; without it, startActivity throws a
                                    // SecurityException.
                                    intent.setAction(Intent.ACTION_CALL);
                                    intent.setData(Uri.parse("tel:"
                                            + StringUtil.Object2String(getIntent().getStringExtra("mobile"))));
                                    startActivity(intent);
                                }
                            }).setCancelable(false).show();
            }else{
                ToastManager.getInstance(this).showToast("商家暂未录入电话！");
            }
        }catch (Exception e){}
    }
    /**
     * Opens the store detail screen without passing any store data.
     */
    public  void showShopdetail(View view){
        Intent intent = new Intent(this,TakeShoperDetailActivity.class);
        startActivity(intent);
    }
    /**
     * Wires both entries of the store menu popup to one shared listener.
     */
    void mainSubMenuOnclick(View view){
        ((LinearLayout) view.findViewById(R.id.linear_call)).setOnClickListener(mainSubMenuOnclickListener);
        ((LinearLayout) view.findViewById(R.id.linear_shoperdetail)).setOnClickListener(mainSubMenuOnclickListener);
    }
    /**
     * Handles the store menu popup: call the store (the same confirmation as showMenuList, but
     * silent on an empty number) or open the store detail screen.
     */
    View.OnClickListener mainSubMenuOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case  R.id.linear_call:
                    try {
                        if(!getIntent().getStringExtra("mobile").equals("")) {
                          new AlertDialog.Builder(TakeShoperFoodlistActivity.this)
                                .setMessage("Tel:"+getIntent().getStringExtra("mobile")+"\n注:电话呼叫外卖您将无需下单")
                                .setTitle("你将拨打商家电话？")
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_CALL);
                                                intent.setData(Uri.parse("tel:"
                                                        + StringUtil.Object2String(getIntent().getStringExtra("mobile"))));
                                    startActivity(intent);
                                            }
                                        }).setCancelable(false).show();
                        }
                    }catch (Exception e){}
                    break;
                case R.id.linear_shoperdetail:
                    Intent intent = new Intent(TakeShoperFoodlistActivity.this,TakeShoperDetailActivity.class);
                    startActivity(intent);
                    break;

            }

            // The popup is closed after either entry, including when the call dialog was not
            // shown.
            if(popto.isShowing())
                popto.dismiss();

        }
    };
}
