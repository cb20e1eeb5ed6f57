/*
 * Stand-in replacement server: the treat/ module ("I treat you" meal invitations). Tables:
 * treats {id, userid, store_id, title, treat_time "yyyy-MM-dd HH:mm", treat_object 不限|男|女,
 * treat_type AA|我请客|你请客, readme, contact_me, city, hits_num, addtime}, treat_signs {id, treat_id,
 * userid, greetings, contact_method, gender, addtime (unix s), accepted 0|1}, treat_comments {id,
 * treat_id, userid, content, addtime (unix s)} and follows {userid, store_id, createtime}.
 */
package com.lanbetra.xikou.stubserver;

import java.text.ParseException;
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

class TreatModule implements Module {
	/** The cuisines offered for a treat: the children of this class (美食). */
	static final String FOOD_CLASS = "1";

	public Reply call(String action, Req req) {
		if (action.equals("gettreat_list")) {
			return gettreatList(req);
		} else if (action.equals("treat_detail")) {
			return treatDetail(req);
		} else if (action.equals("pub_treat")) {
			return pubTreat(req);
		} else if (action.equals("pub_treatsign")) {
			return pubTreatsign(req);
		} else if (action.equals("pub_comment")) {
			return pubComment(req);
		} else if (action.equals("confirmation")) {
			return confirmation(req);
		} else if (action.equals("center_count")) {
			return centerCount(req);
		} else if (action.equals("treat_userlist")) {
			return treatUserlist(req);
		} else if (action.equals("get_circle")) {
			return getCircle(req);
		} else if (action.equals("get_menu_class")) {
			return getMenuClass(req);
		} else if (action.equals("areagetstore_list")) {
			return storeList(req, "area_id", req.str("area_id"), req.str("usercity"));
		} else if (action.equals("menuget_store")) {
			return storeList(req, "s_class_id", req.str("top_menu_class"), req.str("city_name"));
		} else if (action.equals("myfocus_store")) {
			return myfocusStore(req);
		}
		return null;
	}

	// ---- browsing

