/*
 * Stand-in replacement server: the circle/ module (the merchant circle: the activities that stores
 * publish in a city, their views and comments; a member's application to settle in as a store,
 * with its five pictures). Tables "activities", "activity_comments" and "store_applications".
 * The platform's review of an application is played at /stub/circle/approve?mobile=... .
 */
package com.lanbetra.xikou.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;
import com.lanbetra.xikou.stubserver.StubServer.Upload;

/**
 * Serves the merchant-circle actions: call matches the action name to a private handler and gives
 * null for a name it does not know. Activities and their comments are read in reverse table order,
 * so the later rows come first. Settling in as a store takes several calls in order. The upload_
 * actions save each picture and answer its /upload/ path. store_pub checks that those paths exist
 * and records an application. approve turns the application into a shop row and marks the member
 * as a store, and after that pub_activity accepts activities for that member's store_id.
 */
class CircleModule implements Module {
	/** The picture of each upload call: its file field. */
	private static final String[] UPLOADS = {"logo", "storepic", "license", "taxpic", "organization"};

	public Reply call(String action, Req req) {
		if (action.equals("activitylist")) {
			return activitylist(req);
		} else if (action.equals("activitydetail")) {
			return activitydetail(req);
		} else if (action.equals("activity_comment")) {
			return activityComment(req);
		} else if (action.equals("pub_comment")) {
			return pubComment(req);
		} else if (action.equals("is_ruzhu")) {
			return isRuzhu(req);
		} else if (action.equals("store_pub")) {
			return storePub(req);
		} else if (action.equals("pub_activity")) {
			return pubActivity(req);
		} else if (action.equals("stub/approve")) {
			return approve(req);
		}
		// The upload actions are matched after the fixed names, one per entry of UPLOADS; for
		// example "upload_logo" saves the "logo" file field.
		for (String field : UPLOADS) {
			if (action.equals("upload_" + field)) {
				return upload(req, field);
			}
		}
		return null;
	}

	/** The city's activities, newest first, ten a page. */
	private Reply activitylist(Req req) {
		// An empty city_name matches every activity, not none.
		String city = req.str("city_name");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> all = req.state.table("activities");
		// The table is walked from its last row back, and the city filter runs before paging, so a
		// page counts only activities of that city.
		for (int i = all.size() - 1; i >= 0; i--) {
			Map<String, Object> act = all.get(i);
			if (city.length() == 0 || IndexModule.sameCity(city, act.get("city"))) {
				found.add(act);
			}
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> act : req.page(found)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("ID", act.get("ID"));
			item.put("activity_content", act.get("activity_content"));
			item.put("activity_time", act.get("activity_time"));
			item.put("store_name", storeName(req, act));
			// The list shows only the first of the comma-separated pictures; for example
			// "a.jpg,b.jpg" gives "a.jpg", and no pictures give "".
			item.put("store_pic", first(act.get("pics")));
			list.add(item);
		}
		// Only the message depends on emptiness; an empty list is still sent as the data.
		return new Reply(list.isEmpty() ? "暂无商圈活动" : "获取商圈活动成功", list);
	}

	/** One activity; each look counts as a view. */
	private Reply activitydetail(Req req) {
		Map<String, Object> act = activity(req);
		// hits is kept as a string and grows on every detail read; for example "7" becomes "8". It
		// is raised before hits_num is copied, so the answer counts this view too.
		act.put("hits", String.valueOf((long) State.number(act.get("hits")) + 1));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("activity_name", act.get("activity_name"));
		d.put("store_name", storeName(req, act));
		d.put("activity_time", act.get("activity_time"));
		d.put("address", act.get("address"));
		d.put("mobile", act.get("mobile"));
		d.put("activity_content", act.get("activity_content"));
		d.put("contacts", act.get("contacts"));
		d.put("hits_num", act.get("hits"));
		// comment_num counts every comment of the activity, not a page of them.
		d.put("comment_num", String.valueOf(comments(req, act).size()));
		d.put("pics", act.get("pics"));
		return new Reply("获取活动详情成功", d);
	}

