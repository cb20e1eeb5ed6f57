/*
 * Stand-in replacement server: a shop's technicians. serviceworker/getserviceworker,
 * serivceworker/technicancommentlist (the app's spelling), serviceworker/sendmsg,
 * serviceworker/yuyuecommit and serviceworker/submitcomment, and the user's bookings at
 * orderlist/technicanorder. Tables: "technicians", "technician_comments", "bookings".
 */
package com.lanbetra.xikou.stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

class TechnicianModule implements Module {
	private static final String SMS_PURPOSE = "technician";

	/** The prefix it is registered under: serviceworker, serivceworker or orderlist. */
	private final String prefix;

	TechnicianModule(String prefix) {
		this.prefix = prefix;
	}

	public Reply call(String action, Req req) {
		String name = prefix + "/" + action;
		if (name.equals("serviceworker/getserviceworker")) {
			return getserviceworker(req);
		} else if (name.equals("serivceworker/technicancommentlist")) {
			return commentlist(req);
		} else if (name.equals("serviceworker/sendmsg")) {
			return sendmsg(req);
		} else if (name.equals("serviceworker/yuyuecommit")) {
			return yuyuecommit(req);
		} else if (name.equals("serviceworker/submitcomment")) {
			return submitcomment(req);
		} else if (name.equals("orderlist/technicanorder")) {
			return technicanorder(req);
		}
		return null;
	}

