/*
 * An Android screen that lists group-buy deals fetched page by page from the "index/tuanlist"
 * server call. It has a sliding side menu of categories and a three-tab header (type, area, sort)
 * whose area and sort tabs open filter lists. onCreate wires the views, starts location updates,
 * loads the area list, and then either shows the shared Constant.GroupList or requests the first
 * page. Each product query goes through getProductList, whose callback fills mGroupList and posts
 * a code to mHandler, which refreshes the adapter, the empty/failure panel and the load-more
 * state. Filter and category choices update the shared query fields and reload page 1.
 */
package com.lanbetra.xikou.ui.activity.groupbuy;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.GroupListAdapter;
import com.lanbetra.xikou.ui.adapter.JustTabManager;
import com.lanbetra.xikou.ui.adapter.ProListFilterAreaAdapter;
import com.lanbetra.xikou.ui.adapter.ProListFilterSortAdapter;
import com.lanbetra.xikou.ui.fragment.ShopTypeFragment;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.listener.OnItemClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshBase;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.lanbetra.xikou.ui.views.slideMenu.SlidingActivity;
import com.lanbetra.xikou.ui.views.slideMenu.pack.SlidingMenu;
import com.lanbetra.xikou.utils.LocationPonit;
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
 * 团购列表界面
 *
 */
