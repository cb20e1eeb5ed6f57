/*
 * Stand-in replacement server: the duihuan/ module (goods bought with points: the list of a city,
 * a good's detail, exchanging one, my exchanges) and, for the merchant, /stub/duihuan/redeem.
 * Goods rows {goods_id, store_id, goods_name, goods_content, goods_number (stock), goods_makprice,
 * goods_price (points), exchange_type ("0" in the store, else delivered), description, goods_pic,
 * pic}; exchanges (duihuan_records) {id, userid, goods_id, number, exchange_status ("0" not yet
 * redeemed, "1" redeemed), exchange_code, createtime (unix s)}; the points ledger (jifen)
 * {id, userid, mark, xfjf, createtime}.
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

class ExchangeModule implements Module {

	public Reply call(String action, Req req) {
		if (action.equals("exchangelist")) {
			return exchangelist(req);
		} else if (action.equals("exchangedetail")) {
			return exchangedetail(req);
		} else if (action.equals("duihuancommit")) {
			return duihuancommit(req);
		} else if (action.equals("pointconversionlist")) {
			return pointconversionlist(req);
		} else if (action.equals("stub/redeem")) {
			return redeem(req);
		}
		return null;
	}

	/** The goods of the shops in the city (any city when empty), with my points. */
	private Reply exchangelist(Req req) {
		Map<String, Object> user = req.optUser();
		String city = req.str("city");
		List<Map<String, Object>> goods = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : req.state.table("duihuan_goods")) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) g.get("store_id"));
			if (shop != null && (city.length() == 0 || IndexModule.sameCity(city, shop.get("city")))) {
				goods.add(g);
			}
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : req.page(goods)) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) g.get("store_id"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("goods_id", g.get("goods_id"));
			item.put("goods_name", g.get("goods_name"));
			item.put("store_name", shop.get("name"));
			item.put("goods_price", g.get("goods_price"));
			item.put("goods_number", g.get("goods_number"));
			item.put("exchange_type", g.get("exchange_type"));
			item.put("goods_pic", req.url(g.get("goods_pic")));
			item.put("avatar", req.url(shop.get("logo")));
			item.put("jifen", points(user));
			list.add(item);
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("list", list);
		return new Reply("获取成功", d);
	}

	private Reply exchangedetail(Req req) {
		Map<String, Object> g = goods(req);
		Map<String, Object> shop = IndexModule.shop(req, (String) g.get("store_id"));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("goods_id", g.get("goods_id"));
		d.put("goods_name", g.get("goods_name"));
		d.put("goods_content", g.get("goods_content"));
		d.put("goods_number", g.get("goods_number"));
		d.put("goods_makprice", g.get("goods_makprice"));
		d.put("goods_price", g.get("goods_price"));
		d.put("goods_address", shop.get("addr"));
		d.put("description", g.get("description"));
		d.put("goods_pic", req.url(g.get("goods_pic")));
		d.put("pic", req.urls(g.get("pic")));
		d.put("store_name", shop.get("name"));
		return new Reply("获取成功", d);
	}

	/**
	 * Exchanges number (at least 1) of the good: the points are taken and written to my ledger,
	 * the stock drops, and the exchange code goes out by SMS.
	 */
	private Reply duihuancommit(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> g = goods(req);
		long number = Math.max(1, (long) State.number(req.str("number")));
		long stock = (long) State.number(g.get("goods_number"));
		if (stock < number) {
			throw new Fail(2, "商品库存不足");
		}
		long cost = (long) State.number(g.get("goods_price")) * number;
		long points = (long) State.number(user.get("jifen"));
		if (points < cost) {
			throw new Fail(2, "积分不足，当前只有" + points + "积分");
		}
		String userid = (String) user.get("userid");
		user.put("jifen", String.valueOf(points - cost));
		g.put("goods_number", String.valueOf(stock - number));
		req.state.insert("jifen", "id", req.state.nextId("jifen", "id"), "userid", userid,
				"mark", "兑换商品：" + g.get("goods_name"), "xfjf", "-" + cost, "createtime", State.now());
		String id = req.state.nextId("duihuan_records", "id");
		String code = req.state.issueSms((String) user.get("mobile"), "duihuan" + id);
		req.state.insert("duihuan_records", "id", id, "userid", userid, "goods_id", g.get("goods_id"),
				"number", String.valueOf(number), "exchange_status", "0", "exchange_code", code,
				"createtime", State.unixNow());
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("jifen", user.get("jifen"));
		return new Reply("兑换成功，兑换码已通过短信发送", d);
	}

	/** My exchanges, newest first; the logo is a path on the shop host. */
	private Reply pointconversionlist(Req req) {
		Map<String, Object> user = req.user();
		List<Map<String, Object>> mine = req.state.findAll("duihuan_records", "userid", (String) user.get("userid"));
		List<Map<String, Object>> newest = new ArrayList<Map<String, Object>>();
		for (int i = mine.size() - 1; i >= 0; i--) {
			newest.add(mine.get(i));
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : req.page(newest)) {
			Map<String, Object> g = req.state.find("duihuan_goods", "goods_id", (String) r.get("goods_id"));
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) g.get("store_id"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("logo", "/img/" + shop.get("logo"));
			item.put("store_name", shop.get("name"));
			item.put("number", r.get("number"));
			item.put("goods_name", g.get("goods_name"));
			item.put("exchange_status", r.get("exchange_status"));
			item.put("exchange_code", r.get("exchange_code"));
			item.put("createtime", r.get("createtime"));
			list.add(item);
		}
		return new Reply("获取成功", list);
	}

	/** The merchant takes the exchange code: the exchange is redeemed. */
	private Reply redeem(Req req) {
		for (Map<String, Object> r : req.state.findAll("duihuan_records", "exchange_code", req.str("exchange_code"))) {
			if ("0".equals(r.get("exchange_status"))) {
				r.put("exchange_status", "1");
				return new Reply("兑换码已使用", null);
			}
		}
		throw new Fail(2, "兑换码无效或已使用");
	}

	private static Map<String, Object> goods(Req req) {
		Map<String, Object> g = req.state.find("duihuan_goods", "goods_id", req.str("goods_id"));
		if (g == null) {
			throw new Fail(2, "商品不存在");
		}
		return g;
	}

	static String points(Map<String, Object> user) {
		return user == null ? "0" : String.valueOf((long) State.number(user.get("jifen")));
	}
}