	/** Open treats of the city, newest first, with my sign-up flag; a page past the last one fails. */
	private Reply gettreatList(Req req) {
		Map<String, Object> me = req.optUser();
		String city = req.str("city_name");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> treat : req.state.table("treats")) {
			if ((city.length() == 0 || IndexModule.sameCity(city, treat.get("city"))) && !ended(treat)) {
				found.add(treat);
			}
		}
		newestFirst(found);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> treat : req.page(found)) {
			list.add(item(req, treat, me));
		}
		if (list.isEmpty() && State.number(req.str("page")) > 1) {
			throw new Fail(2, "没有更多数据了");
		}
		return new Reply(list.isEmpty() ? "暂无请客" : "获取请客列表成功", list);
	}

	/** Counts a view; the comments, oldest first; 1111 when I have signed up. */
	private Reply treatDetail(Req req) {
		Map<String, Object> treat = treat(req);
		Map<String, Object> me = req.optUser();
		treat.put("hits_num", String.valueOf((long) State.number(treat.get("hits_num")) + 1));
		List<Map<String, Object>> comments = req.state.findAll("treat_comments", "treat_id", (String) treat.get("id"));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : comments) {
			Map<String, Object> user = req.state.find("users", "userid", (String) c.get("userid"));
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("member_name", user == null ? "" : user.get("nick"));
			row.put("avatar", user == null ? "" : req.url(user.get("avatar")));
			row.put("comment_content", c.get("content"));
			row.put("createtime", time(c.get("addtime")));
			row.put("comment_num", String.valueOf(comments.size()));
			list.add(row);
		}
		if (me != null && sign(req, treat, (String) me.get("userid")) != null) {
			throw new Fail(1111, "您已报名该请客", list);
		}
		return new Reply(list.isEmpty() ? "暂无评论" : "获取评论成功", list);
	}

	// ---- publishing, signing up, commenting, confirming

	private Reply pubTreat(Req req) {
		Map<String, Object> me = req.user();
		String title = req.str("title");
		if (title.length() == 0) {
			throw new Fail(2, "请输入请客主题");
		}
		Map<String, Object> shop = IndexModule.shop(req, req.str("store_id"));
		String when = req.str("treat_time");
		Date at = parse(when);
		if (at == null) {
			throw new Fail(2, "请选择请客时间");
		}
		if (!at.after(new Date())) {
			throw new Fail(3, "请客时间必须晚于现在");
		}
		String type = req.str("treat_type");
		if (!type.equals("AA") && !type.equals("我请客") && !type.equals("你请客")) {
			throw new Fail(2, "请选择由谁买单");
		}
		String object = req.str("treat_object");
		if (!object.equals("不限") && !object.equals("男") && !object.equals("女")) {
			throw new Fail(2, "请选择约会对象");
		}
		String userid = (String) me.get("userid");
		String contact = req.str("contact_me").length() > 0 ? req.str("contact_me") : (String) me.get("mobile");
		req.state.insert("treats", "id", req.state.nextId("treats", "id"), "userid", userid,
				"store_id", shop.get("store_id"), "title", title, "treat_time", when, "treat_object", object,
				"treat_type", type, "readme", req.str("readme"), "contact_me", contact, "city", shop.get("city"),
				"hits_num", "0", "addtime", State.unixNow());
		if (req.str("follow").equals("1") && follow(req, userid, (String) shop.get("store_id")) == null) {
			req.state.insert("follows", "userid", userid, "store_id", shop.get("store_id"), "createtime", State.now());
		}
		return new Reply("发布成功", null);
	}

	/** 108 asks for my gender when my profile has none; the treat's wanted sex must match it. */
	private Reply pubTreatsign(Req req) {
		Map<String, Object> me = req.user();
		Map<String, Object> treat = treat(req);
		String userid = (String) me.get("userid");
		if (userid.equals(treat.get("userid"))) {
			throw new Fail(2, "不能报名自己发起的请客");
		}
		if (ended(treat)) {
			throw new Fail(4, "该请客已结束");
		}
		if (sign(req, treat, userid) != null) {
			throw new Fail(1111, "您已报名该请客");
		}
		String greetings = req.str("greetings");
		if (greetings.length() == 0) {
			throw new Fail(2, "请输入问候语");
		}
		String contact = req.str("contact_method");
		if (contact.length() == 0) {
			throw new Fail(2, "请输入你的联系方式");
		}
		String gender = req.str("gender").length() > 0 ? req.str("gender") : gender(me);
		if (!gender.equals("1") && !gender.equals("2")) {
			throw new Fail(108, "请选择你的性别");
		}
		String object = String.valueOf(treat.get("treat_object"));
		if (object.equals("男") && !gender.equals("1") || object.equals("女") && !gender.equals("2")) {
			throw new Fail(3, "该请客只邀请" + object + "性");
		}
		req.state.insert("treat_signs", "id", req.state.nextId("treat_signs", "id"), "treat_id", treat.get("id"),
				"userid", userid, "greetings", greetings, "contact_method", contact, "gender", gender,
				"addtime", State.unixNow(), "accepted", "0");
		return new Reply("报名成功，请等待对方确认", null);
	}

	private Reply pubComment(Req req) {
		Map<String, Object> me = req.user();
		Map<String, Object> treat = treat(req);
		String content = req.str("comment_content");
		if (content.length() == 0) {
			throw new Fail(2, "请输入留言内容");
		}
		req.state.insert("treat_comments", "id", req.state.nextId("treat_comments", "id"), "treat_id", treat.get("id"),
				"userid", me.get("userid"), "content", content, "addtime", State.unixNow());
		return new Reply("评论成功", null);
	}

	/** The publisher accepts one sign-up (userid = the signer) of the treat. */
	private Reply confirmation(Req req) {
		Map<String, Object> me = req.user();
		Map<String, Object> treat = treat(req);
		if (!me.get("userid").equals(treat.get("userid"))) {
			throw new Fail(2, "只有发起人可以确认报名");
		}
		if (ended(treat)) {
			throw new Fail(4, "该请客已结束");
		}
		Map<String, Object> sign = sign(req, treat, req.str("userid"));
		if (sign == null) {
			throw new Fail(2, "该用户没有报名此请客");
		}
		if (accepted(req, treat) != null) {
			throw new Fail(3, "您已确认过其他报名者");
		}
		sign.put("accepted", "1");
		return new Reply("确认成功", null);
	}

	// ---- my treats

	private Reply centerCount(Req req) {
		String userid = (String) req.user().get("userid");
		int mine = 0;
		int received = 0;
		for (Map<String, Object> treat : req.state.findAll("treats", "userid", userid)) {
			mine++;
			received += req.state.findAll("treat_signs", "treat_id", (String) treat.get("id")).size();
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("mypub_num", String.valueOf(mine));
		d.put("mysign_num", String.valueOf(req.state.findAll("treat_signs", "userid", userid).size()));
		d.put("mygetsign_num", String.valueOf(received));
		return new Reply("获取成功", d);
	}

	/** flag 1 my treats, 3 the treats I signed up for, 4 the sign-ups to my treat (treat_id; 0 = all). */
	private Reply treatUserlist(Req req) {
		Map<String, Object> me = req.user();
		String userid = (String) me.get("userid");
		String flag = req.str("flag");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (flag.equals("1") || flag.equals("3")) {
			List<Map<String, Object>> treats = new ArrayList<Map<String, Object>>();
			if (flag.equals("1")) {
				treats.addAll(req.state.findAll("treats", "userid", userid));
			} else {
				for (Map<String, Object> sign : req.state.findAll("treat_signs", "userid", userid)) {
					treats.add(req.state.find("treats", "id", (String) sign.get("treat_id")));
				}
			}
			newestFirst(treats);
			for (Map<String, Object> treat : req.page(treats)) {
				Map<String, Object> row = item(req, treat, me);
				Map<String, Object> accepted = accepted(req, treat);
				row.put("takeOutState2", ended(treat) ? "1" : "0");
				if (flag.equals("1")) {
					row.put("takeOutState1", accepted != null ? "1" : "0");
				} else {
					boolean withMe = accepted != null && userid.equals(accepted.get("userid"));
					row.put("takeOutState3", accepted != null ? "1" : "0");
					row.put("takeOutState4", withMe ? "1" : "0");
					row.put("contact_me", withMe ? treat.get("contact_me") : "");
				}
				list.add(row);
			}
		} else if (flag.equals("4")) {
			String treatId = req.str("treat_id");
			List<Map<String, Object>> treats = new ArrayList<Map<String, Object>>();
			if (treatId.length() == 0 || treatId.equals("0")) {
				treats.addAll(req.state.findAll("treats", "userid", userid));
			} else {
				Map<String, Object> treat = treat(req);
				if (!userid.equals(treat.get("userid"))) {
					throw new Fail(2, "只能查看自己发起的请客的报名");
				}
				treats.add(treat);
			}
			List<Map<String, Object>> signs = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> treat : treats) {
				signs.addAll(req.state.findAll("treat_signs", "treat_id", (String) treat.get("id")));
			}
			Collections.sort(signs, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					return Double.compare(State.number(b.get("id")), State.number(a.get("id")));
				}
			});
			for (Map<String, Object> sign : req.page(signs)) {
				Map<String, Object> user = req.state.find("users", "userid", (String) sign.get("userid"));
				Map<String, Object> treat = req.state.find("treats", "id", (String) sign.get("treat_id"));
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("treat_id", sign.get("treat_id"));
				row.put("member_id", sign.get("userid"));
				row.put("nickname", user == null ? "" : user.get("nick"));
				row.put("mobile", sign.get("contact_method"));
				row.put("gender", sign.get("gender"));
				row.put("avatar", user == null ? "" : req.url(user.get("avatar")));
				row.put("greetings", sign.get("greetings"));
				row.put("addtime_unix", sign.get("addtime"));
				row.put("is_timeout", ended(treat) ? "true" : "false");
				row.put("appointmentSuccess", "1".equals(sign.get("accepted")) ? "true" : "false");
				list.add(row);
			}
		} else {
			throw new Fail(2, "列表类型不正确");
		}
		return new Reply(list.isEmpty() ? "暂无数据" : "获取成功", list);
	}

	private Reply myfocusStore(Req req) {
		String userid = (String) req.user().get("userid");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : req.page(req.state.findAll("follows", "userid", userid))) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) f.get("store_id"));
			if (shop == null) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("store_id", shop.get("store_id"));
			row.put("store_name", shop.get("name"));
			row.put("pic", req.url(shop.get("pic")));
			row.put("count_zk", State.number(shop.get("silverDiscount")) > 0 ? shop.get("silverDiscount") + "折" : "");
			row.put("address", shop.get("addr"));
			row.put("mobile", shop.get("telephone"));
			list.add(row);
		}
		return new Reply(list.isEmpty() ? "暂无关注的餐厅" : "获取成功", list);
	}

	// ---- picking a restaurant

	private Reply getCircle(Req req) {
		String city = req.str("city_name");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> area : req.state.table("areas")) {
			if (IndexModule.sameCity(city, area.get("city"))) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("area_id", area.get("area_id"));
				row.put("area_name", area.get("area_name"));
				list.add(row);
			}
		}
		return new Reply(list.isEmpty() ? "该城市暂无商圈" : "获取商圈成功", list);
	}

	private Reply getMenuClass(Req req) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> cls : req.state.findAll("classes", "parent_class_id", FOOD_CLASS)) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", cls.get("class_id"));
			row.put("name", cls.get("class_name"));
			list.add(row);
		}
		return new Reply("获取菜系成功", list);
	}

	/** The city's restaurants (shops of the food class) whose key matches, nearest first. */
	private Reply storeList(Req req, String key, String value, String city) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> shop : req.state.table("shops")) {
			if (FOOD_CLASS.equals(shop.get("class_id")) && value.equals(shop.get(key))
					&& (city.length() == 0 || IndexModule.sameCity(city, shop.get("city")))) {
				found.add(shop);
			}
		}
		IndexModule.sortShops(req, found, "near");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> shop : found) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("store_id", shop.get("store_id"));
			row.put("store_name", shop.get("name"));
			row.put("pic", req.url(shop.get("pic")));
			row.put("distance", IndexModule.distance(req, shop));
			row.put("person_consume", shop.get("person_consume"));
			row.put("address", shop.get("addr"));
			list.add(row);
		}
		return new Reply(list.isEmpty() ? "暂无餐厅" : "获取餐厅成功", list);
	}

	// ---- helpers

	/** A treat as the lists show it; distance from member_lat/member_lng, 0 when I sent none. */
	private static Map<String, Object> item(Req req, Map<String, Object> treat, Map<String, Object> me) {
		Map<String, Object> user = req.state.find("users", "userid", (String) treat.get("userid"));
		Map<String, Object> shop = req.state.find("shops", "store_id", (String) treat.get("store_id"));
		String id = (String) treat.get("id");
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", id);
		row.put("store_id", treat.get("store_id"));
		row.put("member_id", treat.get("userid"));
		row.put("member_name", user == null ? "" : user.get("nick"));
		row.put("avatar", user == null ? "" : req.url(user.get("avatar")));
		row.put("gender", user == null ? "0" : gender(user).length() == 0 ? "0" : gender(user));
		row.put("title", treat.get("title"));
		row.put("treat_time", treat.get("treat_time"));
		row.put("treat_object", treat.get("treat_object"));
		row.put("treat_type", treat.get("treat_type"));
		row.put("readme", treat.get("readme"));
		row.put("contact_me", treat.get("contact_me"));
		row.put("store_name", shop == null ? "" : shop.get("name"));
		row.put("pic", shop == null ? "" : req.url(shop.get("pic")));
		row.put("address", shop == null ? "" : shop.get("addr"));
		row.put("distance", shop == null ? "0" : IndexModule.memberDistance(req, shop));
		row.put("hits_num", String.valueOf((long) State.number(treat.get("hits_num"))));
		row.put("comment_num", String.valueOf(req.state.findAll("treat_comments", "treat_id", id).size()));
		row.put("sign_num", String.valueOf(req.state.findAll("treat_signs", "treat_id", id).size()));
		row.put("is_sign", me != null && sign(req, treat, (String) me.get("userid")) != null ? "true" : "false");
		return row;
	}

	private static Map<String, Object> treat(Req req) {
		String id = req.str("treat_id");
		if (id.length() == 0) {
			throw new Fail(2, "缺少请客编号");
		}
		Map<String, Object> treat = req.state.find("treats", "id", id);
		if (treat == null) {
			throw new Fail(2, "该请客不存在");
		}
		return treat;
	}

	private static Map<String, Object> sign(Req req, Map<String, Object> treat, String userid) {
		for (Map<String, Object> sign : req.state.findAll("treat_signs", "treat_id", (String) treat.get("id"))) {
			if (sign.get("userid").equals(userid)) {
				return sign;
			}
		}
		return null;
	}

	private static Map<String, Object> accepted(Req req, Map<String, Object> treat) {
		for (Map<String, Object> sign : req.state.findAll("treat_signs", "treat_id", (String) treat.get("id"))) {
			if ("1".equals(sign.get("accepted"))) {
				return sign;
			}
		}
		return null;
	}

	private static Map<String, Object> follow(Req req, String userid, String storeId) {
		for (Map<String, Object> f : req.state.findAll("follows", "userid", userid)) {
			if (storeId.equals(f.get("store_id"))) {
				return f;
			}
		}
		return null;
	}

	/** "1" male, "2" female, "" unknown, from the profile's 男/女. */
	private static String gender(Map<String, Object> user) {
		String sex = String.valueOf(user.get("sex"));
		return sex.equals("男") ? "1" : sex.equals("女") ? "2" : "";
	}

	/** A treat has ended once its time has passed. */
	private static boolean ended(Map<String, Object> treat) {
		Date at = parse(String.valueOf(treat.get("treat_time")));
		return at == null || !at.after(new Date());
	}

	private static Date parse(String time) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
			format.setLenient(false);
			return format.parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	private static void newestFirst(List<Map<String, Object>> treats) {
		Collections.sort(treats, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Double.compare(State.number(b.get("id")), State.number(a.get("id")));
			}
		});
	}

	/** Unix seconds as "yyyy-MM-dd HH:mm". */
	private static String time(Object unixSeconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date((long) State.number(unixSeconds) * 1000));
	}
}
