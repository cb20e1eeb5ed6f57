/*
 * Stand-in replacement server: dine-in ordering. menu/getmenu, menu/menudetail and
 * menu/submitorderlist, and the user's dine-in orders at orderlist/menuorder_new. Dishes are the
 * "menus" table; orders go to "menu_orders" (status 1 = waiting for the shop to confirm).
 */
package com.lanbetra.xikou.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

class MenuModule implements Module {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Registered under orderlist/ (true) or menu/ (false). */
	private final boolean orderlist;

	MenuModule(boolean orderlist) {
		this.orderlist = orderlist;
	}

	public Reply call(String action, Req req) {
		if (orderlist) {
			return action.equals("menuorder_new") ? menuorderNew(req) : null;
		} else if (action.equals("getmenu")) {
			return getmenu(req);
		} else if (action.equals("menudetail")) {
			return menudetail(req);
		} else if (action.equals("submitorderlist")) {
			return submitorderlist(req);
		}
		return null;
	}

	/** The shop's dishes grouped by kind, kinds in the order of their first dish. */
	private Reply getmenu(Req req) {
		Map<String, Object> shop = IndexModule.shop(req, req.first("company_id", "store_id"));
		Map<String, Object> kinds = new LinkedHashMap<String, Object>();
		for (Map<String, Object> dish : req.state.findAll("menus", "store_id", (String) shop.get("store_id"))) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> list = (List<Map<String, Object>>) kinds.get(dish.get("kind"));
			if (list == null) {
				list = new ArrayList<Map<String, Object>>();
				kinds.put((String) dish.get("kind"), list);
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", dish.get("id"));
			item.put("name", dish.get("name"));
			item.put("price", dish.get("price"));
			item.put("logo", req.url(dish.get("logo")));
			item.put("intro", dish.get("intro"));
			list.add(item);
		}
		return new Reply(kinds.isEmpty() ? "该商家暂未上传菜单" : "获取菜单成功", kinds);
	}

	private Reply menudetail(Req req) {
		Map<String, Object> dish = req.state.find("menus", "id", req.str("menu_id"));
		if (dish == null) {
			throw new Fail(2, "菜品不存在");
		}
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("menu_products_pic", req.url(dish.get("logo")));
		item.put("menu_products_name", dish.get("name"));
		item.put("menu_products_price", dish.get("price"));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("list", item);
		return new Reply("获取菜品成功", d);
	}

	/** Prices each chosen dish from the stored menu; the total is the server's, not the client's. */
	private Reply submitorderlist(Req req) {
		Map<String, Object> user = req.optUser();
		if (user == null) {
			throw new Fail(9999, "请重新登录");
		}
		Map<String, Object> shop = IndexModule.shop(req, req.first("company_id", "store_id"));
		List<?> chosen;
		try {
			chosen = MAPPER.readValue(req.str("content"), List.class);
		} catch (Exception e) {
			throw new Fail(2, "菜单格式不正确");
		}
		List<Map<String, Object>> content = new ArrayList<Map<String, Object>>();
		double total = 0;
		for (Object o : chosen) {
			Map<?, ?> c = (Map<?, ?>) o;
			Map<String, Object> dish = req.state.find("menus", "id", String.valueOf(c.get("id")));
			if (dish == null || !shop.get("store_id").equals(dish.get("store_id"))) {
				throw new Fail(2, "菜品不存在：" + c.get("name"));
			}
			long num = (long) State.number(c.get("num"));
			if (num < 1) {
				throw new Fail(2, "菜品数量不正确：" + dish.get("name"));
			}
			total += State.number(dish.get("price")) * num;
			Map<String, Object> line = new LinkedHashMap<String, Object>();
			line.put("name", dish.get("name"));
			line.put("price", dish.get("price"));
			line.put("num", String.valueOf(num));
			content.add(line);
		}
		if (content.isEmpty()) {
			throw new Fail(2, "请先选择菜品");
		}
		long pnum = (long) State.number(req.str("menu_orerlist_pnum"));
		if (pnum < 1) {
			throw new Fail(2, "就餐人数不正确");
		}
		long eat = (long) State.number(req.str("eat_time"));
		if (eat > 100000000000L) {
			eat /= 1000; // given in milliseconds
		}
		String now = State.unixNow();
		Map<String, Object> order = new LinkedHashMap<String, Object>();
		order.put("id", req.state.nextId("menu_orders", "id"));
		order.put("userid", user.get("userid"));
		order.put("store_id", shop.get("store_id"));
		order.put("status", "1");
		order.put("createtime", now);
		order.put("grubtime", eat > 0 ? String.valueOf(eat) : now);
		order.put("content", content);
		order.put("tprice", State.plain(total));
		order.put("pnum", String.valueOf(pnum));
		order.put("table_room", req.str("table_room"));
		req.state.table("menu_orders").add(order);
		return new Reply("订单已提交，等待商家确认", null);
	}

	/** My dine-in orders, newest first. */
	private Reply menuorderNew(Req req) {
		Map<String, Object> user = req.user();
		List<Map<String, Object>> mine = req.state.findAll("menu_orders", "userid", (String) user.get("userid"));
		Collections.reverse(mine);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> order : req.page(mine)) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) order.get("store_id"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("menu_orderlist_id", order.get("id"));
			item.put("menu_orderlist_status", order.get("status"));
			item.put("menu_orderlist_createtime", order.get("createtime"));
			item.put("menu_orerlist_grubtime", order.get("grubtime"));
			item.put("store_name", shop.get("name"));
			item.put("menu_orderlist_content", order.get("content"));
			item.put("menu_orerlist_tprice", order.get("tprice"));
			item.put("menu_orerlist_pnum", order.get("pnum"));
			item.put("menu_orerlist_message", "");
			item.put("menu_orerlist_mobile", shop.get("mobile"));
			item.put("telephone", shop.get("telephone"));
			item.put("mobile", shop.get("mobile"));
			list.add(item);
		}
		return new Reply(list.isEmpty() ? "暂无点菜订单" : "获取点菜订单成功", list);
	}
}