	private Reply activityComment(Req req) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// activity throws the "not found" failure when the id is unknown, so that case never
		// reaches the list.
		for (Map<String, Object> c : comments(req, activity(req))) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("member_name", c.get("member_name"));
			item.put("comment_content", c.get("comment_content"));
			item.put("createtime", c.get("createtime"));
			list.add(item);
		}
		// Unlike activitylist, an empty comment list sends null as its data.
		return new Reply(list.isEmpty() ? "暂无评论，快来抢沙发吧" : "获取评论成功", list.isEmpty() ? null : list);
	}

	private Reply pubComment(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> act = activity(req);
		String content = req.str("comment_content");
		// An empty comment is refused only after the user and the activity are resolved, so an
		// unknown activity fails first.
		if (content.length() == 0) {
			throw new Fail(2, "请输入评论内容");
		}
		// A name sent with the comment wins; without one the member's nick is used.
		String name = req.str("member_name").length() > 0 ? req.str("member_name") : (String) user.get("nick");
		// Comments point at their activity by its ID; comments() later finds them through that
		// key.
		req.state.insert("activity_comments", "activity_id", act.get("ID"), "userid", user.get("userid"),
				"member_name", name, "comment_content", content, "createtime", State.now());
		return new Reply("评论成功！", null);
	}

	/** 0: a settled store; 1: the application waits for review; 2: never applied. */
	private Reply isRuzhu(Req req) {
		Map<String, Object> user = req.user();
		// The literal comes first, so a user without is_store is simply not a store.
		if ("1".equals(user.get("is_store"))) {
			return new Reply("您已是入驻商家，可以发布活动", null);
		}
		// A pending application answers status 1 and no application answers status 2; both go out
		// as failures, and only a settled store gets the normal reply.
		Map<String, Object> application = req.state.find("store_applications", "userid", (String) user.get("userid"));
		if (application != null) {
			throw new Fail(1, "您的入驻申请正在审核中，请耐心等待");
		}
		throw new Fail(2, "您还没有申请入驻");
	}

	private Reply storePub(Req req) {
		Map<String, Object> user = req.user();
		// A store or a member with a pending application is refused before any field is checked,
		// so one member has at most one application.
		if ("1".equals(user.get("is_store"))) {
			throw new Fail(2, "您已是入驻商家");
		}
		if (req.state.find("store_applications", "userid", (String) user.get("userid")) != null) {
			throw new Fail(2, "您已提交过入驻申请，请等待审核");
		}
		String[][] required = {{"account", "登录账号"}, {"password", "登录密码"}, {"store_name", "商家名称"},
				{"mobile", "联系电话"}, {"address", "地址"}};
		// The first blank field is named in the message; for example a missing mobile gives
		// "请填写联系电话".
		for (String[] field : required) {
			if (req.str(field[0]).length() == 0) {
				throw new Fail(2, "请填写" + field[1]);
			}
		}
		// Each picture must be an /upload/ path whose file the state still holds. For example
		// "/upload/x.png" is looked up as "x.png", and a path from anywhere else fails.
		for (String field : new String[] {"logo", "pic", "license", "taxpic", "organization"}) {
			String name = req.str(field);
			if (!name.startsWith("/upload/") || req.state.upload(name.substring("/upload/".length())) == null) {
				throw new Fail(2, "请先上传全部图片");
			}
		}
		// The application keeps the member's own mobile. The store's phone from the form is kept
		// as store_mobile, because mobile is taken here.
		Map<String, Object> row = req.state.insert("store_applications", "userid", user.get("userid"),
				"mobile", user.get("mobile"), "createtime", State.now());
		for (String key : new String[] {"account", "store_name", "class_id", "s_class_id", "mall_info", "location_c",
				"contacts", "business_hour", "address", "logo", "pic", "license", "taxpic", "organization",
				"description", "email"}) {
			row.put(key, req.str(key));
		}
		row.put("store_mobile", req.str("mobile"));
		// Only the hash of the store password is kept.
		row.put("password", State.hash(req.str("password")));
		return new Reply("入驻申请已提交，请等待审核", null);
	}

	/** The platform accepts the application of the member with this mobile: the store opens. */
	private Reply approve(Req req) {
		// An unknown mobile and a member without an application give the same failure.
		Map<String, Object> user = req.state.find("users", "mobile", req.str("mobile"));
		Map<String, Object> app = user == null ? null
				: req.state.find("store_applications", "userid", (String) user.get("userid"));
		if (app == null) {
			throw new Fail(2, "没有该手机号的入驻申请");
		}
		// mall_info is split at commas and its second part becomes the shop's area_id; for example
		// "3,17" gives "17", and a value without a comma gives "".
		String[] mall = String.valueOf(app.get("mall_info")).split(",");
		String storeId = req.state.nextId("shops", "store_id");
		Map<String, Object> shop = req.state.insert("shops", "store_id", storeId, "name", app.get("store_name"), "city", app.get("location_c"),
				"area_id", mall.length > 1 ? mall[1] : "", "class_id", app.get("class_id"),
				"s_class_id", app.get("s_class_id"), "addr", app.get("address"), "telephone", app.get("store_mobile"),
				"mobile", app.get("store_mobile"), "description", app.get("description"), "logo", app.get("logo"),
				"pic", app.get("pic"), "pics", app.get("pic"), "silverDiscount", "10", "person_consume", "0", "sales", "0");
		// Ratings are set for the new shop right after its row exists.
		req.state.updateRatings(shop);
		// The application is removed and is_store becomes "1", so is_ruzhu now answers status 0
		// and store_pub refuses.
		req.state.table("store_applications").remove(app);
		user.put("is_store", "1");
		// pubActivity compares the store_id sent against this value, so only this member can
		// publish for the new shop.
		user.put("store_id", storeId);
		user.put("store_info", app.get("store_name"));
		return new Reply("入驻申请已通过", storeId);
	}

	private Reply pubActivity(Req req) {
		Map<String, Object> user = req.user();
		// Being a store is not enough: the store_id sent must also be the member's own.
		if (!"1".equals(user.get("is_store")) || !req.str("store_id").equals(user.get("store_id"))) {
			throw new Fail(2, "只有入驻商家才能发布活动");
		}
		if (req.str("activity_name").length() == 0 || req.str("activity_content").length() == 0) {
			throw new Fail(2, "请填写活动标题和内容");
		}
		if (req.str("pics").length() == 0) {
			throw new Fail(2, "请至少上传一张活动相关的图片");
		}
		// A store_id with no shop row still publishes, with an empty city, and activitylist then
		// shows it only when no city is asked for.
		Map<String, Object> shop = req.state.find("shops", "store_id", req.str("store_id"));
		// hits starts at "0" for activitydetail to count up, and the answer is the new activity's
		// ID.
		Map<String, Object> act = req.state.insert("activities", "ID", req.state.nextId("activities", "ID"),
				"store_id", req.str("store_id"), "city", shop == null ? "" : shop.get("city"),
				"createtime", State.now(), "hits", "0");
		for (String key : new String[] {"activity_name", "activity_content", "pics", "contacts", "mobile",
				"activity_time", "address"}) {
			act.put(key, req.str(key));
		}
		return new Reply("发布成功", act.get("ID"));
	}

	/** Keeps the picture of the field; its path, which the screens prefix with a host, is the answer. */
	private Reply upload(Req req, String field) {
		Map<String, Object> user = req.user();
		Upload file = req.files.get(field);
		// A missing file field and an empty file are refused alike.
		if (file == null || file.bytes.length == 0) {
			throw new Fail(2, "请选择要上传的图片");
		}
		// The saved name starts from the field and the user id, so each member's picture of each
		// kind has its own base name; the name saveUpload returns is what the path carries.
		String name = req.state.saveUpload(field + user.get("userid"), file.filename, file.bytes);
		// This path is the form storePub later requires for each picture.
		return new Reply("上传成功", "/upload/" + name);
	}

	/**
	 * This shared lookup by activity_id throws the "not found" failure, so callers never see null.
	 */
	private static Map<String, Object> activity(Req req) {
		Map<String, Object> act = req.state.find("activities", "ID", req.str("activity_id"));
		if (act == null) {
			throw new Fail(2, "该活动不存在");
		}
		return act;
	}

	private static List<Map<String, Object>> comments(Req req, Map<String, Object> act) {
		// The copy reverses the matches, so the later comments come first.
		List<Map<String, Object>> list = req.state.findAll("activity_comments", "activity_id", (String) act.get("ID"));
		List<Map<String, Object>> newest = new ArrayList<Map<String, Object>>();
		for (int i = list.size() - 1; i >= 0; i--) {
			newest.add(list.get(i));
		}
		return newest;
	}

	/**
	 * An activity whose store has no shop row shows an empty store name.
	 */
	private static Object storeName(Req req, Map<String, Object> act) {
		Map<String, Object> shop = req.state.find("shops", "store_id", (String) act.get("store_id"));
		return shop == null ? "" : shop.get("name");
	}

	private static String first(Object pics) {
		String all = pics == null ? "" : String.valueOf(pics);
		// Only the part before the first comma is kept; a value with no comma is returned whole.
		int comma = all.indexOf(',');
		return comma < 0 ? all : all.substring(0, comma);
	}
}
