/*
 * Stand-in replacement server: the demand/ module (a published demand that shops accept, then the
 * user chooses one of them). Tables demands and demand_accepts; a shop accepts a demand of its
 * class at /stub/demand/accept. A demand is open ("1") until its time passes ("0", expired) or
 * a shop is chosen ("2").
 */
package com.lanbetra.xikou.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

class DemandModule implements Module {
	public Reply call(String action, Req req) {
		if (action.equals("adddamand")) {
			return add(req);
		} else if (action.equals("damandlist")) {
			return list(req);
		} else if (action.equals("damandstorelist")) {
			return storeList(req);
		} else if (action.equals("storeselect")) {
			return select(req);
		} else if (action.equals("stub/accept")) {
			return accept(req);
		}
		return null;
	}

	private Reply add(Req req) {
		Map<String, Object> user = req.user();
		if (req.str("member_name").length() == 0) {
			throw new Fail(2, "请输入您的姓名");
		}
		String mobile = req.mobile("mobile");
		Map<String, Object> cls = req.state.find("classes", "class_id", req.str("class_id"));
		Map<String, Object> sub = req.state.find("classes", "class_id", req.str("s_class_id"));
		if (cls == null || !"0".equals(cls.get("parent_class_id")) || sub == null
				|| !sub.get("parent_class_id").equals(cls.get("class_id"))) {
			throw new Fail(2, "请选择正确的分类");
		}
		if (State.number(req.str("number")) <= 0 || State.number(req.str("consumption_money")) <= 0) {
			throw new Fail(2, "请输入合法的人数和金额");
		}
		Date time;
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d H:mm", Locale.ROOT);
			in.setLenient(false);
			time = in.parse(req.str("consumption_time"));
		} catch (Exception e) {
			throw new Fail(2, "请输入合法的消费时间");
		}
		if (time.getTime() <= System.currentTimeMillis()) {
			throw new Fail(2, "消费时间已过，请重新选择");
		}
		String mallId = req.str("mall_id").length() == 0 ? "0" : req.str("mall_id");
		Map<String, Object> area = req.state.find("areas", "area_id", mallId);
		if (!mallId.equals("0") && (area == null || !area.get("city").equals(req.str("area_name")))) {
			throw new Fail(2, "所选区域不在该城市");
		}
		String refused = req.state.useSms(mobile, DemandSmsModule.PURPOSE, req.str("code"));
		if (refused != null) {
			throw new Fail(2, refused);
		}
		req.state.insert("demands", "need_id", req.state.nextId("demands", "need_id"), "userid", user.get("userid"),
				"member_name", req.str("member_name"), "mobile", mobile, "class_id", cls.get("class_id"),
				"s_class_id", sub.get("class_id"), "number", String.valueOf((int) State.number(req.str("number"))),
				"consumption_money", String.format(Locale.ROOT, "%.2f", State.number(req.str("consumption_money"))),
				"consumption_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(time),
				"area_name", req.str("area_name"), "mall_id", mallId, "need_desc", req.str("need_desc"),
				"createtime", State.now(), "status", "1");
		return new Reply("需求发布成功", null);
	}

	/** type 1: every published demand; type 2: mine. Newest first. */
	private Reply list(Req req) {
		Map<String, Object> user = req.user();
		List<Map<String, Object>> rows = "2".equals(req.str("type"))
				? req.state.findAll("demands", "userid", (String) user.get("userid"))
				: new ArrayList<Map<String, Object>>(req.state.table("demands"));
		Collections.reverse(rows);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> demand : req.page(rows)) {
			Map<String, Object> owner = req.state.find("users", "userid", (String) demand.get("userid"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("need_id", demand.get("need_id"));
			item.put("status", status(demand));
			item.put("createtime", demand.get("createtime"));
			item.put("number", demand.get("number"));
			item.put("consumption_money", demand.get("consumption_money"));
			item.put("consumption_time", demand.get("consumption_time"));
			item.put("member_name", demand.get("member_name"));
			item.put("count", String.valueOf(req.state.findAll("demand_accepts", "need_id", (String) demand.get("need_id")).size()));
			item.put("avatar", owner == null ? "" : req.url(owner.get("avatar")));
			list.add(item);
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("list", list);
		return new Reply("获取成功", d);
	}

	/** The shops that accepted one of my demands, in the order they accepted. */
	private Reply storeList(Req req) {
		Map<String, Object> demand = own(req);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> acc : req.page(req.state.findAll("demand_accepts", "need_id", (String) demand.get("need_id")))) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) acc.get("store_id"));
			String distance = IndexModule.distance(req, shop);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("store_id", shop.get("store_id"));
			item.put("need_id", demand.get("need_id"));
			item.put("store_name", shop.get("name"));
			item.put("class_name", IndexModule.className(req.state, shop));
			item.put("person_consume", shop.get("person_consume"));
			item.put("mobile", shop.get("mobile"));
			item.put("createtime", acc.get("createtime"));
			item.put("address", shop.get("addr"));
			item.put("distance", distance.length() == 0 ? "0" : distance);
			item.put("pic", req.url(shop.get("pic")));
			for (String key : new String[] {"comment_service", "comment_taste", "comment_environment",
					"comment_price_performance_ratio"}) {
				item.put(key, shop.get(key));
			}
			item.put("flag", acc.get("flag"));
			list.add(item);
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("list", list);
		return new Reply("获取成功", d);
	}

	/** Chooses one of the shops that accepted my open demand. */
	private Reply select(Req req) {
		Map<String, Object> demand = own(req);
		if (!"1".equals(status(demand))) {
			throw new Fail(2, "2".equals(demand.get("status")) ? "您已经选择过商家了" : "需求已过期");
		}
		for (Map<String, Object> acc : req.state.findAll("demand_accepts", "need_id", (String) demand.get("need_id"))) {
			if (acc.get("store_id").equals(req.str("store_id"))) {
				acc.put("flag", "1");
				demand.put("status", "2");
				return new Reply("下单成功", null);
			}
		}
		throw new Fail(2, "该商家没有接这个需求");
	}

	/** Merchant: a shop of the demand's class accepts an open demand, once. */
	private Reply accept(Req req) {
		Map<String, Object> demand = req.state.find("demands", "need_id", req.str("need_id"));
		Map<String, Object> shop = req.state.find("shops", "store_id", req.str("store_id"));
		if (demand == null || shop == null) {
			throw new Fail(2, "需求或商家不存在");
		}
		if (!"1".equals(status(demand))) {
			throw new Fail(2, "需求已关闭");
		}
		if (!shop.get("class_id").equals(demand.get("class_id"))) {
			throw new Fail(2, "需求不属于该商家的分类");
		}
		for (Map<String, Object> acc : req.state.findAll("demand_accepts", "need_id", (String) demand.get("need_id"))) {
			if (acc.get("store_id").equals(shop.get("store_id"))) {
				throw new Fail(2, "已经接过这个需求");
			}
		}
		req.state.insert("demand_accepts", "need_id", demand.get("need_id"), "store_id", shop.get("store_id"),
				"createtime", State.now(), "flag", "0");
		return new Reply("接单成功", null);
	}

	private static Map<String, Object> own(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> demand = req.state.find("demands", "need_id", req.str("need_id"));
		if (demand == null || !demand.get("userid").equals(user.get("userid"))) {
			throw new Fail(2, "需求不存在");
		}
		return demand;
	}

	/** The stored status, except that an open demand whose time has passed is expired ("0"). */
	private static String status(Map<String, Object> demand) {
		if ("1".equals(demand.get("status"))) {
			try {
				Date time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse((String) demand.get("consumption_time"));
				if (time.getTime() <= System.currentTimeMillis()) {
					return "0";
				}
			} catch (Exception e) {
				return "0";
			}
		}
		return (String) demand.get("status");
	}
}
