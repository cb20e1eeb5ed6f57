/*
 * Stand-in replacement server: the user/ calls of "my records" (spending, coins, gold, follows, my
 * comments, the users I referred, messages), all read from the stored tables that paying,
 * sharing, commenting and joining write. The merchant confirms or closes a spending record at
 * /stub/user/confirmpay and /stub/user/closepay (field id).
 */
package com.lanbetra.xikou.stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

class RecordsModule implements Module {
	/** The share of a confirmed payment that the payer's referrer earns in gold. */
	static final double COMMISSION = 0.05;
	private static final String[] GRADE_NAMES = {"非会员", "金卡会员", "铂金会员", "钻石会员"};
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	public Reply call(String action, Req req) {
		if (action.equals("xiaofei")) {
			return xiaofei(req);
		} else if (action.equals("kblist")) {
			return kblist(req);
		} else if (action.equals("gold_cost_detail")) {
			return goldCostDetail(req);
		} else if (action.equals("focus")) {
			return focus(req);
		} else if (action.equals("commentlist")) {
			return commentlist(req);
		} else if (action.equals("relation_user_list")) {
			return relationUserList(req);
		} else if (action.equals("getmsglist")) {
			return getmsglist(req);
		} else if (action.equals("readmsg")) {
			return readmsg(req);
		} else if (action.equals("stub/confirmpay")) {
			return settle(req, true);
		} else if (action.equals("stub/closepay")) {
			return settle(req, false);
		}
		return null;
	}

	// ---- spending, coins, gold