	private Reply getserviceworker(Req req) {
		Map<String, Object> shop = IndexModule.shop(req, req.first("company_id", "store_id"));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : req.state.findAll("technicians", "store_id", (String) shop.get("store_id"))) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", t.get("id"));
			item.put("name", t.get("name"));
			item.put("imgurl", req.url(t.get("imgurl")));
			item.put("star", star(req.state, (String) t.get("id")));
			item.put("fansnum", t.get("fansnum"));
			item.put("cost", t.get("cost"));
			item.put("servicing_time", t.get("servicing_time"));
			item.put("services", t.get("services"));
			item.put("technican_synopsis", t.get("technican_synopsis"));
			item.put("serviceworker_showpic1", works(req, (String) t.get("pics")));
			list.add(item);
		}
		return new Reply(list.isEmpty() ? "该商家暂无技师" : "获取技师列表成功", list);
	}

	/** The first work as a full URL, the others as bare file names in its folder. */
	private static String works(Req req, String pics) {
		String[] names = pics == null ? new String[0] : pics.split(",");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (names[i].trim().length() > 0) {
				sb.append(sb.length() == 0 ? req.url(names[i].trim()) : "," + names[i].trim());
			}
		}
		return sb.toString();
	}

	/** The average overall rating of the technician's comments, one decimal. */
	private static String star(State state, String technicianId) {
		List<Map<String, Object>> comments = state.findAll("technician_comments", "technician_id", technicianId);
		double sum = 0;
		for (Map<String, Object> c : comments) {
			sum += State.number(c.get("total"));
		}
		return State.one(comments.isEmpty() ? 0 : sum / comments.size());
	}

	private Reply commentlist(Req req) {
		Map<String, Object> t = technician(req, req.str("technican_id"));
		List<Map<String, Object>> all = req.state.findAll("technician_comments", "technician_id", (String) t.get("id"));
		Collections.reverse(all);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : req.page(all)) {
			Map<String, Object> user = req.state.find("users", "userid", (String) c.get("userid"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("username", user == null ? "" : user.get("nick"));
			item.put("swc_content", c.get("content"));
			item.put("swc_createtime", c.get("createtime"));
			item.put("swc_totalcomment", c.get("total"));
			list.add(item);
		}
		return new Reply(list.isEmpty() ? "暂无评论" : "获取评论成功", list);
	}

	private Reply sendmsg(Req req) {
		req.state.issueSms(req.mobile("mobile"), SMS_PURPOSE);
		return new Reply("验证码已发送，请注意查收短信", null);
	}

	private Reply yuyuecommit(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> t = technician(req, req.str("technican_id"));
		String name = req.str("order_name");
		if (name.length() == 0) {
			throw new Fail(2, "请输入预约姓名");
		}
		long number = req.str("yuyue_number").matches("\\d+") ? Long.parseLong(req.str("yuyue_number")) : 0;
		if (number < 1) {
			throw new Fail(2, "预约人数不正确");
		}
		long when;
		try {
			when = new SimpleDateFormat("yyyy-MM-dd H:m", Locale.ROOT).parse(req.str("yuyuetime")).getTime() / 1000;
		} catch (ParseException e) {
			throw new Fail(2, "预约时间不正确");
		}
		String mobile = req.mobile("mobile");
		if (req.str("code").length() == 0) {
			throw new Fail(2, "请输入验证码");
		}
		String refused = req.state.useSms(mobile, SMS_PURPOSE, req.str("code"));
		if (refused != null) {
			throw new Fail(2, refused);
		}
		req.state.insert("bookings", "yuyue_id", req.state.nextId("bookings", "yuyue_id"), "userid", user.get("userid"),
				"technician_id", t.get("id"), "order_name", name, "yuyuenumber", String.valueOf(number),
				"yuyuetime", String.valueOf(when), "mobile", mobile, "createtime", State.unixNow(),
				"status", "1", "comment_status", "0");
		return new Reply("预约成功，请等待商家确认", null);
	}

	/** My bookings, newest first. */
	private Reply technicanorder(Req req) {
		Map<String, Object> user = req.user();
		List<Map<String, Object>> mine = req.state.findAll("bookings", "userid", (String) user.get("userid"));
		Collections.reverse(mine);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> b : req.page(mine)) {
			Map<String, Object> t = req.state.find("technicians", "id", (String) b.get("technician_id"));
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) t.get("store_id"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("yuyue_id", b.get("yuyue_id"));
			item.put("technican_id", t.get("id"));
			item.put("technican_name", t.get("name"));
			item.put("store_name", shop.get("name"));
			item.put("createtime", b.get("createtime"));
			item.put("yuyuetime", b.get("yuyuetime"));
			item.put("yuyuenumber", b.get("yuyuenumber"));
			item.put("head_pic", req.url(t.get("imgurl")));
			item.put("status", b.get("status"));
			item.put("comment_status", b.get("comment_status"));
			list.add(item);
		}
		return new Reply(list.isEmpty() ? "暂无技师预约" : "获取技师预约成功", list);
	}

	/** One comment per booking, by the user who booked. */
	private Reply submitcomment(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> booking = req.state.find("bookings", "yuyue_id", req.str("yuyue_id"));
		if (booking == null || !user.get("userid").equals(booking.get("userid"))) {
			throw new Fail(2, "预约不存在");
		}
		String technicianId = req.str("serviceworker_id");
		if (technicianId.length() > 0 && !technicianId.equals(booking.get("technician_id"))) {
			throw new Fail(2, "技师与预约不符");
		}
		if ("1".equals(booking.get("comment_status"))) {
			throw new Fail(2, "该预约已评论过了");
		}
		String content = req.str("swc_content");
		if (content.length() == 0) {
			throw new Fail(2, "评论内容不能为空");
		}
		req.state.insert("technician_comments", "id", req.state.nextId("technician_comments", "id"),
				"technician_id", booking.get("technician_id"), "yuyue_id", booking.get("yuyue_id"),
				"userid", user.get("userid"), "content", content, "total", rating(req, "swc_totalcomment"),
				"service", rating(req, "swc_service"), "technique", rating(req, "swc_technique"),
				"cost", State.plain(State.number(req.str("swc_cost"))), "createtime", State.unixNow());
		booking.put("comment_status", "1");
		return new Reply("评论成功，感谢您的评价", null);
	}

	private static String rating(Req req, String key) {
		return State.plain(Math.max(0, Math.min(5, State.number(req.str(key)))));
	}

	private static Map<String, Object> technician(Req req, String id) {
		Map<String, Object> t = req.state.find("technicians", "id", id);
		if (t == null) {
			throw new Fail(2, "技师不存在");
		}
		return t;
	}
}