public class GroupListActivity extends SlidingActivity implements
        ShopTypeFragment.onShopTypeChoosedListener, TabHost.OnTabChangeListener {

    /**
     * 顶部tab
     **/
    private TabHost tabHost;
    // tabhost的管理类
    private JustTabManager tabManager;
    private Button typeBtn;// 左侧菜单按钮
    private Button areaBtn;// 商区按钮
    private Button sortBtn;// 排序按钮
    private LinearLayout filterLayout;// 商区，排序显示的主布局

    /**
     * Never assigned in this class, so each tab is added with a null argument bundle.
     */
    private Bundle bundle;

    // 过滤排序的数据
    private List<HashMap<String, String>> filterSortList;
    /**
     * Sort choices come from Constant.getGroupSortList(); the adapter's choosedItem marks the
     * entry matching curFilterSort.
     */
    private ListView filterSortListView;
    private ProListFilterSortAdapter filterSortAdapter;


    // 过滤商区的数据
    private List<HashMap<String, String>> filterAreaList;

    // 过滤商区的ListView
    private ListView filterAreaListView;
    /**
     * Bound at init to filterAreaList while that field is still unset; the server result replaces
     * the field later, and showCustomDialog hands the new list to this adapter when the area tab
     * opens.
     */
    private ProListFilterAreaAdapter filterAreaAdapter;


    // 传入的商铺id号
    private String store_id = "";

    // 产品列表
    private PullToRefreshListView mPullListView;
    /**
     * The inner ListView owned by mPullListView; the adapter and row clicks are attached to it,
     * not to the wrapper.
     */
    private ListView listView;
    private GroupListAdapter adapter;
    /**
     * Category picker placed into R.id.content; it reports choices back through
     * onOrgChoosedResponse.
     */
    private ShopTypeFragment backFragment;


    /**
     * Toggled by the type button and after a category is chosen, so the menu closes once a choice
     * is made.
     */
    private SlidingMenu slidingMenu;
    private ImageButton btnBack;

    /**
     * The rows shown by the adapter, written only by the getProductList callback. onCreate may
     * point this field at Constant.GroupList, or point Constant.GroupList at it, so the two names
     * can share one list.
     */
    private List<Map<String, Object>> mGroupList = new ArrayList<Map<String, Object>>(); // 产品列表


    // 以下定义查询参数
    private String paramCity = null; // 城市
    /**
     * An empty string sends no area filter; the "全区域" entry is mapped to "" before a query.
     */
    private String paramArea = "";// 商区
    /**
     * An empty string means the default order; the sort click maps the "默认排序" id to "".
     */
    private String paramSort = "";// 排序
    /**
     * "0" is the starting class and is also used to build the "-0" argument of the side fragment.
     */
    private String curClassId = "0";
    private String paramShopName = "";
    /**
     * One-based page number sent as "page"; load-more raises it, a fresh successful load resets it
     * to 1, and a failed load-more lowers it again.
     */
    private int curPage = 1;
    /**
     * Sent as "pagesize" and compared with the row count to decide whether more pages can be
     * pulled.
     */
    private int pageSize = 30;

    /**
     * Taken from the "className" extra and shown on the type button by initTabHost.
     */
    private String curClassName = "";

    // 上次选择的商区
    private String curFilterArea = "全长沙";
    // 上次选择的排序
    private String curFilterSort = "离我最近";

    // 定位
    private LocationUtils locationUtils;

    /**
     * Looked up here, but cotrolFailWidgetMiss finds the same view again by id each time.
     */
    private LinearLayout linear_showFail;

    /**
     * Created while the activity is being built, so its messages run on the main thread; server
     * and location callbacks post here instead of touching views. Codes: 0 show progress, 1 page
     * loaded, 2 area list loaded, 5 close progress, 1001 parse failure, 1002 server failure, 2000
     * address update.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showProgress();
                    break;
                case 1:
                    // 加载成功
                    adapter.notifyDataSetChanged();
                    // Rebinds the adapter to mGroupList, which may have been replaced by the
                    // cached list in onCreate, before redrawing.
                    adapter.setList(mGroupList);
                    adapter.notifyDataSetChanged();
                    //改变bar
                    if (mGroupList.size() > 0) {
                        cotrolFailWidgetMiss(true, true);
                    } else {
                        cotrolFailWidgetMiss(true, false);
                    }
                    // 设置是否允许上拉加载,一页显示30条
                    new BaseActivity().setCurIfPullLoadEnabled(mPullListView,
                            curPage, mGroupList.size(), pageSize);

                    closeProgress();
                    break;
                case 2:
                    closeProgress();
                    // The area list has arrived. The adapter only receives the new list object in
                    // showCustomDialog, when the area tab is opened.
                    filterAreaAdapter.notifyDataSetChanged();
                    break;
                case 5:
                    closeProgress();
                    break;
                // Both failure codes share one path; msg.obj carries the server text or the parse
                // message, and a fixed text is used when it is null.
                case 1001:
                case 1002:
                    adapter.notifyDataSetChanged();
                    ToastManager.getInstance(GroupListActivity.this).showToast(
                            msg.obj == null ? "暂时获取到没有相关数据！" : msg.obj.toString());
                    closeProgress();
                    // On a failed load-more the rows already loaded stay visible; only an empty
                    // list switches to the no-data panel.
                    if (mGroupList.size() > 0) {
                        cotrolFailWidgetMiss(true, true);
                    } else {
                        cotrolFailWidgetMiss(true, false);
                    }
                    // 设置是否允许上拉加载,一页显示30条
                    new BaseActivity().setCurIfPullLoadEnabled(mPullListView,
                            curPage, mGroupList.size(), pageSize);
                    break;
                case 2000:
                    // 定位成功
                    if (!StringUtil.isBlank(msg.obj)) {
                        Log.i("", "当前位置:" + msg.obj.toString());
                    }
                    break;
            }
        }
    };

    /**
     * Area row click: records the chosen name as both the highlighted item and the button label,
     * closes the panel, returns to the type tab, and reloads page 1 as a fresh load.
     */
    private OnItemClickAvoidForceListener onAreaItemClikc = new OnItemClickAvoidForceListener() {

        @Override
        public void onItemClickAvoidForce(AdapterView<?> arg0, View arg1,
                                          int index, long arg3) {
            curFilterArea = filterAreaList.get(index)
                    .get("area_name");

            filterAreaAdapter.choosedItem = curFilterArea;
            filterLayout.setVisibility(View.GONE);
            tabHost.setCurrentTabByTag("type");
            areaBtn.setText(curFilterArea);

            // Example: tapping index 0 ("全区域", inserted by getSortAreaList) sends an empty area,
            // while tapping any other row sends its area_name unchanged.
            paramArea = "全区域".equals(curFilterArea) ? "" : curFilterArea;
            Log.i("", "paramArea:" + paramArea);
            getProductList(paramCity, paramArea, paramSort, curClassId, "", 1, false);
        }
    };


    /**
     * Sort row click: the label shown comes from "region_name", while the value sent to the server
     * comes from "id".
     */
    private OnItemClickAvoidForceListener onSortItemClikc = new OnItemClickAvoidForceListener() {
        @Override
        public void onItemClickAvoidForce(AdapterView<?> parent, View view,
                                          int index, long id) {
            curFilterSort = filterSortList.get(index).get("region_name");

            filterSortAdapter.choosedItem = curFilterSort;
            filterLayout.setVisibility(View.GONE);

            // Switching to the type tab also runs onTabChanged, which hides the panel and resets
            // the header colours.
            tabHost.setCurrentTabByTag("type");

            sortBtn.setText(curFilterSort);

            // Example: an entry whose id is "默认排序" sends sort "", and any other id is sent as is.
            paramSort = "默认排序".equals(filterSortList.get(index).get("id")) ? ""
                    : filterSortList.get(index).get("id");

            Log.i("", "paramSort:" + paramSort);
            getProductList(paramCity, paramArea, paramSort, curClassId, "", 1, false);
        }
    };

    // 监听左上角,优惠类别，地区等
    private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

        @Override
        public void onClickAvoidForce(View view) {
            // The type button closes any open filter panel and returns to the type tab before
            // toggling the side menu, so only one overlay is open at a time.
            if (view.getId() == R.id.prolist_protype_btn) {
                filterLayout.setVisibility(View.GONE);
                tabHost.setCurrentTabByTag("type");
                slidingMenu.toggle();

            } else if (view.getId() == R.id.grouplist_filter_transport_layout) {
                // 切回类别标签
                tabHost.setCurrentTabByTag("type");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group_list);

        ((TextView) findViewById(R.id.common_title_tx)).setText("团购列表");
        // Supplies the sliding menu's layout.
        setBehindContentView(R.layout.slidemenu_back_content);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Log.i("", "Constant.GroupList" + Constant.GroupList.size());
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which is why the store check
            // later accepts both null and "".
            store_id = intent.getStringExtra("store_id");
            curClassName = getIntent().getStringExtra("className");
        }

        // Uses the city already held in MainActivity.initCity; the same value also scopes the area
        // list request.
        paramCity = MainActivity.initCity;// 当前定位的城市

        // 左上角返回按钮
        btnBack = (ImageButton) findViewById(R.id.btn_grouplist_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 过滤菜单未显示时关闭界面，否则收起过滤菜单
                if (filterLayout.getVisibility() == View.GONE) {
                    finish();
                } else {
                    filterLayout.setVisibility(View.GONE);
                    tabHost.setCurrentTabByTag("type");
                }
            }
        });

        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager()
                .beginTransaction();

        // Built with class "0" and "-0", so the menu opens on the starting category.
        backFragment = new ShopTypeFragment(curClassId, "-" + curClassId);
        fragmentTransaction.replace(R.id.content, backFragment);
        fragmentTransaction.commit();

        slidingMenu = getSlidingMenu();
        slidingMenu.setShadowWidth(0);
        slidingMenu.setShadowDrawable(R.drawable.slidemenu_shadow);
        slidingMenu.setBehindOffset(110);

        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchModeAbove(0);

        // 初始化listview
        adapter = new GroupListAdapter(this);
        adapter.setList(mGroupList);

        linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);

        mPullListView = (PullToRefreshListView) findViewById(R.id.pulllist);
        // Pull-up starts disabled while scroll loading stays on; after each result the handler
        // re-decides through setCurIfPullLoadEnabled.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Position indexes mGroupList directly; group_id is converted to text before it is
                // passed to the detail screen.
                Map<String, Object> map = mGroupList.get(position);
                Intent intent = new Intent(GroupListActivity.this,
                        GroupBuyDetailActivity.class);
                intent.putExtra("group_id", StringUtil.Object2String(map
                        .get("group_id")));
                startActivity(intent);
            }
        });
        mPullListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Clears and redraws first so stale rows disappear, then requests page 1;
                        // curPage returns to 1 when that load succeeds.
                        mGroupList.clear();
                        adapter.notifyDataSetChanged();
                        getProductList(paramCity, paramArea, paramSort, curClassId,
                                paramShopName, 1, false);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // curPage is advanced before the request is sent. A successful fresh load
                        // sets it back to 1, and a failed load-more steps it back in the callback.
                        getProductList(paramCity, paramArea, paramSort, curClassId,
                                paramShopName, ++curPage, true);
                    }
                });

        // 获取当前位置坐标
        getCurrentLocation();
        // 监听事件绑定
        findViewById(R.id.common_back_btn).setOnClickListener(clickListener);
        findViewById(R.id.grouplist_filter_transport_layout).setOnClickListener(
                clickListener);
        // 初始化过滤列表数据
        initFilterView();
        // 初始化标签
        initTabHost();

        // 初始化查询数据
        if (NetworkUtil.isOnline(GroupListActivity.this)) {
            // With no store id, the shared Constant.GroupList acts as a cache across visits: empty
            // means fetch page 1 and make the cache this screen's list, otherwise reuse it without
            // a request.
            if (store_id == null || "".equals(store_id)) {
                if (Constant.GroupList.size() == 0) {
                    if (Constant.GroupList.size() > 0)
                        Constant.GroupList.clear();
                    if ("".equals(paramArea) || "全区域".equals(paramArea)) {
                        showLoading();
                        getProductList(paramCity, paramArea, paramSort, curClassId,
                                paramShopName, curPage, false);
                        // From here the cache and mGroupList are one object, so rows added by the
                        // pending callback land in the cache as well.
                        Constant.GroupList = mGroupList;
                    }

                } else {
                    // Reusing the cache means later clear/addAll calls in the callback also
                    // rewrite Constant.GroupList.
                    mGroupList = Constant.GroupList;
                    adapter.setList(mGroupList);
                    adapter.notifyDataSetChanged();
                    cotrolFailWidgetMiss(true, true);
                }
            } else {
                // 指定某个商铺ID的所有团购产品
                showLoading();
                // A store-specific list empties the cache, so a later visit with no store id
                // fetches the full list again.
                Constant.GroupList.clear();
                getProductList(paramCity, paramArea, paramSort, curClassId,
                        paramShopName, curPage, false);
            }
        } else {
            // Offline: shows the network-failure panel, a toast, and code 5 to close any progress
            // dialog; no request is sent.
            cotrolFailWidgetMiss(false, false);
            // 连接失败
            ToastManager.getInstance(GroupListActivity.this).showToast(
                    "获取数据失败，请检查你的网络。", 1);
            mHandler.sendEmptyMessage(5);

        }

        findViewById(R.id.iv_reloadData).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The reload image sits in the failure panel; it shows progress through
                        // code 0 and fetches page 1 as a fresh load.
                        mHandler.sendEmptyMessage(0);
                        getProductList(paramCity, paramArea, paramSort, curClassId,
                                paramShopName, 1, false);
                    }
                });
    }

    /**
     * Builds the query from its arguments plus store_id, pageSize and the GPS point stored in DE.
     * The loadmore flag is sent with the request and read back from request_params in the
     * callback, which then decides between appending and replacing. Only the request setup is
     * synchronized; the callback runs later.
     */
    private synchronized void getProductList(String city, String area,
                                             String sort, String classId, String conName, int page,
                                             boolean loadmore) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("store_id", store_id);
        params.put("location_c", city);
        params.put("location_a", area);
        params.put("cls_id", classId);
        params.put("company_name", conName);
        params.put("page", page);
        params.put("pagesize", pageSize);
        params.put("loadmore", loadmore);
        params.put("sort", sort);
        try {
            // If reading the stored coordinates throws, lat and lng are sent as empty strings and
            // the request still goes out.
            params.put("lat", DE.getUserGpsX());
            params.put("lng", DE.getUserGpsY());
        } catch (Exception e) {
            params.put("lat", "");
            params.put("lng", "");
            e.printStackTrace();
        }
        try {
            DE.serverCall("index/tuanlist",
                    params, new ServerCallback() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public boolean serverCallback(String name,
                                                      Object data, boolean success, int rescode,
                                                      String desc, Map<String, Object> request_params) {

                            Log.i("index/tuanlist", "request_params:"
                                    + request_params);
                            Log.i("index/tuanlist", "data:" + data);

                            if (success) {
                                try {
                                    boolean loadMore = request_params
                                            .get("loadmore") == null ? false
                                            : (Boolean) request_params
                                            .get("loadmore");
                                    // Example: loading page 2 appends 30 rows to the first 30,
                                    // giving 60. A fresh load clears the list and resets curPage
                                    // to 1, which also undoes any earlier load-more increments.
                                    if (loadMore) {
                                        mGroupList.addAll((List<Map<String, Object>>) data);
                                    } else {
                                        mGroupList.clear();
                                        curPage = 1;
                                        mGroupList.addAll((List<Map<String, Object>>) data);
                                    }
                                    mHandler.sendEmptyMessage(1);

                                } catch (Exception e) {
                                    // Reached when data cannot be cast to the list type. Only a
                                    // load-more rolls curPage back, so the next pull requests the
                                    // same page again.
                                    if (request_params != null && Boolean.TRUE.equals(
                                            request_params.get("loadmore"))) {
                                        curPage--;
                                    }
                                    Message msg = Message.obtain(
                                            mHandler,
                                            1001,
                                            "数据获取/解析失败...");
                                    mHandler.sendMessage(msg);
                                    e.printStackTrace();
                                }
                            } else {
                                // Server-side failure: the same curPage rollback, with the
                                // server's desc sent as the message text.
                                if (request_params != null && Boolean.TRUE.equals(
                                        request_params.get("loadmore"))) {
                                    curPage--;
                                }
                                Message msg = Message.obtain(mHandler,
                                        1002, desc);
                                mHandler.sendMessage(msg);
                            }
                            return false;
                        }
                    });
        } catch (Exception e) {
            // Runs on the caller's thread when serverCall itself throws, showing the no-data panel
            // without going through mHandler.
            cotrolFailWidgetMiss(true, false);
            e.printStackTrace();
        }
    }

    /**
     * 获取当前位置坐标
     */
    public void getCurrentLocation() {
        // The listener is kept in locationUtils so onDestroy can remove it.
        locationUtils = new LocationUtils(this,
                1,
                new LocationUtils.Loclistener() {

                    @Override
                    public void onStatusUpdate(int status) {
                    }

                    @Override
                    public void onLocationPonitUpdate(LocationPonit ponit) {
                        // Stores the latest coordinates in DE, where every later getProductList
                        // reads them as lat and lng.
                        DE.setUserGpsX(ponit.latitude);
                        DE.setUserGpsY(ponit.longitude);
                    }

                    @Override
                    public void onLocationCityUpdate(String city, String addr) {

                        // The address is posted as code 2000, so the update is handled on the main
                        // thread.
                        Message msg = Message.obtain();
                        msg.what = 2000;
                        msg.obj = addr;
                        mHandler.sendMessage(msg);
                    }
                });
    }

    /**
     * 初始化过滤菜单列表
     */
    private void initFilterView() {
        // 菜单区域
        filterLayout = (LinearLayout) findViewById(R.id.grouplist_filter_layout);
        // 排序显示列表
        filterSortListView = (ListView) findViewById(R.id.grouplist_sort_filter_listview);
        // The sort list is local and available at once; the area list is filled asynchronously by
        // getSortAreaList below.
        filterSortAdapter = new ProListFilterSortAdapter(this);
        // 排序的列表
        filterSortList = Constant.getGroupSortList();
        filterSortAdapter.setList(filterSortList);
        filterSortListView.setAdapter(filterSortAdapter);
        filterSortListView.setOnItemClickListener(onSortItemClikc);

        // 商区显示列表
        filterAreaListView = (ListView) findViewById(R.id.grouplist_area_filter_listview);
        filterAreaAdapter = new ProListFilterAreaAdapter(this);
        // 商区的列表
        filterAreaAdapter.setList(filterAreaList);
        filterAreaListView.setAdapter(filterAreaAdapter);
        filterAreaListView.setOnItemClickListener(onAreaItemClikc);

        // 获取商区列表数据
        getSortAreaList();
    }

    /**
     * 获取商区列表数据
     */
    private void getSortAreaList() {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("location_c", paramCity);
        try {
            // Requests the areas for paramCity. Only success is handled: a failed or thrown call
            // leaves the area list unloaded and shows nothing.
            DE.serverCall("index/arealist", params, new ServerCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public boolean serverCallback(String name, Object data,
                                              boolean success, int rescode, String desc,
                                              Map<String, Object> request_params) {
                    if (success) {
                        filterAreaList = (List<HashMap<String, String>>) data;
                        if (filterAreaAdapter != null) {
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            hashMap.put("area_name", "全区域");
                            // Adds the "all areas" entry at index 0. Example: a server reply of
                            // [A, B] becomes ["全区域", A, B], and choosing index 0 later sends an
                            // empty area.
                            filterAreaList.add(0, hashMap);
                        }
                        mHandler.sendEmptyMessage(2);
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新商区或排序过滤列表
     *
     * @param tagId
     */
    private void showCustomDialog(String tagId) {
        // Called as a filter tab opens: resets the highlighted row to the last choice and binds
        // the current list, which for areas may have arrived after initFilterView.
        if ("area".equals(tagId)) {
            filterAreaAdapter.choosedItem = curFilterArea;
            filterAreaAdapter.setList(filterAreaList);
            filterAreaAdapter.notifyDataSetChanged();
        } else if ("sort".equals(tagId)) {
            filterSortAdapter.choosedItem = curFilterSort;
            filterSortAdapter.setList(filterSortList);
            filterSortAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 响应选中的左侧类别--回调接口
     */
    @Override
    public void onOrgChoosedResponse(Map<String, String> result) {
        // The menu closes on every choice, but reloading only happens when the class id differs
        // from curClassId.
        slidingMenu.toggle();
        if (!result.get("classId").equals(curClassId)) {
            if (result.get("parentId").equals("0")) {
                updataProTypeIcon(result.get("classId"),
                        result.get("className"));
            } else {
                updataProTypeIcon(result.get("parentId"),
                        result.get("className"));
            }
            // An id starting with "-" queries its parent instead. Example: classId "-5" with
            // parentId "5" sends cls_id "5", while classId "12" sends "12".
            curClassId = result.get("classId").startsWith("-") ? result
                    .get("parentId") : result.get("classId");
            Log.d("", "FLAG---onOrgChoosedResponse");
            getProductList(paramCity, paramArea, paramSort, curClassId,
                    paramShopName, 1, false);
        }
    }

    @Override
    public void onOrgChoosedResponseChange(Map<String, String> result,
                                           String isNoOrderGoods) {
    }

    /**
     * 更新产品种类的ICON图标
     *
     * @param clsId
     * @param clsName
     */
    private void updataProTypeIcon(String clsId, String clsName) {
        Log.i("", "-->clsId:" + clsId + "-->clsName:" + clsName);
        // Resolves the drawable by name at runtime; the clsId argument is used only in the log.
        int draw = getResources().getIdentifier("prolist_area_btn_selector",
                "drawable", this.getPackageName());
        Drawable drawable = getResources().getDrawable(draw);
        // setCompoundDrawables draws using the drawable's own bounds, so the bounds must be set
        // before it is attached.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        typeBtn.setCompoundDrawables(null, null, drawable, null);
        typeBtn.setText(clsName);
    }

    /**
     * 初始化标签
     */
    private void initTabHost() {
        // Requires the layout to hold a TabHost with the framework id android.R.id.tabhost.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setOnTabChangedListener(this);
        tabManager = new JustTabManager(this, tabHost,
                R.id.grouplist_filter_layout);
        // 初始化tabhost
        tabHost.setup();

        // 创建Button,左侧的菜单按钮
        View type = LayoutInflater.from(this).inflate(
                R.layout.layout_tab_prolist, null);
        // The three indicators are inflated from one layout, so each button is found by the same
        // id inside its own inflated view.
        typeBtn = (Button) type.findViewById(R.id.prolist_protype_btn);
        updataProTypeIcon(curClassId, curClassName);
        typeBtn.setOnClickListener(clickListener);
        typeBtn.setTextColor(getResources().getColor(
                R.color.product_list_head_text));

        // 全区域按钮
        View area = LayoutInflater.from(this).inflate(
                R.layout.layout_tab_prolist, null);
        areaBtn = (Button) area.findViewById(R.id.prolist_protype_btn);
        Drawable drawable = getResources().getDrawable(
                R.drawable.prolist_area_btn_selector);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        areaBtn.setCompoundDrawables(null, null, drawable, null);
        areaBtn.setText("全区域");
        areaBtn.setTextColor(getResources().getColor(
                R.color.product_list_head_text));

        // 排序按钮
        View sort = LayoutInflater.from(this).inflate(
                R.layout.layout_tab_prolist, null);
        sortBtn = (Button) sort.findViewById(R.id.prolist_protype_btn);
        drawable = getResources().getDrawable(R.drawable.prolist_sort_btn_selector);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        sortBtn.setCompoundDrawables(null, null, drawable, null);
        sortBtn.setText("默认排序");
        sortBtn.setTextColor(getResources().getColor(
                R.color.product_list_head_text));

        // 添加标签
        tabManager.addTab(tabHost.newTabSpec("type").setIndicator(type),
                bundle);
        tabManager.addTab(tabHost.newTabSpec("area").setIndicator(area),
                bundle);
        tabManager.addTab(tabHost.newTabSpec("sort").setIndicator(sort),
                bundle);
    }

    /**
     * 标签的点击事件
     */
    @Override
    public void onTabChanged(String tabId) {
        Log.d("", "----" + tabId);
        // "type" hides the filter panel. "area" and "sort" show it with only their own list
        // visible after refreshing it. In each case the active tab's button takes the selected
        // colour and the others the normal one.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches location updates so the listener stops posting to this screen once it is
        // destroyed.
        if (locationUtils != null)
            locationUtils.remove();
    }

    /**
     * 显示加载控件
     */
    public void showLoading() {
        // Hides the list and the failure hint and shows the spinner; cotrolFailWidgetMiss hides it
        // again.
        mPullListView.setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.linear_loading))
                .setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_reloadData))
                .setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_showhintinfo))
                .setVisibility(View.GONE);
    }

    /**
     * 在加载失败情况下控制界面控件显示隐藏
     *
     * @param ifConnetNet 有无网络
     * @param ifpostData  有无数据
     */

    public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
        ((LinearLayout) findViewById(R.id.linear_loading))
                .setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.iv_reloadData))
                .setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_showhintinfo))
                .setVisibility(View.VISIBLE);

        // Three outcomes: data shows the list and hides the failure panel; connected with no data
        // shows the no-data image with a retry prompt; offline shows the no-connection image and
        // text whatever the second flag is.
        if (ifConnetNet) {
            if (ifpostData) {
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

        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // Back or home first closes an open filter panel and consumes the key; only with the
            // panel hidden does the default handling run.
            if (filterLayout.getVisibility() == View.GONE) {
                return super.onKeyDown(keyCode, event);
            } else {
                filterLayout.setVisibility(View.GONE);
                tabHost.setCurrentTabByTag("type");
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
