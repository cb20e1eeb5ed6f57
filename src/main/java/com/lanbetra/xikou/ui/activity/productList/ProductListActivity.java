/*
 * Shows a paged, pull-to-refresh list of shops for one city. The list can be narrowed by a shop
 * class chosen in a slide-out menu, and by an area and a sort order picked from tab-driven filter
 * panels. Every filter change, pull and retry goes through getProductList, which sends the current
 * city, area, sort, class and page to a server call. The callback fills the shared mProList and
 * posts a message code to mHandler, which refreshes the adapter and chooses the list, no-data or
 * network-failure view. curPage records the last page merged, so load-more asks for curPage + 1,
 * and horizontal flings page the class fragment while suppressing the list click they end on.
 */
package com.lanbetra.xikou.ui.activity.productList;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.listanimation.AnimationAdapter;
import com.lanbetra.xikou.listanimation.SwingLeftInAnimationAdapter;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.JustTabManager;
import com.lanbetra.xikou.ui.adapter.ProListFilterAreaAdapter;
import com.lanbetra.xikou.ui.adapter.ProListFilterSortAdapter;
import com.lanbetra.xikou.ui.adapter.ProductListAdapter;
import com.lanbetra.xikou.ui.fragment.ShopTypeFragment;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.listener.OnItemClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshBase;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.lanbetra.xikou.ui.views.slideMenu.SlidingActivity;
import com.lanbetra.xikou.ui.views.slideMenu.pack.SlidingMenu;
import com.lanbetra.xikou.utils.LocationPonit;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.LocationUtils;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the class fragment's choice callback and the TabHost tab-change callback, so both the
 * slide menu and the filter tabs report back into this activity.
 */
public class ProductListActivity extends SlidingActivity  implements ShopTypeFragment.onShopTypeChoosedListener,TabHost.OnTabChangeListener{
    /**
     * Server path passed to DE.serverCall for every list request; it is static and public, so all
     * instances share it.
     */
    public static String interfaceUrl = "index/shoplist_vol1"; //商品列表URL路径
    private PullToRefreshListView mPullListView;
    private ListView listView;
    /**
     * Rows shown by the list, one map per shop; the same instance is handed to the adapter, so
     * changes made here appear after notifyDataSetChanged.
     */
    public List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
    private ProductListAdapter adapter;
    /**
     * Current request filters. An empty paramArea means no area is applied, because the "全区域"
     * entry maps to "". paramSort starts as "near" until a sort item is chosen.
     */
    private String paramCity = "";
    private String paramArea = "";
    private String paramSort = "near";
    private String curClassId = "";
    private String paramShopName = "";
    /**
     * Last page merged into mProList. It is set to 1 on any full reload and to the requested page
     * only when a load-more succeeds.
     */
    private int curPage = 1;
    /**
     * Rows per page, sent to the server as "pageSize".
     */
    private int pageSize = 30;
    private String curClassName = "";
    private LinearLayout linear_showFail;
    private LocationUtils locationUtils;
    private SlidingMenu sm;
    // Tab相关属性
    private JustTabManager tabManager;
    private Bundle bundle;
    private TabHost tabHost;
    // Filter相关属性
    private LinearLayout filterLayout;
    private Button typeBtn, areaBtn, sortBtn;
    private ListView filterSortListView;// Sort列表
    private List<HashMap<String, String>> filterSortList;
    private ProListFilterSortAdapter filterSortAdapter;
    private ListView filterAreaListView;// Area列表
    private List<HashMap<String, String>> filterAreaList;
    private ProListFilterAreaAdapter filterAreaAdapter;
    /**
     * Labels marked as chosen in the two filter lists; showCustomDialog pushes them into each
     * adapter's choosedItem whenever that panel opens.
     */
    private String curFilterArea="全长沙";// 当前选中的Area
    private String curFilterSort="离我最近";// 当前选中的Sort

    /**
     * Fling thresholds from MotionEvent coordinates: the distance and the allowed vertical drift
     * are in pixels, and the velocity is in pixels per second. onFling traces an example.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 50;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    /**
     * Class menu fragment placed behind the main content; flings call its next and pro methods.
     */
    private ShopTypeFragment backFragment;

