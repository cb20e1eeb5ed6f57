/*
 * Stand-in replacement server: the user/ module (login, sign-up and password reset with SMS
 * codes, joining a store as a member, paying at a store with coins and gold, commenting).
 */
package com.lanbetra.xikou.stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;
import com.lanbetra.xikou.stubserver.StubServer.Upload;

class UserModule implements Module {
	private static final String[] GRADE_NAMES = {"非会员", "金卡会员", "铂金会员", "钻石会员"};

	public Reply call(String action, Req req) {
		if (action.equals("logincheck")) {
			return logincheck(req);
		} else if (action.equals("smscode")) {
			return smscode(req);
		} else if (action.equals("registersave")) {
			return registersave(req);
		} else if (action.equals("yzhm")) {
			return yzhm(req);
		} else if (action.equals("resetpwd")) {
			return resetpwd(req);
		} else if (action.equals("joinmember")) {
			return joinmember(req);
		} else if (action.equals("userpay")) {
			return userpay(req);
		} else if (action.equals("saveuserpay")) {
			return saveuserpay(req);
		} else if (action.equals("dianping")) {
			return dianping(req);
		}
		return null;
	}

	// ---- account

	private Reply logincheck(Req req) {
		Map<String, Object> user = req.state.find("users", "mobile", req.str("mobile"));
		if (user == null) {
			throw new Fail(2, "该手机号尚未注册");
		}
		if (!State.hash(raw(req, "pwd")).equals(user.get("password"))) {
			throw new Fail(3, "密码错误，请重新输入");
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("userid", user.get("userid"));
		d.put("token", req.state.issueToken((String) user.get("userid")));
		d.put("is_store", (int) State.number(user.get("is_store")));
		d.put("is_member", (int) State.number(user.get("is_member")));
		d.put("store_info", user.get("store_info"));
		d.put("user_name", user.get("nick"));
		d.put("store_id", user.get("store_id"));
		return new Reply("登录成功", d);
	}

	private Reply smscode(Req req) {
		String mobile = req.mobile("mobile");
		if (req.state.find("users", "mobile", mobile) != null) {
			throw new Fail(2, "该手机号已注册，请直接登录");
		}
		req.state.issueSms(mobile, "register");
		return new Reply("验证码已发送，请注意查收短信", null);
	}

	private Reply registersave(Req req) {
		String mobile = req.mobile("mobile");
		if (req.state.find("users", "mobile", mobile) != null) {
			throw new Fail(2, "该手机号已注册，请直接登录");
		}
		String password = raw(req, "password");
		checkPassword(password);
		String refused = req.state.useSms(mobile, "register", req.str("yzm"));
		if (refused != null) {
			throw new Fail(3, refused);
		}
		String userid = req.state.nextId("users", "userid");
		String nick = req.str("nick").length() > 0 ? req.str("nick") : "喜扣用户" + mobile.substring(7);
		String avatar = "";
		Upload head = req.files.get("headFile");
		if (head != null && head.bytes.length > 0) {
			avatar = "/upload/" + req.state.saveUpload("head" + userid, head.filename, head.bytes);
		}
		req.state.insert("users", "userid", userid, "mobile", mobile, "password", State.hash(password),
				"nick", nick, "avatar", avatar, "sex", "", "address", "", "industry", "", "borndate", "",
				"kb", "0", "gold", "0", "jifen", "0", "is_store", "0", "is_member", "1", "store_id", "",
				"store_info", "", "regtime", State.now());
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("token", req.state.issueToken(userid));
		d.put("userid", userid);
		return new Reply("注册成功", d);
	}

	private Reply yzhm(Req req) {
		String mobile = req.mobile("mobile");
		if (req.state.find("users", "mobile", mobile) == null) {
			throw new Fail(2, "该手机号尚未注册");
		}
		req.state.issueSms(mobile, "reset");
		return new Reply("验证码已发送，请注意查收短信", null);
	}

	private Reply resetpwd(Req req) {
		String mobile = req.mobile("mobile");
		Map<String, Object> user = req.state.find("users", "mobile", mobile);
		if (user == null) {
			throw new Fail(2, "该手机号尚未注册");
		}
		String password = raw(req, "npwd");
		checkPassword(password);
		String refused = req.state.useSms(mobile, "reset", req.str("yzm"));
		if (refused != null) {
			throw new Fail(3, refused);
		}
		user.put("password", State.hash(password));
		req.state.dropTokens((String) user.get("userid"));
		return new Reply("密码重置成功，请用新密码登录", null);
	}

	// ---- membership and paying

	private Reply joinmember(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> shop = IndexModule.shop(req, req.first("companyid", "company_id", "store_id"));
		if (membership(req, user, shop) != null) {
			throw new Fail(2, "您已经是" + shop.get("name") + "的会员了");
		}
		String storeId = (String) shop.get("store_id");
		String userid = (String) user.get("userid");
		req.state.insert("members", "userid", userid, "store_id", storeId, "grade", "1",
				"cardnumber", String.format("XK%04d%05d", Integer.parseInt(storeId), Integer.parseInt(userid)),
				"createtime", State.now());
		return new Reply("加入会员成功，您已成为" + shop.get("name") + "的" + GRADE_NAMES[1], null);
	}

	private Reply userpay(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> shop = IndexModule.shop(req, req.first("companyid", "company_id", "store_id"));
		return new Reply("计算成功", quote(req, user, shop));
	}

	private Reply saveuserpay(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> shop = IndexModule.shop(req, req.first("companyid", "company_id", "store_id"));
		Map<String, Object> q = quote(req, user, shop);
		long costkb = Math.round(State.number(req.str("costkb")));
		double gold = Math.max(0, State.number(req.str("use_gold")));
		long userkb = (long) State.number(user.get("kb"));
		double usergold = State.number(user.get("gold"));
		if (costkb < 0) {
			throw new Fail(2, "喜扣币数量不正确");
		}
		if (costkb > userkb) {
			throw new Fail(4, "喜扣币余额不足，当前只有" + userkb + "个喜扣币");
		}
		if (gold > usergold) {
			throw new Fail(5, "金币余额不足，当前只有" + State.plain(usergold) + "个金币");
		}
		String userid = (String) user.get("userid");
		String now = State.now();
		if (costkb > 0) {
			user.put("kb", String.valueOf(userkb - costkb));
			req.state.insert("kb", "id", req.state.nextId("kb", "id"), "userid", userid,
					"mark", "在" + shop.get("name") + "消费抵扣", "kb", "-" + costkb, "createtime", now);
		}
		if (gold > 0) {
			user.put("gold", State.plain(usergold - gold));
			req.state.insert("gold", "id", req.state.nextId("gold", "id"), "userid", userid, "cost_class", "1",
					"gold", "-" + State.plain(gold), "shoper_name", shop.get("name"), "shoper_logo", shop.get("logo"),
					"cost_time", now);
		}
		String id = req.state.nextId("payments", "id");
		String pay = req.str("paymoneyval").length() > 0 ? req.str("paymoneyval") : (String) q.get("zk_money");
		req.state.insert("payments", "id", id, "userid", userid, "company_id", shop.get("store_id"),
				"store_name", shop.get("name"), "money", State.plain(State.number(req.str("money"))),
				"bdzmoney", State.plain(Math.max(0, State.number(req.first("bdz_money", "budazhe_money")))),
				"zkmoney", q.get("zk_money"), "zhekou", q.get("zk"), "paymoneyval", pay,
				"costkb", String.valueOf(costkb), "use_gold", State.plain(gold), "js_money", req.str("js_money"),
				"pay_class", req.str("pay_class"), "status", "0", "commented", "0", "createtime", now);
		shop.put("sales", String.valueOf((long) State.number(shop.get("sales")) + 1));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("id", id);
		d.put("userkb", user.get("kb"));
		d.put("gold", user.get("gold"));
		return new Reply("提交成功，请联系商家确认消费", d);
	}

	/**
	 * What I pay at the shop: the discounted part (money minus the non-discounted part) at my
	 * member grade's rate (member_zkN, "8.5" = 85%), full price for a non-member. The coins needed
	 * are the saving.
	 */
	private Map<String, Object> quote(Req req, Map<String, Object> user, Map<String, Object> shop) {
		double money = State.number(req.str("money"));
		if (money <= 0) {
			throw new Fail(2, "请输入正确的消费金额");
		}
		double bdz = Math.max(0, State.number(req.first("budazhe_money", "bdz_money")));
		if (bdz > money) {
			throw new Fail(2, "不打折金额不能大于消费总额");
		}
		Map<String, Object> member = membership(req, user, shop);
		int grade = member == null ? 0 : Math.max(1, Math.min(3, (int) State.number(member.get("grade"))));
		String zk = grade == 0 ? "10" : (String) shop.get("member_zk" + grade);
		double rate = State.number(zk) <= 0 ? 1 : State.number(zk) / 10;
		long zkMoney = (long) Math.ceil(bdz + (money - bdz) * rate - 1e-9);
		long needKb = Math.max(0, (long) Math.floor(money - zkMoney + 1e-9));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("gradename", GRADE_NAMES[grade]);
		d.put("zk", zk);
		d.put("zk_money", String.valueOf(zkMoney));
		d.put("need_kb", String.valueOf(needKb));
		d.put("userkb", String.valueOf((long) State.number(user.get("kb"))));
		d.put("gold", user.get("gold"));
		return d;
	}

	private Map<String, Object> membership(Req req, Map<String, Object> user, Map<String, Object> shop) {
		for (Map<String, Object> m : req.state.findAll("members", "userid", (String) user.get("userid"))) {
			if (shop.get("store_id").equals(m.get("store_id"))) {
				return m;
			}
		}
		return null;
	}

	// ---- comments

	/**
	 * comment_types 1 comments on the store (companyid); 2 on my consumption record (orderid),
	 * which is then marked commented; 3 on my used group order (order_id), then marked commented.
	 */
	private Reply dianping(Req req) {
		Map<String, Object> user = req.user();
		String type = req.first("comment_types", "comment_type");
		Map<String, Object> record = null;
		if (type.equals("2")) {
			record = req.state.find("payments", "id", req.first("orderid", "order_id"));
			if (record == null || !user.get("userid").equals(record.get("userid"))) {
				throw new Fail(2, "消费记录不存在");
			}
			if ("1".equals(record.get("commented"))) {
				throw new Fail(2, "这笔消费已经评价过了");
			}
		} else if (type.equals("3")) {
			record = GroupBuyModule.myOrder(req, user, req.first("order_id", "orderid"));
			if ("1".equals(record.get("state")) || "1".equals(record.get("comment_status"))) {
				throw new Fail(2, "1".equals(record.get("state")) ? "订单尚未消费，暂不能评价" : "这个团购订单已经评价过了");
			}
		} else if (!type.equals("1")) {
			throw new Fail(2, "评论类型不正确");
		}
		String storeId = record != null ? (String) record.get(type.equals("3") ? "store_id" : "company_id") : req.first("companyid", "company_id", "store_id");
		Map<String, Object> shop = IndexModule.shop(req, storeId);
		// a group comment's comment_all is its stars (0-5): 4-5 满意 (3), 3 一般 (2), 1-2 不满意 (1)
		double all = State.number(req.str("comment_all"));
		int level = type.equals("3") ? (all >= 4 ? 3 : all >= 3 ? 2 : all >= 1 ? 1 : 0) : (int) Math.round(all);
		if (level < 1 || level > 3) {
			throw new Fail(2, "请选择满意度");
		}
		String content = req.str("comment_content");
		if (content.length() == 0) {
			throw new Fail(2, "评论内容不能为空");
		}
		double service = rating(req, "service");
		double taste = rating(req, "taste");
		double environment = rating(req, "environment");
		double ratio = rating(req, "price_performance_ratio");
		String createtime = State.unixNow();
		req.state.insert("comments", "id", req.state.nextId("comments", "id"), "store_id", storeId,
				"userid", user.get("userid"), "username", user.get("nick"), "comment_types", type,
				"order_id", req.first("orderid", "order_id"), "comment_service", State.one(service),
				"comment_taste", State.one(taste), "comment_environment", State.one(environment),
				"comment_price_performance_ratio", State.one(ratio),
				"comment_overal", State.one((service + taste + environment + ratio) / 4),
				"comment_all", String.valueOf(level), "comment_content", content, "comment_photo", "",
				"createtime", createtime);
		if (record != null) {
			record.put(type.equals("3") ? "comment_status" : "commented", "1");
		}
		req.state.updateRatings(shop);
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("createtime", createtime);
		d.put("username", user.get("nick"));
		d.put("count", shop.get("comment_count"));
		return new Reply("评论成功，感谢您的点评", d);
	}

	private static double rating(Req req, String key) {
		return Math.max(0, Math.min(5, State.number(req.str(key))));
	}

	// ---- helpers

	/** The untrimmed field, "" when absent (passwords keep their spaces). */
	private static String raw(Req req, String key) {
		String value = req.params.get(key);
		return value == null ? "" : value;
	}

	private static void checkPassword(String password) {
		if (password.length() < 6 || password.length() > 32) {
			throw new Fail(2, "密码长度应为6-32位");
		}
	}
}
