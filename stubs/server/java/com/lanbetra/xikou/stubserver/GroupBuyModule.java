/*
 * Stand-in replacement server: group buys. Under index/: the deal list (tuanlist), one deal
 * (tuandetail), the SMS code for buying (sendmsg) and buying (groupcommit). Under orderlist/: my
 * group orders by state (tuanorder), and for the shop, at /stub/orderlist/tuanstate, marking an
 * unpaid order used (3) or void (2).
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

class GroupBuyModule implements Module {
	/** The SMS purpose of a group-buy order's code. */
	static final String SMS_PURPOSE = "groupbuy";

	public Reply call(String action, Req req) {
		if (action.equals("tuanlist")) {
			return tuanlist(req);
		} else if (action.equals("tuandetail")) {
			return tuandetail(req);
		} else if (action.equals("sendmsg")) {
			return sendmsg(req);
		} else if (action.equals("groupcommit")) {
			return groupcommit(req);
		} else if (action.equals("tuanorder")) {
			return tuanorder(req);
		} else if (action.equals("stub/tuanstate")) {
			return tuanstate(req);
		}
		return null;
	}

	/** Deals by store, city, area, class and shop name; sorted by distance, price, orgprice or number. */
	private Reply tuanlist(final Req req) {
		String storeId = req.str("store_id");
		String city = req.str("location_c");
		String area = req.str("location_a");
		String cls = req.str("cls_id");
		String name = req.str("company_name");
		final String sort = req.str("sort");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> deal : req.state.table("deals")) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) deal.get("store_id"));
			if (shop == null || storeId.length() > 0 && !storeId.equals(shop.get("store_id"))) {
				continue;
			}
			if (storeId.length() == 0 && city.length() > 0 && !IndexModule.sameCity(city, shop.get("city"))) {
				continue;
			}
			if (area.length() > 0 && !area.startsWith("全") && !area.equals(IndexModule.areaName(req.state, shop))) {
				continue;
			}
			if (cls.length() > 0 && !cls.equals("0") && !cls.equals(shop.get("class_id")) && !cls.equals(shop.get("s_class_id"))) {
				continue;
			}
			if (name.length() > 0 && !String.valueOf(shop.get("name")).contains(name)) {
				continue;
			}
			found.add(deal);
		}
		Collections.sort(found, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c;
				if (sort.equals("price")) {
					c = Double.compare(State.number(a.get("group_price")), State.number(b.get("group_price")));
				} else if (sort.equals("orgprice")) {
					c = Double.compare(State.number(a.get("orgprice")), State.number(b.get("orgprice")));
				} else if (sort.equals("number")) {
					c = Double.compare(State.number(b.get("buyer_num")), State.number(a.get("buyer_num")));
				} else {
					c = Double.compare(IndexModule.farStore(req, a), IndexModule.farStore(req, b));
				}
				return c != 0 ? c : Double.compare(State.number(a.get("group_id")), State.number(b.get("group_id")));
			}
		});
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> deal : req.page(found)) {
			list.add(dealItem(req, deal));
		}
		return new Reply(list.isEmpty() ? "暂无团购" : "获取团购列表成功", list);
	}

	/** One deal with its shop's address and phone, its text and the shop's latest comment. */
	private Reply tuandetail(Req req) {
		Map<String, Object> deal = deal(req, req.str("group_id"));
		Map<String, Object> shop = req.state.find("shops", "store_id", (String) deal.get("store_id"));
		Map<String, Object> d = dealItem(req, deal);
		d.put("pic", req.url(deal.get("pic")));
		d.put("telephone", shop.get("telephone"));
		d.put("intro", deal.get("intro"));
		d.put("help", deal.get("help"));
		d.put("comment_count", shop.get("comment_count"));
		Map<String, Object> latest = null;
		for (Map<String, Object> c : req.state.findAll("comments", "store_id", (String) shop.get("store_id"))) {
			if (latest == null || State.number(c.get("createtime")) >= State.number(latest.get("createtime"))) {
				latest = c;
			}
		}
		d.put("comment_username", latest == null ? "" : latest.get("username"));
		d.put("comment_content", latest == null ? "" : latest.get("comment_content"));
		return new Reply("获取团购详情成功", d);
	}

	private Reply sendmsg(Req req) {
		String mobile = req.mobile("mobile");
		req.state.issueSms(mobile, SMS_PURPOSE);
		return new Reply("验证码已发送到" + mobile + "，10分钟内有效", null);
	}

	/** Buys group_number of the deal: within the per-person limit (counting my earlier orders) and the stock. */
	private Reply groupcommit(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> deal = deal(req, req.str("group_id"));
		int number = (int) State.number(req.str("group_number"));
		if (number < 1) {
			throw new Fail(2, "请选择购买数量");
		}
		int bought = 0;
		for (Map<String, Object> order : req.state.findAll("tuanorders", "userid", (String) user.get("userid"))) {
			if (deal.get("group_id").equals(order.get("group_id")) && !"2".equals(order.get("state"))) {
				bought += (int) State.number(order.get("number"));
			}
		}
		int limit = (int) State.number(deal.get("group_limit"));
		if (bought + number > limit) {
			throw new Fail(2, "每人最多只能买" + limit + "个，您已买过" + bought + "个");
		}
		int surplus = (int) State.number(deal.get("surplus_number"));
		if (number > surplus) {
			throw new Fail(2, surplus == 0 ? "团购数量不足" : "本次团购剩余" + surplus + "个");
		}
		String mobile = req.str("mobile");
		String refused = req.state.useSms(mobile, SMS_PURPOSE, req.str("code"));
		if (refused != null) {
			throw new Fail(2, refused);
		}
		deal.put("surplus_number", String.valueOf(surplus - number));
		deal.put("buyer_num", String.valueOf((long) State.number(deal.get("buyer_num")) + number));
		String id = req.state.nextId("tuanorders", "order_id");
		String sn = "T" + new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()) + String.format("%04d", Long.parseLong(id));
		Map<String, Object> order = req.state.insert("tuanorders", "order_id", id, "order_sn", sn,
				"userid", user.get("userid"), "group_id", deal.get("group_id"), "store_id", deal.get("store_id"),
				"number", number, "mobile", mobile, "price", State.plain(State.number(deal.get("group_price")) * number),
				"state", "1", "comment_status", "0", "add_time", State.unixNow());
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("order_id", id);
		d.put("order_sn", sn);
		d.put("price", order.get("price"));
		return new Reply("抢购成功，订单号" + sn, d);
	}

	/** My group orders, newest first; state "" means all. */
	private Reply tuanorder(Req req) {
		Map<String, Object> user = req.user();
		String state = req.str("state");
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> order : req.state.findAll("tuanorders", "userid", (String) user.get("userid"))) {
			if (state.length() == 0 || state.equals(order.get("state"))) {
				mine.add(0, order);
			}
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> order : req.page(mine)) {
			Map<String, Object> deal = req.state.find("deals", "group_id", (String) order.get("group_id"));
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) order.get("store_id"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			for (String key : new String[] {"order_id", "order_sn", "add_time", "store_id", "group_id", "number",
					"price", "state", "comment_status"}) {
				item.put(key, order.get(key));
			}
			item.put("store_name", shop.get("name"));
			item.put("group_name", deal.get("group_name"));
			item.put("group_pic", req.url(deal.get("icon")));
			list.add(item);
		}
		return new Reply(list.isEmpty() ? "暂无团购订单" : "获取团购订单成功", list);
	}

	/** The shop marks an unpaid order used (state 3) or void (state 2, the stock comes back). */
	private Reply tuanstate(Req req) {
		Map<String, Object> order = req.state.find("tuanorders", "order_id", req.str("order_id"));
		if (order == null) {
			throw new Fail(2, "订单不存在");
		}
		String state = req.str("state");
		if (!state.equals("2") && !state.equals("3")) {
			throw new Fail(2, "订单状态不正确");
		}
		if (!"1".equals(order.get("state"))) {
			throw new Fail(2, "只有未付款的订单可以改变状态");
		}
		if (state.equals("2")) {
			Map<String, Object> deal = req.state.find("deals", "group_id", (String) order.get("group_id"));
			long number = (long) State.number(order.get("number"));
			deal.put("surplus_number", String.valueOf((long) State.number(deal.get("surplus_number")) + number));
			deal.put("buyer_num", String.valueOf((long) State.number(deal.get("buyer_num")) - number));
		}
		order.put("state", state);
		return new Reply(state.equals("2") ? "订单已作废" : "订单已消费", null);
	}

	// ---- helpers

	static Map<String, Object> deal(Req req, String id) {
		Map<String, Object> deal = req.state.find("deals", "group_id", id);
		if (deal == null) {
			throw new Fail(2, "团购不存在");
		}
		return deal;
	}

	/** A deal as the list shows it, with what buying it needs (price, surplus_number, group_limit). */
	private static Map<String, Object> dealItem(Req req, Map<String, Object> deal) {
		Map<String, Object> shop = req.state.find("shops", "store_id", (String) deal.get("store_id"));
		double price = State.number(deal.get("group_price"));
		double orgprice = State.number(deal.get("orgprice"));
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("group_id", deal.get("group_id"));
		item.put("group_name", deal.get("group_name"));
		item.put("icon", req.url(deal.get("icon")));
		item.put("zhekou", State.one(orgprice <= 0 ? 10 : price * 10 / orgprice));
		item.put("group_price", deal.get("group_price"));
		item.put("price", deal.get("group_price"));
		item.put("orgprice", deal.get("orgprice"));
		item.put("buyer_num", deal.get("buyer_num"));
		item.put("surplus_number", deal.get("surplus_number"));
		item.put("group_limit", deal.get("group_limit"));
		item.put("recommend", deal.get("recommend"));
		item.put("store_id", deal.get("store_id"));
		item.put("store_name", shop.get("name"));
		item.put("addr", shop.get("addr"));
		item.put("distance", IndexModule.distance(req, shop));
		return item;
	}

	/** The user's own group order, else an error answer. */
	static Map<String, Object> myOrder(Req req, Map<String, Object> user, String id) {
		Map<String, Object> order = req.state.find("tuanorders", "order_id", id);
		if (order == null || !user.get("userid").equals(order.get("userid"))) {
			throw new Fail(2, "团购订单不存在");
		}
		return order;
	}
}