	/** My spending records of one status (1 confirmed, 0 unconfirmed, 2 closed), newest first. */
	private Reply xiaofei(Req req) {
		String userid = (String) req.user().get("userid");
		String status = req.str("status").length() == 0 ? "1" : req.str("status");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : req.state.findAll("payments", "userid", userid)) {
			if (status.equals(p.get("status"))) {
				found.add(p);
			}
		}
		newestFirst(found, "createtime");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : req.page(found)) {
			list.add(IndexModule.pick(p, "id", "company_id", "store_name", "money", "zkmoney", "zhekou", "bdzmoney",
					"createtime", "status", "commented"));
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("list", list);
		return new Reply(list.isEmpty() ? "暂无消费记录" : "获取消费记录成功", d);
	}

	/** My coin ledger within the range (week, month, three_month, all), newest first. */
	private Reply kblist(Req req) {
		String userid = (String) req.user().get("userid");
		String range = req.str("search_type");
		int days = range.equals("week") ? 7 : range.equals("month") ? 30 : range.equals("three_month") ? 90 : 0;
		if (days == 0 && !range.equals("all") && range.length() > 0) {
			throw new Fail(2, "查询时间范围不正确");
		}
		long from = days == 0 ? Long.MIN_VALUE : System.currentTimeMillis() - days * DAY_MS;
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : req.state.findAll("kb", "userid", userid)) {
			if (millis(row.get("createtime")) >= from) {
				found.add(row);
			}
		}
		newestFirst(found, "createtime");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : req.page(found)) {
			list.add(IndexModule.pick(row, "mark", "kb", "createtime"));
		}
		return new Reply(list.isEmpty() ? "暂无喜扣币记录" : "获取喜扣币记录成功", list);
	}

	/** My gold ledger: cost_class 0 all, 1 spent at shops, 2 commission on friends' spending. */
	private Reply goldCostDetail(Req req) {
		String userid = (String) req.user().get("userid");
		String cls = req.str("cost_class").length() == 0 ? "0" : req.str("cost_class");
		if (!cls.equals("0") && !cls.equals("1") && !cls.equals("2")) {
			throw new Fail(2, "金币明细类型不正确");
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : req.state.findAll("gold", "userid", userid)) {
			if (cls.equals("0") || cls.equals(row.get("cost_class"))) {
				found.add(row);
			}
		}
		newestFirst(found, "cost_time");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : req.page(found)) {
			Map<String, Object> item = IndexModule.pick(row, "cost_class", "gold", "cost_time", "shoper_name", "username");
			item.put("shoper_logo", req.url(row.get("shoper_logo")));
			item.put("avatar", req.url(row.get("avatar")));
			list.add(item);
		}
		return new Reply(list.isEmpty() ? "暂无金币记录" : "获取金币记录成功", list);
	}

	/**
	 * The merchant confirms (status 1) or closes (status 2) an unconfirmed record. Confirming
	 * pays the payer's referrer a gold commission; closing gives back the coins and gold spent.
	 */
	private Reply settle(Req req, boolean confirm) {
		Map<String, Object> p = req.state.find("payments", "id", req.str("id"));
		if (p == null) {
			throw new Fail(2, "消费记录不存在");
		}
		if (!"0".equals(p.get("status"))) {
			throw new Fail(2, "该消费记录已处理");
		}
		Map<String, Object> payer = req.state.find("users", "userid", (String) p.get("userid"));
		String now = State.now();
		if (confirm) {
			p.put("status", "1");
			Map<String, Object> ref = req.state.find("referrals", "userid", (String) p.get("userid"));
			Map<String, Object> referrer = ref == null ? null : req.state.find("users", "userid", (String) ref.get("referrer"));
			double gold = Math.round(State.number(p.get("paymoneyval")) * COMMISSION * 100) / 100.0;
			if (referrer != null && gold > 0) {
				referrer.put("gold", State.plain(State.number(referrer.get("gold")) + gold));
				req.state.insert("gold", "id", req.state.nextId("gold", "id"), "userid", referrer.get("userid"),
						"cost_class", "2", "gold", "+" + State.plain(gold), "username", payer.get("nick"),
						"avatar", payer.get("avatar"), "shoper_name", p.get("store_name"), "shoper_logo", "",
						"cost_time", now);
			}
			return new Reply("消费已确认", null);
		}
		p.put("status", "2");
		long kb = (long) State.number(p.get("costkb"));
		double gold = State.number(p.get("use_gold"));
		if (kb > 0) {
			payer.put("kb", String.valueOf((long) State.number(payer.get("kb")) + kb));
			req.state.insert("kb", "id", req.state.nextId("kb", "id"), "userid", payer.get("userid"),
					"mark", "在" + p.get("store_name") + "的消费已关闭，退回", "kb", String.valueOf(kb), "createtime", now);
		}
		if (gold > 0) {
			payer.put("gold", State.plain(State.number(payer.get("gold")) + gold));
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) p.get("company_id"));
			req.state.insert("gold", "id", req.state.nextId("gold", "id"), "userid", payer.get("userid"),
					"cost_class", "1", "gold", "+" + State.plain(gold), "shoper_name", p.get("store_name"),
					"shoper_logo", shop == null ? "" : shop.get("logo"), "cost_time", now);
		}
		return new Reply("消费记录已关闭", null);
	}

	// ---- follows and my comments

	/** The shops I follow, the latest followed first. */
	private Reply focus(Req req) {
		String userid = (String) req.user().get("userid");
		List<Map<String, Object>> follows = req.state.findAll("follows", "userid", userid);
		newestFirst(follows, "createtime");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : req.page(follows)) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) f.get("store_id"));
			if (shop == null) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("company_id", shop.get("store_id"));
			item.put("name", shop.get("name"));
			item.put("silverDiscount", shop.get("silverDiscount"));
			item.put("telephone", shop.get("telephone"));
			item.put("addr", shop.get("addr"));
			item.put("icon", req.url(shop.get("logo")));
			item.put("star", shop.get("star"));
			list.add(item);
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("list", list);
		return new Reply(list.isEmpty() ? "您还没有关注商家" : "获取关注记录成功", d);
	}

	/** The comments I wrote, newest first; the shop logo is a path on the image host. */
	private Reply commentlist(Req req) {
		String userid = (String) req.user().get("userid");
		List<Map<String, Object>> mine = req.state.findAll("comments", "userid", userid);
		Collections.sort(mine, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = Double.compare(State.number(b.get("createtime")), State.number(a.get("createtime")));
				return c != 0 ? c : Double.compare(State.number(b.get("id")), State.number(a.get("id")));
			}
		});
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : req.page(mine)) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) c.get("store_id"));
			Map<String, Object> item = IndexModule.pick(c, "comment_service", "comment_taste", "comment_environment",
					"comment_price_performance_ratio");
			item.put("logo", shop == null ? "" : "/img/" + shop.get("logo"));
			item.put("store_name", shop == null ? "" : shop.get("name"));
			item.put("comment", c.get("comment_content"));
			item.put("add_time", c.get("createtime"));
			list.add(item);
		}
		return new Reply(list.isEmpty() ? "您还没有发表过评论" : "获取评论记录成功", list);
	}

	// ---- the users I referred

	/** relation_type 1: the customers (客官) I referred; 2: the merchants (小二) I referred. */
	private Reply relationUserList(Req req) {
		String userid = (String) req.user().get("userid");
		String type = req.str("relation_type");
		if (!type.equals("1") && !type.equals("2")) {
			throw new Fail(2, "推荐关系类型不正确");
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> user : req.page(referred(req.state, userid, type))) {
			String id = (String) user.get("userid");
			int grade = 0;
			for (Map<String, Object> m : req.state.findAll("members", "userid", id)) {
				grade = Math.max(grade, Math.min(3, (int) State.number(m.get("grade"))));
			}
			int trades = 0;
			for (Map<String, Object> p : req.state.findAll("payments", "userid", id)) {
				trades += "1".equals(p.get("status")) ? 1 : 0;
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("username", user.get("nick"));
			item.put("mobile", user.get("mobile"));
			item.put("grade", GRADE_NAMES[grade]);
			item.put("gender", user.get("sex"));
			item.put("avatar", req.url(user.get("avatar")));
			item.put("roar_trade_num", String.valueOf(trades));
			list.add(item);
		}
		return new Reply(list.isEmpty() ? "暂无推荐用户" : "获取推荐用户成功", list);
	}

	/** The users of one relation_type that the user referred, newest first. */
	static List<Map<String, Object>> referred(State state, String userid, String type) {
		List<Map<String, Object>> refs = state.findAll("referrals", "referrer", userid);
		newestFirst(refs, "createtime");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> ref : refs) {
			Map<String, Object> user = state.find("users", "userid", (String) ref.get("userid"));
			if (user != null && type.equals("1".equals(user.get("is_store")) ? "2" : "1")) {
				found.add(user);
			}
		}
		return found;
	}

	// ---- messages

	/**
	 * The messages to me and to everyone, newest first, each with whether I read it and my points.
	 * With de_time (the activities list, milliseconds) only those not expired by then, as a bare
	 * list; without it all of them under "list".
	 */
	private Reply getmsglist(Req req) {
		Map<String, Object> user = req.user();
		String userid = (String) user.get("userid");
		boolean activities = req.params.containsKey("de_time");
		long now = (long) State.number(req.str("de_time"));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : req.state.table("messages")) {
			boolean mine = "".equals(m.get("userid")) || userid.equals(m.get("userid"));
			if (mine && (!activities || State.number(m.get("expire_time")) > now)) {
				found.add(m);
			}
		}
		newestFirst(found, "createtime");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : req.page(found)) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) m.get("store_id"));
			Map<String, Object> item = IndexModule.pick(m, "id", "title", "shareinfo", "summary", "expire_time");
			item.put("store_name", shop == null ? "喜扣" : shop.get("name"));
			item.put("logo", req.url(shop == null ? "xikou_logo.png" : shop.get("logo")));
			item.put("is_read", read(req.state, userid, (String) m.get("id")) ? "1" : "0");
			item.put("jifen", user.get("jifen"));
			list.add(item);
		}
		if (activities) {
			return new Reply(list.isEmpty() ? "暂无活动" : "获取活动成功", list);
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("list", list);
		return new Reply(list.isEmpty() ? "暂无消息" : "获取消息成功", d);
	}

	/** Marks one of my messages read; a message read before is refused, so no count drops twice. */
	private Reply readmsg(Req req) {
		String userid = (String) req.user().get("userid");
		String id = req.str("app_message_put_id");
		Map<String, Object> m = req.state.find("messages", "id", id);
		if (m == null || !("".equals(m.get("userid")) || userid.equals(m.get("userid")))) {
			throw new Fail(2, "消息不存在");
		}
		if (read(req.state, userid, id)) {
			throw new Fail(2, "消息已读");
		}
		req.state.insert("message_reads", "userid", userid, "msg_id", id, "createtime", State.now());
		return new Reply("消息已读", null);
	}

	static boolean read(State state, String userid, String msgId) {
		for (Map<String, Object> r : state.findAll("message_reads", "userid", userid)) {
			if (msgId.equals(r.get("msg_id"))) {
				return true;
			}
		}
		return false;
	}

	// ---- helpers

	/** Sorts by the "yyyy-MM-dd HH:mm:ss" time, newest first; ties keep the later row first. */
	private static void newestFirst(List<Map<String, Object>> rows, final String key) {
		Collections.reverse(rows);
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Long.compare(millis(b.get(key)), millis(a.get(key)));
			}
		});
	}

	private static long millis(Object time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(String.valueOf(time)).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
