/*
 * Stand-in replacement server: the index/ module (classes, areas, the shop list, a shop's detail,
 * description and comments, the share reward).
 */
package com.lanbetra.xikou.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

class IndexModule implements Module {
	/** Coins credited for sharing a store, a technician or a dish, once a day each. */
	static final int SHARE_REWARD = 5;

	public Reply call(String action, Req req) {
		if (action.equals("classlist")) {
			return classlist(req);
		} else if (action.equals("arealist")) {
			return arealist(req);
		} else if (action.equals("shoplist_vol1")) {
			return shoplist(req);
		} else if (action.equals("shopdetail")) {
			return shopdetail(req);
		} else if (action.equals("shopdesc")) {
			return shopdesc(req);
		} else if (action.equals("commentlist")) {
			return commentlist(req);
		} else if (action.equals("clear_memcache")) {
			return new Reply("缓存已清除", null);
		} else if (action.equals("fxxk")) {
			return fxxk(req);
		}
		return null;
	}

	private Reply classlist(Req req) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : req.state.table("classes")) {
			list.add(pick(row, "class_id", "parent_class_id", "class_name"));
		}
		return new Reply("获取分类成功", list);
	}

	private Reply arealist(Req req) {
		String city = req.str("location_c");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : req.state.table("areas")) {
			if (sameCity(city, row.get("city"))) {
				list.add(pick(row, "area_id", "area_name"));
			}
		}
		return new Reply(list.isEmpty() ? "该城市暂无商圈" : "获取商圈成功", list);
	}

	private Reply shoplist(Req req) {
		String city = req.str("location_c");
		String area = req.str("location_a");
		String cls = req.str("cls_id");
		String name = req.str("company_name");
		String sort = req.str("sort");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> shop : req.state.table("shops")) {
			if (city.length() > 0 && !sameCity(city, shop.get("city"))) {
				continue;
			}
			if (area.length() > 0 && !area.startsWith("全") && !area.equals(areaName(req.state, shop))) {
				continue;
			}
			if (cls.length() > 0 && !cls.equals("0") && !inClass(req.state, shop, cls)) {
				continue;
			}
			if (name.length() > 0 && !String.valueOf(shop.get("name")).contains(name)) {
				continue;
			}
			found.add(shop);
		}
		sortShops(req, found, sort);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> shop : req.page(found)) {
			list.add(shopItem(req, shop, sort));
		}
		return new Reply(list.isEmpty() ? "暂无符合条件的商家" : "获取商家列表成功", list);
	}

	private Reply shopdetail(Req req) {
		Map<String, Object> shop = shop(req, req.first("id", "store_id", "company_id"));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("store_id", shop.get("store_id"));
		d.put("store_name", shop.get("name"));
		d.put("member_zk1", shop.get("member_zk1"));
		d.put("member_zk2", shop.get("member_zk2"));
		d.put("member_zk3", shop.get("member_zk3"));
		d.put("silverDiscount", shop.get("silverDiscount"));
		d.put("comment_service", shop.get("comment_service"));
		d.put("comment_taste", shop.get("comment_taste"));
		d.put("comment_environment", shop.get("comment_environment"));
		d.put("comment_price_performance_ratio", shop.get("comment_price_performance_ratio"));
		d.put("grade", shop.get("star"));
		d.put("description", shop.get("description"));
		d.put("pic", req.url(shop.get("pic")));
		d.put("logo", req.url(shop.get("logo")));
		d.put("wy_token_open", shop.get("wy_token_open"));
		d.put("address", shop.get("addr"));
		d.put("mobile", shop.get("mobile"));
		d.put("telephone", shop.get("telephone"));
		d.put("lat", shop.get("lat"));
		d.put("lng", shop.get("lng"));
		d.put("person_consume", shop.get("person_consume"));
		d.put("class_name", className(req.state, shop));
		int deals = req.state.findAll("deals", "store_id", (String) shop.get("store_id")).size();
		d.put("tuangounum", String.valueOf(deals));
		d.put("dicount_mark", State.number(shop.get("member_zk1")) < 10 ? "1" : "0");
		d.put("group_mark", deals > 0 ? "1" : "0");
		d.put("sale_mark", shop.get("sale_mark"));
		d.put("auth_mark", shop.get("auth_mark"));
		d.put("lianmeng", shop.get("lianmeng"));
		Map<String, Object> latest = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> comments = comments(req.state, (String) shop.get("store_id"), null);
		latest.put("count", String.valueOf(comments.size()));
		Map<String, Object> c = comments.isEmpty() ? null : comments.get(0);
		latest.put("username", c == null ? "" : c.get("username"));
		latest.put("comment_content", c == null ? "" : c.get("comment_content"));
		latest.put("createtime", c == null ? "" : display(c.get("createtime")));
		latest.put("comment_type", c == null ? "0" : c.get("comment_overal"));
		d.put("comment", latest);
		return new Reply("获取商家详情成功", d);
	}

	private Reply shopdesc(Req req) {
		Map<String, Object> shop = shop(req, req.first("store_id", "id"));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("description", shop.get("description"));
		d.put("pic", req.urls(shop.get("pics")));
		return new Reply("获取商家介绍成功", d);
	}

	/** With "type" (store comments screen) the full rows; without it (group-buy screen) short rows. */
	private Reply commentlist(Req req) {
		Map<String, Object> shop = shop(req, req.first("id", "store_id"));
		boolean full = req.params.containsKey("type");
		String type = req.str("type");
		String level = type.equals("2") ? "3" : type.equals("3") ? "2" : type.equals("4") ? "1" : null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : req.page(comments(req.state, (String) shop.get("store_id"), level))) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", c.get("id"));
			item.put("username", c.get("username"));
			if (full) {
				item.put("comment_service", c.get("comment_service"));
				item.put("comment_taste", c.get("comment_taste"));
				item.put("comment_environment", c.get("comment_environment"));
				item.put("comment_price_performance_ratio", c.get("comment_price_performance_ratio"));
				item.put("comment_overal", c.get("comment_overal"));
				item.put("comment_all", c.get("comment_all"));
				item.put("comment_content", c.get("comment_content"));
				item.put("comment_photo", req.urls(c.get("comment_photo")));
				item.put("createtime", display(c.get("createtime")));
			} else {
				item.put("content", c.get("comment_content"));
				item.put("createtime", c.get("createtime"));
			}
			list.add(item);
		}
		return new Reply(list.isEmpty() ? "暂无评论" : "获取评论成功", list);
	}

	private Reply fxxk(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> shop = shop(req, req.first("store_id", "companyid"));
		String source = req.str("source");
		String what = source.equals("store") ? "商家" : source.equals("technician") ? "技师" : source.equals("food") ? "菜品" : null;
		if (what == null) {
			throw new Fail(2, "分享来源不正确");
		}
		String userid = (String) user.get("userid");
		String storeId = (String) shop.get("store_id");
		String today = State.today();
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		for (Map<String, Object> share : req.state.findAll("shares", "userid", userid)) {
			if (storeId.equals(share.get("store_id")) && source.equals(share.get("source")) && today.equals(share.get("day"))) {
				d.put("kb", "0");
				d.put("userkb", user.get("kb"));
				return new Reply("今天已分享过该" + what + "，本次分享不再奖励喜扣币", d);
			}
		}
		req.state.insert("shares", "userid", userid, "store_id", storeId, "source", source, "day", today);
		user.put("kb", String.valueOf((long) State.number(user.get("kb")) + SHARE_REWARD));
		req.state.insert("kb", "id", req.state.nextId("kb", "id"), "userid", userid,
				"mark", "分享" + what + "（" + shop.get("name") + "）奖励", "kb", String.valueOf(SHARE_REWARD),
				"createtime", State.now());
		d.put("kb", String.valueOf(SHARE_REWARD));
		d.put("userkb", user.get("kb"));
		return new Reply("分享成功，获得" + SHARE_REWARD + "个喜扣币", d);
	}

	// ---- helpers shared with other modules

	/** The shop of the id, else an error answer. */
	static Map<String, Object> shop(Req req, String id) {
		if (id.length() == 0) {
			throw new Fail(2, "缺少商家编号");
		}
		Map<String, Object> shop = req.state.find("shops", "store_id", id);
		if (shop == null) {
			throw new Fail(2, "商家不存在");
		}
		return shop;
	}

	/** A shop row as the shop lists show it (see ProductListAdapter). */
	static Map<String, Object> shopItem(Req req, Map<String, Object> shop, String sort) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("company_id", shop.get("store_id"));
		item.put("name", shop.get("name"));
		item.put("logo", req.url(shop.get("logo")));
		item.put("pic", req.url(shop.get("pic")));
		item.put("silverDiscount", shop.get("silverDiscount"));
		item.put("addr", shop.get("addr"));
		item.put("telephone", shop.get("telephone"));
		item.put("distance", distance(req, shop));
		item.put("star", shop.get("star"));
		item.put("class_name", className(req.state, shop));
		item.put("person_consume", shop.get("person_consume"));
		item.put("trading_area", shop.get("trading_area"));
		item.put("recommend", shop.get("recommend"));
		String content = "";
		if (sort.equals("comment")) {
			content = shop.get("comment_count") + "条";
		} else if (sort.equals("hot")) {
			content = shop.get("sales") + "单";
		} else if (sort.equals("cost")) {
			content = "¥" + shop.get("person_consume");
		} else if (sort.equals("spend")) {
			content = shop.get("silverDiscount") + "折";
		}
		item.put("content", content);
		return item;
	}

	/** Sorts shops by near (distance, unknown last), comment, spend, hot or cost; ties by id. */
	static void sortShops(final Req req, List<Map<String, Object>> shops, final String sort) {
		Collections.sort(shops, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = 0;
				if (sort.equals("comment")) {
					c = Double.compare(State.number(b.get("comment_count")), State.number(a.get("comment_count")));
					if (c == 0) {
						c = Double.compare(State.number(b.get("star")), State.number(a.get("star")));
					}
				} else if (sort.equals("spend")) {
					c = Double.compare(discount(a), discount(b));
				} else if (sort.equals("hot")) {
					c = Double.compare(State.number(b.get("sales")), State.number(a.get("sales")));
				} else if (sort.equals("cost")) {
					c = Double.compare(State.number(a.get("person_consume")), State.number(b.get("person_consume")));
				} else {
					c = Double.compare(far(req, a), far(req, b));
				}
				return c != 0 ? c : Double.compare(State.number(a.get("store_id")), State.number(b.get("store_id")));
			}
		});
	}

	private static double discount(Map<String, Object> shop) {
		double d = State.number(shop.get("silverDiscount"));
		return d <= 0 ? 10 : d;
	}

	private static double far(Req req, Map<String, Object> shop) {
		String d = distance(req, shop);
		return d.length() == 0 ? Double.MAX_VALUE : State.number(d);
	}

	/** How far the shop of a row (a deal, a coupon) is: by its store_id. */
	static double farStore(Req req, Map<String, Object> row) {
		return far(req, req.state.find("shops", "store_id", (String) row.get("store_id")));
	}

	/** Metres from the request's lat/lng to the shop (haversine), or "" without a position. */
	static String distance(Req req, Map<String, Object> shop) {
		double lat = State.number(req.str("lat"));
		double lng = State.number(req.str("lng"));
		if (lat == 0 || lng == 0) {
			return "";
		}
		return metres(lat, lng, shop);
	}

	/** Whole metres from member_lat/member_lng to the shop; "0" without a position. */
	static String memberDistance(Req req, Map<String, Object> shop) {
		double lat = State.number(req.str("member_lat"));
		double lng = State.number(req.str("member_lng"));
		if (lat == 0 || lng == 0) {
			return "0";
		}
		return metres(lat, lng, shop);
	}

	/** Whole metres from lat/lng to the shop (haversine). */
	static String metres(double lat, double lng, Map<String, Object> shop) {
		double lat2 = State.number(shop.get("lat"));
		double lng2 = State.number(shop.get("lng"));
		double dLat = Math.toRadians(lat2 - lat);
		double dLng = Math.toRadians(lng2 - lng);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return String.valueOf(Math.round(2 * 6371000 * Math.asin(Math.sqrt(h))));
	}

	/** The name of the shop's own (child) class. */
	static String className(State state, Map<String, Object> shop) {
		Map<String, Object> cls = state.find("classes", "class_id", (String) shop.get("s_class_id"));
		if (cls == null) {
			cls = state.find("classes", "class_id", (String) shop.get("class_id"));
		}
		return cls == null ? "" : (String) cls.get("class_name");
	}

	/** The class and its parent's names, for searching. */
	static String classNames(State state, Map<String, Object> shop) {
		Map<String, Object> parent = state.find("classes", "class_id", (String) shop.get("class_id"));
		return className(state, shop) + " " + (parent == null ? "" : parent.get("class_name"));
	}

	static String areaName(State state, Map<String, Object> shop) {
		Map<String, Object> area = state.find("areas", "area_id", (String) shop.get("area_id"));
		return area == null ? "" : (String) area.get("area_name");
	}

	/** A shop is in its own class, that class's parent, and its top-level class. */
	static boolean inClass(State state, Map<String, Object> shop, String cls) {
		if (cls.equals(shop.get("class_id")) || cls.equals(shop.get("s_class_id"))) {
			return true;
		}
		Map<String, Object> own = state.find("classes", "class_id", (String) shop.get("s_class_id"));
		return own != null && cls.equals(own.get("parent_class_id"));
	}

	/** "长沙" and "长沙市" name the same city. */
	static boolean sameCity(String asked, Object city) {
		String a = asked.endsWith("市") ? asked.substring(0, asked.length() - 1) : asked;
		String c = String.valueOf(city);
		c = c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
		return a.equals(c);
	}

	/** The store's comments, newest first, optionally only those of one satisfaction level. */
	private static List<Map<String, Object>> comments(State state, String storeId, String level) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : state.findAll("comments", "store_id", storeId)) {
			if (level == null || level.equals(c.get("comment_all"))) {
				list.add(c);
			}
		}
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = Double.compare(State.number(b.get("createtime")), State.number(a.get("createtime")));
				return c != 0 ? c : Double.compare(State.number(b.get("id")), State.number(a.get("id")));
			}
		});
		return list;
	}

	/** Unix seconds as "yyyy-MM-dd HH:mm:ss". */
	private static String display(Object unixSeconds) {
		long ms = (long) State.number(unixSeconds) * 1000;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(ms));
	}

	static Map<String, Object> pick(Map<String, Object> row, String... keys) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		for (String key : keys) {
			item.put(key, row.get(key));
		}
		return item;
	}
}