    /**
     * ***************************************************************************************************
     * 如果子视图之中有Listview、GridView及其它(任何AbsListView控件)并且设置了adapter ，则重写setAdapter！
     *
     * @param currentListView
     * @param mAdapter
     */
    private void setLeftAdapter(ListView currentListView,
                                BaseAdapter mAdapter) {
        // 装饰者模式，对BaseAdapter加了一层包装
        AnimationAdapter animAdapter = new SwingLeftInAnimationAdapter(mAdapter);
        // 这里传入列表对象
        animAdapter.setAbsListView(currentListView);
        // 绑定adapter到listview
        currentListView.setAdapter(animAdapter);
    }

    /**
     * Builds the screen in order: window and both layouts, intent extras, class fragment, list and
     * listeners, filter lists and tabs, then the first request. initFilterView has to run after
     * filterAreaList is read from the extras, because it hands that list to the area adapter.
     * initTabHost reads the paramArea and curClassName set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
        setContentView(R.layout.activity_product_list);
        setBehindContentView(R.layout.slidemenu_back_content);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent intent=getIntent();
        // The city comes from a static field on MainActivity, not from the intent.
        paramCity = MainActivity.initCity;
        if(intent != null){

            curClassId = intent.getStringExtra("classId");
            curClassName = intent.getStringExtra("className");
            Log.d("ProductListActivity","FLAG city="+paramCity+";curClassId:"+curClassId+";cueClassName:"+curClassName );
            // areaName pre-selects the area filter, and initTabHost labels the area tab with it.
            paramArea = intent.getStringExtra("areaName");
            Bundle extras = intent.getBundleExtra("bundle");
            try{
                // The area rows arrive as the first element of the bundle's "list" parcelable
                // list. If the bundle, the list or the cast fails, the exception is swallowed and
                // filterAreaList stays null.
                filterAreaList = (List<HashMap<String, String>>) extras
                        .getParcelableArrayList("list").get(0);
            }catch(Exception e){

            }
        }
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The fragment receives the class id and the same id with a "-" prefix;
        // onOrgChoosedResponse maps "-"-prefixed ids back to their parent.
        backFragment= new ShopTypeFragment(curClassId, "-"+curClassId);
        transaction.replace(R.id.content, backFragment);
        transaction.commit();
        sm = getSlidingMenu();
        sm.setShadowWidth(0);
        sm.setShadowDrawable(R.drawable.slidemenu_shadow);
        sm.setBehindOffset(130);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(0);

        linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
        mPullListView = (PullToRefreshListView)this.findViewById(R.id.pulllist);
        //初始化上拉加载更多
        mPullListView.setPullLoadEnabled(true);
        // Hides the list and shows the loading view until a response picks a state through
        // cotrolFailWidgetMiss.
        showLoading();
        listView = mPullListView.getRefreshableView();
        // 添加适配器
        adapter = new ProductListAdapter(this, listView);
        adapter.setList(mProList);
        listView.setAdapter(adapter);
        // Rebinds the list to an animated wrapper around the same ProductListAdapter, so the
        // wrapper is what the list ends up using.
        setLeftAdapter(listView, adapter);
        //列表项点击
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // isFling is true when the touch behind this click ended in a mostly horizontal
                // fling (see dispatchTouchEvent and onFling). A swipe meant for the class menu
                // therefore does not open a shop.
                if (!isFling) {
                    // Opens the shop detail page with the tapped row's company_id converted to a
                    // string.
                    Map<String, Object> tempMap = mProList.get(position);
                    // 进入企业详情页
                    Intent intent = new Intent(ProductListActivity.this, ShopDetailActivity.class);
                    intent.putExtra("company_id", StringUtil.Object2String(tempMap.get("company_id")));
                    startActivity(intent);
                }
            }
        });

        //下拉刷新或上拉加载更多
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down empties the list before requesting, so stale rows disappear at once.
                // The reload always asks for page 1, and the callback resets curPage to 1.
                mProList.clear();
                adapter.notifyDataSetChanged();
                getProductList(paramCity, paramArea, paramSort,curClassId, paramShopName, 1, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // curPage advances only when a load-more succeeds, so a failed load-more asks for
                // the same page again.
                getProductList(paramCity, paramArea, paramSort,curClassId, paramShopName, curPage + 1, true);
            }
        });
        // Tapping the transparent area around the filter panel selects the "type" tab, and
        // onTabChanged hides the panel in response.
        findViewById(R.id.prolist_filter_transport_layout)
                .setOnClickListener(clickListener);
        initFilterView();
        initTabHost();



        // When offline, no request is sent: the network-failure state and a toast are shown, and
        // message 5 closes the progress.
        if (NetworkUtil.isOnline(ProductListActivity.this)) {
            getProductList(paramCity, paramArea, paramSort, curClassId, paramShopName, curPage, false);
        } else {
            cotrolFailWidgetMiss(false, false);
            ToastManager.getInstance(ProductListActivity.this).showToast(
                    "获取数据失败，请检查你的网络", 1);
            mHandler.sendEmptyMessage(5);
        }

        ((ImageView) findViewById(R.id.iv_reloadData))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry shows progress through message 6, then reloads page 1 with the
                        // current filters.
                        mHandler.sendEmptyMessage(6);
                        getProductList(paramCity, paramArea, paramSort, curClassId, paramShopName, 1, false);
                    }
                });
        // Feeds MyGestureDetector; dispatchTouchEvent passes every screen touch through this
        // detector.
        gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
    }




    // 定位功能·必要方法
    public void getCurrentLocation(){
        // Starts location updates. A new point is stored in DE with latitude as GPS X and
        // longitude as GPS Y, and a city name is posted to mHandler as message 2000, which only
        // logs it. getProductList reads its coordinates from LocationService instead.
        locationUtils = new LocationUtils(
                ProductListActivity.this,
                1,
                new LocationUtils.Loclistener() {
                    @Override
                    public void onStatusUpdate(int code) {
                    }
                    @Override
                    public void onLocationPonitUpdate(LocationPonit locPonit) {
                        DE.setUserGpsX(locPonit.latitude);
                        DE.setUserGpsY(locPonit.longitude);
                    }
                    @Override
                    public void onLocationCityUpdate(String cityCode,
                                                     String cityName) {
                        Message msg = Message.obtain();
                        msg.what = 2000;
                        msg.obj = cityName;
                        mHandler.sendMessage(msg);
                    }
                });
    }

    // 获取Product
    private synchronized void getProductList(String locCity,String locArea, String sort,String classId,
                                             String conName,
                                             final int page, final boolean loadmore) {
        // Message 0 has no case in mHandler, so it falls to the default branch and does nothing.
        mHandler.sendEmptyMessage(0);
        Map<String, Object> params = new HashMap<>();
        params.put("location_c", locCity);
        params.put("location_a", locArea);
        params.put("cls_id", classId);
        params.put("company_name", conName);
        params.put("page", page);
        params.put("pageSize", pageSize);
        // loadmore is sent to the server and is also captured as final, so the callback knows
        // whether to append or replace.
        params.put("loadmore", loadmore);
        params.put("sort",sort);
        // If reading the LocationService coordinates throws, empty strings are sent for lat and
        // lng.
        try {
            params.put("lat", LocationService.latitude);
            params.put("lng", LocationService.longitude);
        } catch (Exception e) {
            params.put("lat", "");
            params.put("lng", "");
        }
        Log.i("shopdetail", params.toString());
        try {
            DE.serverCall(interfaceUrl, params, new ServerCallback() {
                @Override
                public boolean serverCallback(String uri, Object obj, boolean flag, int number, String desp, Map<String, Object> params) {
                    // Every response clears isFling, whatever its outcome.
                    isFling = false;
                    Log.d("product","商家列表请求参数="+params);
                    if (flag) { 	// 请求成功
                        try {
                            Log.i("shoperOrderActivity", "商家列表返回数据=" + obj);
                            // Example: with curPage 2, a pull-up requests page 3; on success its
                            // rows are appended and curPage becomes 3. A page-1 reload removes all
                            // rows, sets curPage to 1 and adds the new ones.
                            if (loadmore) {
                                mProList.addAll((List<Map<String, Object>>) obj);
                                curPage = page;
                            } else {
                                mProList.removeAll(mProList);
                                curPage = 1;
                                mProList.addAll((List<Map<String, Object>>) obj);
                            }
                            mHandler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            // The cast of obj to a list can throw inside the try. A failed first
                            // page posts 1001 with a parse-failure text; a failed later page posts
                            // 1004, which refreshes the views without a toast.
                            if (page == 1) {
                                Log.i("plist", "er02");
                                Message msg = Message.obtain(mHandler,
                                        1001,
                                        "数据获取/解析失败...");
                                mHandler.sendMessage(msg);
                                e.printStackTrace();
                            } else {
                                mHandler.sendEmptyMessage(1004);
                            }
                        }
                    } else { 		// 请求失败
                        // A server-reported failure posts 1002 with the server's description as
                        // the toast text, and mProList keeps its current rows.
                        Log.i("plist", "er01");
                        Message msg = Message.obtain(mHandler,
                                1002, desp);
                        mHandler.sendMessage(msg);
                    }
                    return false;
                }
            });
        } catch (Exception error) {
            // If the call itself throws, the no-data state is set directly here rather than
            // through mHandler.
            Log.i("plist", "er03");
            cotrolFailWidgetMiss(true, false);
            error.printStackTrace();
        }
    }




    private void initFilterView() {
        filterLayout = (LinearLayout)findViewById(R.id.prolist_filter_layout);
        // sort相关initiate.
        filterSortListView=(ListView)findViewById(R.id.prolist_sort_filter_listview);
        filterSortAdapter = new ProListFilterSortAdapter(this);
        // Sort rows come from Constant; area rows are whatever onCreate read from the intent,
        // which may be null.
        filterSortList = Constant.getSortList();
        Log.i("","--->filterSortList"+filterSortList.toString());
        filterSortAdapter.setList(filterSortList);
        filterSortListView.setAdapter(filterSortAdapter);
        filterSortListView.setOnItemClickListener(onSortItemClikc);
        // Area相关initiate.
        filterAreaListView=(ListView)findViewById(R.id.prolist_area_filter_listview);
        filterAreaAdapter = new ProListFilterAreaAdapter(this);

        filterAreaAdapter.setList(filterAreaList);
        filterAreaListView.setAdapter(filterAreaAdapter);
        filterAreaListView.setOnItemClickListener(onAreaItemClikc);

}



    /**
     * 返回区域列表
     */
    private void getSortAreaList(){

        // Fetches the area list for paramCity. On success it replaces filterAreaList and, once the
        // area adapter exists, inserts a "全区域" row at index 0. Message 2 only notifies the
        // adapter; the new list reaches the adapter when showCustomDialog("area") calls setList.
        Map<String, Object> mapprams=new HashMap<>();
        mapprams.put("location_c",paramCity);
        try {
            DE.serverCall("index/arealist", mapprams, new ServerCallback() {
                @Override
                public boolean serverCallback(String uri, Object obj, boolean flag,
                                              int number, String desp,
                                              Map<String, Object> params) {
                    Log.i("",  "request_params:" + params);
                    if (flag) {
                        Log.d("","data:"+obj);
                       filterAreaList=(List<HashMap<String, String>>) obj;
                        if (filterAreaAdapter != null) {
                            HashMap<String, String> temp = new HashMap<>();
                            temp.put("area_name", "全区域");
                            filterAreaList.add(0,temp);

                        }


                        mHandler.sendEmptyMessage(2);
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs each time the area or sort tab opens. It re-sends the current choice and list to the
     * adapter, so a list replaced by getSortAreaList, or a changed choice, is shown.
     */
    private void showCustomDialog(String tabId) {
        if ("area".equals(tabId)) {
            filterAreaAdapter.choosedItem=curFilterArea;
            filterAreaAdapter.setList(filterAreaList);
            filterAreaAdapter.notifyDataSetChanged();
        } else if ("sort".equals(tabId)) {
            filterSortAdapter.choosedItem=curFilterSort;
            filterSortAdapter.setList(filterSortList);
            filterSortAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Sets the class tab's label and right-hand arrow. The drawable is looked up by resource name
     * at run time, and its bounds are set to its minimum size because setCompoundDrawables draws a
     * drawable only within bounds already set.
     */
    private void updataProTypeIcon(String classId,String className){
        int id;
        id=this.getResources().getIdentifier("prolist_area_btn_selector", "drawable",
                getPackageName());
        Drawable img = getResources().getDrawable(id);
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        typeBtn.setCompoundDrawables(null, null, img, null);
        typeBtn.setText(className);

    }

    // 初始化Tab.
    @SuppressLint("ResourceAsColor")
    private void initTabHost() {
        // The three tabs "type", "area" and "sort" inflate the same indicator layout, so all three
        // buttons carry the id prolist_protype_btn. Only typeBtn gets clickListener, which matches
        // on that id.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // 监听TabChanged.
        tabHost.setOnTabChangedListener(this);
        tabManager = new JustTabManager(this, tabHost,
                R.id.prolist_filter_layout);
        tabHost.setup();

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // type List
        View typeView = layoutInflater.inflate(R.layout.layout_tab_prolist,
                null);
        typeBtn = (Button)typeView.findViewById(R.id.prolist_protype_btn);
        updataProTypeIcon(curClassId,curClassName);
        typeBtn.setOnClickListener(clickListener);
        typeBtn.setTextColor(getResources()
                .getColor(R.color.product_list_head_text));
        // area
        View areaView = layoutInflater.inflate(R.layout.layout_tab_prolist,
                null);
        areaBtn = (Button)areaView.findViewById(R.id.prolist_protype_btn);
        Drawable img = getResources().getDrawable(R.drawable.prolist_area_btn_selector);
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        areaBtn.setCompoundDrawables(null, null, img, null);
        // An empty paramArea means no area was chosen, and the tab is labelled "全区域".
        if(paramArea.equals("")){
            areaBtn.setText("全区域");
        }else{
            areaBtn.setText(paramArea);
        }

        areaBtn.setTextColor(getResources()
                .getColor(R.color.product_list_head_text));
        // sort
        View sortView = layoutInflater.inflate(R.layout.layout_tab_prolist,
                null);
        sortBtn = (Button)sortView.findViewById(R.id.prolist_protype_btn);

        img = getResources().getDrawable(R.drawable.prolist_sort_btn_selector);
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        sortBtn.setCompoundDrawables(null, null, img, null);
        sortBtn.setText("默认排序");

        sortBtn.setTextColor(getResources()
                .getColor(R.color.product_list_head_text));

        tabManager.addTab(tabHost.newTabSpec("type").setIndicator(typeView),
                bundle);
        tabManager.addTab(tabHost.newTabSpec("area").setIndicator(areaView),
                bundle);
        tabManager.addTab(tabHost.newTabSpec("sort").setIndicator(sortView),
                bundle);
    }

    /**
     * The "type" tab is the closed state and hides the filter panel. "area" and "sort" open the
     * panel, refill the matching list through showCustomDialog, show only that list and highlight
     * its button. TabHost does not report selecting the tab that is already current, so every
     * filter choice switches back to "type"; the next tap on area or sort then fires again.
     */
    @Override
    public void onTabChanged(String tabId) {
        Log.d("","----"+tabId);
        if (tabId.equals("type")) {
            filterLayout.setVisibility(View.GONE);
            typeBtn.setTextColor(getResources().getColor(
                    R.color.product_list_head_text_select));
            areaBtn.setTextColor(getResources().getColor(
                    R.color.product_list_head_text));
            sortBtn.setTextColor(getResources().getColor(
                    R.color.product_list_head_text));
        } else {
            filterLayout.setVisibility(View.VISIBLE);
            if (tabId.equals("area")) {
                showCustomDialog(tabId);
                filterSortListView.setVisibility(View.GONE);
                filterAreaListView.setVisibility(View.VISIBLE);

                typeBtn.setTextColor(getResources().getColor(
                        R.color.product_list_head_text));
                areaBtn.setTextColor(getResources().getColor(
                        R.color.product_list_head_text_select));
                sortBtn.setTextColor(getResources().getColor(
                        R.color.product_list_head_text));
            } else if (tabId.equals("sort")) {
                showCustomDialog(tabId);
                filterSortListView.setVisibility(View.VISIBLE);
                filterAreaListView.setVisibility(View.GONE);

                typeBtn.setTextColor(getResources().getColor(
                        R.color.product_list_head_text));
                areaBtn.setTextColor(getResources().getColor(
                        R.color.product_list_head_text));
                sortBtn.setTextColor(getResources().getColor(
                        R.color.product_list_head_text_select));
            }
        }
    }


    // 处理消息
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Success. setList rebinds mProList and the list is shown, or the no-data state if
                // it is empty. Only a page-1 result scrolls to the top, so load-more keeps the
                // reader's position.
                case 1:
                    closeProgress();

                    adapter.notifyDataSetChanged();
                    adapter.setList(mProList);
                    adapter.notifyDataSetChanged();
                    if (mProList.size() > 0) {
                        if (curPage == 1) listView.setSelection(0);
                        cotrolFailWidgetMiss(true, true);
                    } else {
                        cotrolFailWidgetMiss(true, false);
                    }
                    // Passes this screen's pull list to BaseActivity's onPullRefreshComplete
                    // through a new BaseActivity instance.
                    new BaseActivity()
                            .onPullRefreshComplete(mPullListView);

                    break;
                case 2:
                    closeProgress();
                    filterAreaAdapter.notifyDataSetChanged();
                    break;
                // Failure codes from getProductList. The toast shows msg.obj, or a fallback text
                // when it is null. Rows already loaded stay visible; with none loaded, the no-data
                // state appears.
                case 1001:
                case 1002:
                    adapter.notifyDataSetChanged();
                    ToastManager.getInstance(ProductListActivity.this).showToast(
                            msg.obj == null ? "暂时获取到没有相关数据" : msg.obj.toString());
                    closeProgress();
                    if (mProList.size() > 0) {
                        if (curPage == 1) listView.setSelection(0);
                        cotrolFailWidgetMiss(true, true);
                    } else {
                        cotrolFailWidgetMiss(true, false);
                    }
                    new BaseActivity()
                            .onPullRefreshComplete(mPullListView);
                    break;
                // A later page failed to parse: rows already shown stay, and no toast appears.
                case 1004:
                    adapter.notifyDataSetChanged();
                    closeProgress();
                    if (mProList.size() > 0) {
                        if (curPage == 1) listView.setSelection(0);
                        cotrolFailWidgetMiss(true, true);
                    } else {
                        cotrolFailWidgetMiss(true, false);
                    }
                    new BaseActivity()
                            .onPullRefreshComplete(mPullListView);
                    break;
                // City name posted by the location callback in getCurrentLocation; it is only
                // logged.
                case 2000:
                    String city = msg.obj.toString();
                    Log.i("", "当前位置:" + city);
                    break;
                case 5:// 不加载信息,并退出加载
                    closeProgress();
                    break;
                case 6:
                    showProgress();
                    break;
                default:
                    break;
            }
        }
    };
    // Sort列表的ItemClik
    private OnItemClickAvoidForceListener onSortItemClikc = new OnItemClickAvoidForceListener() {

        // Position 0 gets a fixed label, and other rows use their region_name. paramSort is the
        // row's id, or "" when that id equals the default label text. The reload restarts at page
        // 1 and sends an empty shop name rather than paramShopName.
        @Override
        public void onItemClickAvoidForce(AdapterView<?> parent, View view,
                                          int position, long id) {
            if(position==0){
                curFilterSort="默认排序(距离)";
            }else{
                curFilterSort=filterSortList.get(position).get("region_name");
            }
            filterSortAdapter.choosedItem=curFilterSort;
            // Filter.隐藏Filter列表，并且当前选定TabId为type,重置Tab图标颜色.
            filterLayout.setVisibility(View.GONE);
            tabHost.setCurrentTabByTag("type");
            sortBtn.setText(curFilterSort);

            // 排序参数设置
            paramSort="默认排序(距离)".equals(filterSortList.get(position).get("id")) ?"" : filterSortList.get(position).get("id");
            adapter.setType(filterSortList.get(position).get("region_name"));
            Log.d("product","paramSort:"+paramSort);
            //重新数据请求
            getProductList(paramCity, paramArea, paramSort,curClassId, "", 1, false);
        }
    };

    // Area列表的ItemClik
    private OnItemClickAvoidForceListener onAreaItemClikc = new OnItemClickAvoidForceListener() {

        // Example: choosing "全区域" labels the tab with that text but sets paramArea to "", so no
        // area is sent; any other name is sent as is. The reload starts at page 1 with an empty
        // shop name.
        @Override
        public void onItemClickAvoidForce(AdapterView<?> parent, View view,
                                          int position, long id) {
            curFilterArea=filterAreaList.get(position).get("area_name");
            filterAreaAdapter.choosedItem=curFilterArea;
            // Filter.隐藏Filter列表，并且当前选定TabId为type,重置Tab图标颜色.
            filterLayout.setVisibility(View.GONE);
            tabHost.setCurrentTabByTag("type");
            areaBtn.setText(curFilterArea);

            paramArea="全区域".equals(curFilterArea) ? "" :curFilterArea;
            Log.i("","paramArea:"+paramArea);
            getProductList(paramCity, paramArea, paramSort,curClassId, "",  1,false);


        }
    };

    // 点击监听器
    private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

        @Override
        public void onClickAvoidForce(View v) {
            // The class button closes the panel, selects "type" and toggles the sliding class
            // menu. The transparent layout only selects "type", and onTabChanged hides the panel
            // in response.
            if(v.getId()==R.id.prolist_protype_btn){
                filterLayout.setVisibility(View.GONE);
                tabHost.setCurrentTabByTag("type");
                sm.toggle();
            }else if(v.getId()==R.id.prolist_filter_transport_layout){
                tabHost.setCurrentTabByTag("type");
            }else  if (v.getId() == R.id.prolist_protype_btn) {
                if(filterLayout.isShown())
                    filterLayout.setVisibility(View.GONE);
            }

        }
    };

    // 显示Loading状态部件
    public void showLoading() {
        // Shows only the loading view: the list, reload icon and hint text are hidden.
        mPullListView.setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.linear_loading))
                .setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_reloadData))
                .setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_showhintinfo))
                .setVisibility(View.GONE);
    }

    // Controler 状态部件消失
    public void cotrolFailWidgetMiss(boolean isconnet, boolean flag) {
        ((LinearLayout) findViewById(R.id.linear_loading))
                .setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.iv_reloadData))
                .setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_showhintinfo))
                .setVisibility(View.VISIBLE);
        // Every call hides the loading view and shows the reload icon and hint. (true, true) shows
        // the list; (true, false) sets the no-data image and retry hint; isconnet false sets the
        // network-failure image and hint whatever flag is.
        if (isconnet) {
            if (flag) {
                mPullListView.setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.linear_showFail))
                        .setVisibility(View.GONE);
            } else {
                mPullListView.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.iv_reloadData))
                        .setImageResource(R.drawable.png_nodata);
                ((TextView) findViewById(R.id.tv_showhintinfo))
                        .setText("没有搜索到数据,点击重试！");
                ((LinearLayout) findViewById(R.id.linear_showFail))
                        .setVisibility(View.VISIBLE);
            }
        } else {
            mPullListView.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_showhintinfo))
                    .setText("网络连接失败,请设置网络!");
            ((ImageView) findViewById(R.id.iv_reloadData))
                    .setImageResource(R.drawable.png_noconnet);
            ((LinearLayout) findViewById(R.id.linear_showFail))
                    .setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home first close an open filter panel by returning to "type" and consume the
        // key. Only when the panel is already gone does the activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME) {
            if (filterLayout.getVisibility() == View.GONE) {
                return super.onKeyDown(keyCode, event);
            } else {
                filterLayout.setVisibility(View.GONE);
                tabHost.setCurrentTabByTag("type");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows when the screen returns to the foreground.
        adapter.notifyDataSetChanged();// 刷新列表
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationUtils exists only if getCurrentLocation ran.
        if (locationUtils != null) locationUtils.remove();// 关闭定位
    }

    /**
     * Title-bar back button, with the same rule as onKeyDown: it closes an open filter panel
     * first, otherwise it finishes the activity.
     */
    @SuppressLint("NewApi")
    public void leftbuttonclick(View view) {
        if (filterLayout.getVisibility() == View.GONE) {
            finish();
        } else {
            filterLayout.setVisibility(View.GONE);
            tabHost.setCurrentTabByTag("type");
        }
    }

    /**
     * Set by onFling; cleared at the start of each dispatched touch event and by each server
     * response.
     */
    private boolean isFling = false;
    /**
     * Every touch reaching the activity goes through the detector first. isFling is cleared
     * beforehand, so only the current gesture can set it. When the detector reports the event as
     * handled, the event becomes ACTION_CANCEL before the views see it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        isFling = false;
        if (gestureDetector.onTouchEvent(event)) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(event);
    }
    /**
     * Called by the class fragment on a choice. It closes the menu, then reloads page 1 if the
     * chosen classId differs from curClassId. A top-level row (parentId "0") passes its own id to
     * updataProTypeIcon, others pass the parent, and an id starting with "-" loads its parent.
     * Example: with curClassId "12", choosing classId "-12" with parentId "12" counts as
     * different, so curClassId stays "12" and the list reloads.
     */
    @Override
    public void onOrgChoosedResponse(Map<String, String> selectedItem) {
        sm.toggle();
        Log.d("","FLAG -----="+selectedItem);
        // This compares the id values, so choosing the class already shown does not reload.
        if(!TextUtils.equals(curClassId, selectedItem.get("classId"))){
            if(selectedItem.get("parentId").equals("0")){
                updataProTypeIcon(selectedItem.get("classId"),selectedItem.get("className"));
            }else{
                updataProTypeIcon(selectedItem.get("parentId"),selectedItem.get("className"));
            }
            curClassId=selectedItem.get("classId").startsWith("-")?selectedItem.get("parentId"):selectedItem.get("classId");
            Log.d("","FLAG---onOrgChoosedResponse");
            getProductList(paramCity, paramArea, paramSort,curClassId, paramShopName, 1, false);
        }

    }

    /**
     * Uses the same selection rule as onOrgChoosedResponse, but leaves the menu as it is and
     * labels the tab with orgClassName.
     */
    @Override
    public void onOrgChoosedResponseChange(Map<String, String> selectedItem, String orgClassName) {
        Log.d("","FLAG -----="+selectedItem);
        if(!TextUtils.equals(curClassId, selectedItem.get("classId"))){
            if(selectedItem.get("parentId").equals("0")){
                updataProTypeIcon(selectedItem.get("classId"),orgClassName);
            }else{
                updataProTypeIcon(selectedItem.get("parentId"),orgClassName);
            }
            curClassId=selectedItem.get("classId").startsWith("-")?selectedItem.get("parentId"):selectedItem.get("classId");
            Log.d("","FLAG---onOrgChoosedResponse");
            getProductList(paramCity, paramArea, paramSort,curClassId, paramShopName, 1, false);
        }
    }
    /**
     * Turns horizontal flings anywhere on the screen into paging of the class menu fragment.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
        /**
         * Flings that drift more than 50 px vertically are ignored. Example: down at x=400 and up
         * at x=250 at 300 px/s is a 150 px leftward fling, over 120, so next() runs; the mirror
         * rightward fling calls pro(). Any fling within the drift limit sets isFling, even one too
         * short to page. Exceptions, such as from a null start event, are swallowed, and the
         * method always returns false.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.d("test", "right");
                    backFragment.next();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.d("test", "left");
                    backFragment.pro();
                }
                isFling = true;
            } catch (Exception e) {
            }
            return false;
        }
    }

}
