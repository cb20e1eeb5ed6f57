/*
 * Central holder of app-wide settings: server address strings built by concatenation, preference
 * key names, default values, and public static mutable lists and maps that any class can read or
 * replace, plus two methods that build sort-option lists. Several cached lists have a long field
 * named after them with a _T suffix, starting at 0, and cache lifetimes are kept as long durations
 * beside them. The static collections are plain ArrayList and HashMap instances shared by every
 * caller.
 */
package com.lanbetra.xikou.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Constant {
	
	public static final String dir_picture_path = "com.xikou/pic";
	/*http请求路径*/
	public static final String httpStr2 = "http://api.app-backend.example";	
	
	/**
	 * Compile-time constant: appending the slash here lets paths such as the upload path be joined
	 * without one; classes reading these finals get the value inlined, so changing it needs them
	 * recompiled.
	 */
	public static final String httpStr = httpStr2 + "/";
	
	public static final String httpStr3 = "http://now.app-backend.example";
	
	/**
	 * Resolves to httpStr2, one slash, then vapi/user/upload.
	 */
	public static final String uploadUrl = httpStr + "vapi/user/upload";
	
	/**
	 * Its value is its own name, so it serves as a preference key rather than a stored setting;
	 * ISAUTOSTART, LOCK and IS_FIRST follow the same pattern.
	 */
	public static final String VERSION_NUM = "VERSION_NUM";
	
	/*用户信息存储  城市列表  */
	public static LinkedHashMap<String,List> cityMap = new LinkedHashMap<String,List>();
	/* 用户个人各项信息 存储*/
	public static HashMap<String, Object> userInfoMap = new HashMap<String, Object>();
	/*更新用户所属城市*/
	public static String updateUserCity = "";
	
	public static final int ZERO_INT = 0;
	public static final int NEGATIVE_ONE = -1;
	public static final boolean DEFAULT_BOOL = false;
	
	public static final String EMPTY_STRING = "";
	/**
	 * Holds the four-letter text null, not a null reference, so it must be compared with equals.
	 */
	public static final String NULL_STRING = "null";	
	public static final String ISAUTOSTART = "ISAUTOSTART";//用来判断开机自启是否启动
	public static final String LOCK = "LOCK"; //用来判断是否手机锁屏后不进行任何操作
	public static final String LOCK_ONLY_WIFI = "LOCK_ONLY_WIFI"; //锁屏后只在WiFi环境下更新
	//外卖分类页面 选中装饰 
	public static boolean ISITEMSCROLL = false;
	//标识引导信息版本号
	public static String LOOK_INTRDOUCE_VERSION = "LOOK_INTRDOUCE";
	//统一查询时的页码控制
	public static Integer PAGENUMHOW = 0;
	//是否第一次安装
	public static String IS_FIRST = "IS_FIRST";
	//需要上传过的图片个数 统称
	public static int ifSendNeed = 0;
	//判断用户是否同意本平台协议
	public static boolean ifHasAccept = false;
	
	public static String userInput = "";
	
	//首页推荐商品
	public static List<Map<String,Object>> mainProList = new ArrayList<Map<String,Object>>();	
	
	/**优惠券列表**/
	public static ArrayList<Map<String,Object>> mCouponList = new ArrayList<Map<String,Object>>();
	/**
	 * Starts at 0 alongside mCouponList; the notes, activities, takeout and treat lists have
	 * matching _T fields.
	 */
	public static long mCouponList_T = 0l;
	/**消息列表、活动列表，各自缓存，不与优惠券列表共用**/
	public static ArrayList<Map<String,Object>> mPushNotesList = new ArrayList<Map<String,Object>>();
	public static long mPushNotesList_T = 0l;
	public static ArrayList<Map<String,Object>> mPushActivitiesList = new ArrayList<Map<String,Object>>();
	public static long mPushActivitiesList_T = 0l;
	/**
	 * Computed in int arithmetic as 1000*60*5 = 300000 before widening to long, well inside int
	 * range; as milliseconds that is five minutes.
	 */
	public static long dataSavaTime = 1000 * 60 * 5;//缓存时间
	/**
	 * 600000, ten minutes if read as milliseconds; the user info interval below has the same
	 * value.
	 */
	public static long requestMyRecommendTimeInterval = 1000 * 60 * 10;//刷新时间间隔
	public static long requestUserInfoTimeInterval = 1000 * 60 * 10;//刷新时间间隔
	
	/**外卖商品列表**/
	public static ArrayList<Map<String,Object>> mTakeOutList = new ArrayList<Map<String,Object>>();
	public static long mTakeOutList_T = 0l;

	/**积分兑换商品列表**/
	public static List<Map<String,Object>> mProList_jifenduihuan = new ArrayList<Map<String,Object>>();
	
	//外卖 选中的商家
	public static Map<String,Object> selectTakeoutShoper = new HashMap<String,Object>();
	//提交用户内容及图片
	public static List<Map<String,Object>> outputNeed = new ArrayList<Map<String,Object>>();
	public static String avatar = "";
	
	/**团购列表**/
	public static List<Map<String,Object>> GroupList = new ArrayList<Map<String,Object>>();
	
	public static List<Map<String,Object>> TreatList = new ArrayList<Map<String,Object>>();
	public static long mTreatList_T = 0l;
	public static List<Map<String,Object>> ProductList = new ArrayList<Map<String,Object>>();
	

	/**优惠详情是2种状态  1为通常商家详情  2为通常普通详情**/
	public static int treatDetailClass = 1; //默认状态1
	
	/**
	 * 30000, a tenth of dataSavaTime's 300000.
	 */
	public static long treatSavaTime = 1000 * 30;//缓存时间
	
	/**
	 * 功能描述: 提供排序 二级options分类
	 * 返回类型: List<HashMap<String,String>>
	 */
	public static List<HashMap<String,String>> getSortList(){
		// A new list and new maps are built on every call, so a caller can alter the result
		// without affecting later callers; each entry pairs an id code with a display label under
		// region_name.
		List<HashMap<String,String>> sortList = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> sort = new HashMap<String,String>();
		sort.put("id", "near");
		sort.put("region_name", "默认排序(距离)");
		sortList.add(sort);
		
		HashMap<String,String> sort2 = new HashMap<String,String>();
		sort2.put("id", "comment"); 
		sort2.put("region_name", "评论");
		sortList.add(sort2);
		
		HashMap<String,String> sort3 = new HashMap<String,String>();
		sort3.put("id", "spend");
		sort3.put("region_name", "折扣");
		sortList.add(sort3);
		
		HashMap<String,String> sort4 = new HashMap<String,String>();
		sort4.put("id", "hot");
		sort4.put("region_name", "销量");
		sortList.add(sort4);
		
		HashMap<String,String> sort6 = new HashMap<String,String>();
		sort6.put("id", "cost");
		sort6.put("region_name", "人均消费");
		sortList.add(sort6);
		// Holds five entries in insertion order, with near first.
		return sortList;
	}
	
	public static List<HashMap<String,String>> getGroupSortList(){
		List<HashMap<String,String>> sortList = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> sort = new HashMap<String,String>();
		// The default entry here has an empty id, unlike getSortList whose first id is near.
		sort.put("id", "");
		sort.put("region_name", "默认排序");
		sortList.add(sort);
		
		HashMap<String,String> sort2 = new HashMap<String,String>();
		sort2.put("id", "price");
		sort2.put("region_name", "团购价格");
		sortList.add(sort2);
		
		HashMap<String,String> sort3 = new HashMap<String,String>();
		sort3.put("id", "orgprice");
		sort3.put("region_name", "原始价格");
		sortList.add(sort3);
		
		HashMap<String,String> sort4 = new HashMap<String,String>();
		sort4.put("id", "number");
		sort4.put("region_name", "购买人数");
		sortList.add(sort4);
		
		return sortList;
	}
	
}
