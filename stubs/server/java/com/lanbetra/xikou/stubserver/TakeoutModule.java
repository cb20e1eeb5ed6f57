/*
 * Stand-in replacement server: the takeout/ module. Takeout shops (takeout_shops, joined to shops),
 * their classes, menus (takeout_foods), orders (takeout_orders with takeout_order_items), and the
 * comments on shops and dishes. The merchant's acts are at /stub/takeout/deliver and
 * /stub/takeout/close (order_id, reason).
 */
package com.lanbetra.xikou.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

class TakeoutModule implements Module {
	static final String SUBMITTED = "已提交";
	static final String DELIVERING = "配送中";
	static final String FINISHED = "已完成";
	static final String USER_CLOSED = "用户关闭";
	static final String SHOP_CLOSED = "商家关闭";
	static final String COMPLAINED = "已投诉";

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final long MONTH_MS = 30L * 24 * 60 * 60 * 1000;

	public Reply call(String action, Req req) {
		if (action.equals("get_menu_class")) {
			return menuClass(req);
		} else if (action.equals("storelist")) {
			return storelist(req);
		} else if (action.equals("get_menulist")) {
			return menulist(req);
		} else if (action.equals("add_outorder")) {
			return addOrder(req);
		} else if (action.equals("menuorder_list")) {
			return orderList(req);
		} else if (action.equals("close_order")) {
			return closeOrder(req);
		} else if (action.equals("complain")) {
			return complain(req);
		} else if (action.equals("set_status")) {
			return setStatus(req);
		} else if (action.equals("submit_takeout_comment")) {
			return submitShopComment(req);
		} else if (action.equals("get_takeoutshoper_comment")) {
			return shopComments(req);
		} else if (action.equals("get_food_comment")) {
			return foodComments(req);
		} else if (action.equals("user_if_can_evaluate")) {
			canEvaluate(req, req.user(), food(req));
			return new Reply("可以评价", null);
		} else if (action.equals("submit_food_comment")) {
			return submitFoodComment(req);
		} else if (action.equals("stub/deliver")) {
			return merchant(req, DELIVERING);
		} else if (action.equals("stub/close")) {
			return merchant(req, SHOP_CLOSED);
		}
		return null;
	}

	// ---- shops and menus

	private Reply menuClass(Req req) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : req.state.table("takeout_classes")) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("topclass_id", row.get("topclass_id"));
			item.put("class_name", row.get("class_name"));
			list.add(item);
		}
		return new Reply("获取外卖分类成功", list);
	}

	/** mall_id (or city_name) is the city; sortClass 1 month sale, 2 minimum, 3 fee, else distance. */
	private Reply storelist(final Req req) {
		String city = req.first("mall_id", "city_name");
		String cls = req.str("topclass_id");
		String name = req.str("store_name");
		final List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> takeout : req.state.table("takeout_shops")) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) takeout.get("store_id"));
			if (shop == null || (city.length() > 0 && !IndexModule.sameCity(city, shop.get("city")))) {
				continue;
			}
			if (cls.length() > 0 && !cls.equals(takeout.get("topclass_id"))) {
				continue;
			}
			if (name.length() > 0 && !String.valueOf(shop.get("name")).contains(name)) {
				continue;
			}
			found.add(storeItem(req, takeout, shop));
		}
		if (found.isEmpty()) {
			return new Reply("没有搜到相关商家", null);
		}
		final String sort = req.str("sortClass");
		Collections.sort(found, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c;
				if (sort.equals("1")) {
					c = Double.compare(State.number(b.get("store_month_sale")), State.number(a.get("store_month_sale")));
				} else if (sort.equals("2")) {
					c = Double.compare(State.number(a.get("out_price")), State.number(b.get("out_price")));
				} else if (sort.equals("3")) {
					c = Double.compare(State.number(a.get("send_out_price")), State.number(b.get("send_out_price")));
				} else {
					c = Double.compare(State.number(a.get("distance")), State.number(b.get("distance")));
				}
				return c != 0 ? c : Double.compare(State.number(a.get("store_id")), State.number(b.get("store_id")));
			}
		});
		return new Reply("获取外卖商家成功", req.page(found));
	}

	private Map<String, Object> storeItem(Req req, Map<String, Object> takeout, Map<String, Object> shop) {
		String storeId = (String) shop.get("store_id");
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("store_id", storeId);
		item.put("store_name", shop.get("name"));
		item.put("logo", req.url(shop.get("logo")));
		item.put("pic", req.url(shop.get("pic")));
		item.put("mobile", shop.get("mobile"));
		item.put("address", shop.get("addr"));
		item.put("out_area", takeout.get("out_area"));
		item.put("store_month_sale", String.valueOf((long) State.number(takeout.get("month_sale")) + recentOrders(req.state, storeId)));
		item.put("distance", IndexModule.memberDistance(req, shop));
		item.put("stars", State.one(average(req.state.findAll("takeout_shop_comments", "store_id", storeId))));
		item.put("out_price", takeout.get("out_price"));
		item.put("send_out_price", takeout.get("send_out_price"));
		item.put("flag_inbusy", takeout.get("flag_inbusy"));
		item.put("out_time", takeout.get("out_time"));
		item.put("send_out_time", takeout.get("send_out_time"));
		item.put("topclass_id", takeout.get("topclass_id"));
		return item;
	}

	/** {"list":[{"name":class}...], class:[dishes]...}, the classes in the order of the menu. */
	private Reply menulist(Req req) {
		Map<String, Object> takeout = openShop(req, req.str("store_id"));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> names = new ArrayList<Map<String, Object>>();
		d.put("list", names);
		for (Map<String, Object> food : req.state.findAll("takeout_foods", "store_id", (String) takeout.get("store_id"))) {
			String category = (String) food.get("category");
			if (!d.containsKey(category)) {
				Map<String, Object> name = new LinkedHashMap<String, Object>();
				name.put("name", category);
				names.add(name);
				d.put(category, new ArrayList<Map<String, Object>>());
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("menu_products_id", food.get("menu_products_id"));
			item.put("menu_products_name", food.get("name"));
			item.put("menu_products_price", food.get("price"));
			item.put("menu_products_pic", req.url(food.get("pic")));
			item.put("month_sale", String.valueOf((long) State.number(food.get("month_sale")) + soldRecently(req.state, food)));
			((List<Map<String, Object>>) d.get(category)).add(item);
		}
		if (names.isEmpty()) {
			throw new Fail(103, "该商家暂无外卖菜单");
		}
		return new Reply("获取菜单成功", d);
	}

	/** The takeout shop of the id, if it is taking orders now; else err_code 103 with the reason. */
	private static Map<String, Object> openShop(Req req, String storeId) {
		Map<String, Object> takeout = req.state.find("takeout_shops", "store_id", storeId);
		if (takeout == null) {
			throw new Fail(103, "该商家暂未开通外卖");
		}
		if (!"true".equals(takeout.get("flag_inbusy"))) {
			throw new Fail(103, "商家休息中，暂不接单");
		}
		return takeout;
	}

	// ---- orders

	/** The total is the stored prices of the dishes times their counts, plus the delivery fee. */
	private Reply addOrder(Req req) {
		Map<String, Object> user = req.optUser();
		if (user == null) {
			throw new Fail(102, "登录已过期，请重新登录");
		}
		Map<String, Object> takeout = openShop(req, req.str("store_id"));
		String storeId = (String) takeout.get("store_id");
		String mobile = req.mobile("menu_orderlist_mobile");
		String address = req.str("menu_orderlist_address");
		if (address.length() == 0) {
			throw new Fail(2, "请填写送餐地址");
		}
		if (!req.str("deliveryTime").matches("\\d{1,2}:\\d{2}")) {
			throw new Fail(2, "请选择送达时间");
		}
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		double sum = 0;
		try {
			for (Object o : MAPPER.readValue(req.str("content"), List.class)) {
				Map<?, ?> chosen = (Map<?, ?>) o;
				Map<String, Object> food = req.state.find("takeout_foods", "menu_products_id", String.valueOf(chosen.get("menu_products_id")));
				long num = (long) State.number(chosen.get("buyNum"));
				if (food == null || !storeId.equals(food.get("store_id")) || num <= 0) {
					throw new Fail(2, "订单中有本店没有的菜品");
				}
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("menu_products_id", food.get("menu_products_id"));
				item.put("menu_products_name", food.get("name"));
				item.put("menu_products_price", food.get("price"));
				item.put("buyNum", String.valueOf(num));
				items.add(item);
				sum += State.number(food.get("price")) * num;
			}
		} catch (Fail f) {
			throw f;
		} catch (Exception e) {
			throw new Fail(2, "订单内容有误");
		}
		if (items.isEmpty()) {
			throw new Fail(2, "请选择菜品");
		}
		if (sum < State.number(takeout.get("out_price"))) {
			throw new Fail(2, "未达到起送价" + takeout.get("out_price") + "元");
		}
		String refused = req.state.useSms(mobile, DemandSmsModule.PURPOSE, req.str("IdentifyCode"));
		if (refused != null) {
			throw new Fail(3, refused);
		}
		String content;
		try {
			content = MAPPER.writeValueAsString(items);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		String orderId = req.state.nextId("takeout_orders", "id");
		String total = State.plain(sum + State.number(takeout.get("send_out_price")));
		req.state.insert("takeout_orders", "id", orderId, "userid", user.get("userid"), "store_id", storeId,
				"mobile", mobile, "address", address, "tprice", total, "content", content,
				"remark", req.str("remark"), "delivery_time", req.str("deliveryTime"),
				"bill", req.str("ifNeedBill").equals("1") ? "1" : "0", "bill_content", req.str("billContent"),
				"status", SUBMITTED, "is_complain", "0", "complain_reason", "", "close_reason", "",
				"commented", "0", "createtime", State.now());
		for (Map<String, Object> item : items) {
			req.state.insert("takeout_order_items", "order_id", orderId, "food_id", item.get("menu_products_id"),
					"num", item.get("buyNum"));
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("order_id", orderId);
		d.put("tprice", total);
		return new Reply("发布成功！", d);
	}

	/** My orders, newest first. */
	private Reply orderList(Req req) {
		Map<String, Object> user = req.user();
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>(
				req.state.findAll("takeout_orders", "userid", (String) user.get("userid")));
		Collections.reverse(mine);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> order : req.page(mine)) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) order.get("store_id"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("menu_orderlist_id", order.get("id"));
			item.put("menu_orderlist_status", order.get("status"));
			item.put("menu_orderlist_createtime", order.get("createtime"));
			item.put("menu_orerlist_tprice", order.get("tprice"));
			item.put("menu_orderlist_content", order.get("content"));
			item.put("store_id", order.get("store_id"));
			item.put("store_name", shop.get("name"));
			item.put("mobile", shop.get("mobile"));
			item.put("pic", req.url(shop.get("logo")));
			item.put("is_complain", order.get("is_complain"));
			item.put("complain_reason", order.get("complain_reason"));
			item.put("close_reason", order.get("close_reason"));
			item.put("commented", order.get("commented"));
			list.add(item);
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("list", list);
		return new Reply(list.isEmpty() ? "暂无外卖订单" : "获取外卖订单成功", d);
	}

	private Reply closeOrder(Req req) {
		Map<String, Object> order = myOrder(req, req.str("order_id"));
		if (req.str("reason").length() == 0) {
			throw new Fail(2, "请输入关闭原因");
		}
		if (!SUBMITTED.equals(order.get("status"))) {
			throw new Fail(2, "订单" + order.get("status") + "，不能关闭");
		}
		order.put("status", USER_CLOSED);
		order.put("close_reason", req.str("reason"));
		return new Reply("订单已关闭", null);
	}

	private Reply complain(Req req) {
		Map<String, Object> order = myOrder(req, req.str("order_id"));
		if (req.str("complain").length() == 0) {
			throw new Fail(2, "请输入投诉内容");
		}
		if (!DELIVERING.equals(order.get("status"))) {
			throw new Fail(2, "订单" + order.get("status") + "，不能投诉");
		}
		order.put("status", COMPLAINED);
		order.put("is_complain", "1");
		order.put("complain_reason", req.str("complain"));
		return new Reply("投诉成功", null);
	}

	/** status 3: I have the food; an order on its way becomes finished. */
	private Reply setStatus(Req req) {
		Map<String, Object> order = myOrder(req, req.str("order_id"));
		if (!req.str("status").equals("3")) {
			throw new Fail(2, "不能设置该状态");
		}
		if (!DELIVERING.equals(order.get("status"))) {
			throw new Fail(2, "订单" + order.get("status") + "，不能确认送达");
		}
		order.put("status", FINISHED);
		return new Reply("已确认送达", null);
	}

	private Reply merchant(Req req, String status) {
		Map<String, Object> order = req.state.find("takeout_orders", "id", req.str("order_id"));
		if (order == null) {
			throw new Fail(2, "订单不存在");
		}
		if (!SUBMITTED.equals(order.get("status"))) {
			throw new Fail(2, "订单" + order.get("status") + "，商家不能再处理");
		}
		order.put("status", status);
		if (status.equals(SHOP_CLOSED)) {
			order.put("close_reason", req.str("reason"));
		}
		return new Reply(status.equals(SHOP_CLOSED) ? "商家已关闭订单" : "商家已接单配送", null);
	}

	private static Map<String, Object> myOrder(Req req, String id) {
		Map<String, Object> user = req.user();
		Map<String, Object> order = req.state.find("takeout_orders", "id", id);
		if (order == null || !user.get("userid").equals(order.get("userid"))) {
			throw new Fail(2, "订单不存在");
		}
		return order;
	}

	// ---- comments

	/** data: {shoperComment, takeoutId, amountScore, value:[{foodName, userRating, foodContent}]}. */
	private Reply submitShopComment(Req req) {
		Map<String, Object> user = req.user();
		Map<?, ?> data;
		try {
			data = MAPPER.readValue(req.str("data"), Map.class);
		} catch (Exception e) {
			throw new Fail(2, "评价内容有误");
		}
		Map<String, Object> order = myOrder(req, String.valueOf(data.get("takeoutId")));
		if ("1".equals(order.get("commented"))) {
			throw new Fail(1021, "你已经评价过了！");
		}
		if (!FINISHED.equals(order.get("status"))) {
			throw new Fail(2, "订单完成后才能评价");
		}
		String comment = data.get("shoperComment") == null ? "" : String.valueOf(data.get("shoperComment")).trim();
		if (comment.length() == 0) {
			throw new Fail(2, "请输入针对商家的评价");
		}
		String storeId = (String) order.get("store_id");
		String now = State.now();
		req.state.insert("takeout_shop_comments", "id", req.state.nextId("takeout_shop_comments", "id"),
				"store_id", storeId, "userid", user.get("userid"), "rating", rating(data.get("amountScore")),
				"comment", comment, "add_time", now);
		Object value = data.get("value");
		for (Object o : value instanceof List ? (List<?>) value : new ArrayList<Object>()) {
			Map<?, ?> dish = (Map<?, ?>) o;
			String content = dish.get("foodContent") == null ? "" : String.valueOf(dish.get("foodContent")).trim();
			Map<String, Object> food = orderedFood(req.state, order, String.valueOf(dish.get("foodName")));
			if (food != null && content.length() > 0) {
				insertFoodComment(req.state, user, food, rating(dish.get("userRating")), "", content, now);
			}
		}
		order.put("commented", "1");
		return new Reply("评论成功", null);
	}

	private Reply shopComments(Req req) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(
				req.state.findAll("takeout_shop_comments", "store_id", req.str("store_id")));
		Collections.reverse(rows);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : req.page(rows)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("add_time", row.get("add_time"));
			item.put("comment", row.get("comment"));
			item.put("rating", row.get("rating"));
			list.add(item);
		}
		return new Reply(list.isEmpty() ? "暂无评论" : "获取评论成功", list);
	}

	private Reply foodComments(Req req) {
		Map<String, Object> food = food(req);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(
				req.state.findAll("takeout_food_comments", "food_id", (String) food.get("menu_products_id")));
		Collections.reverse(rows);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : req.page(rows)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("userName", row.get("username"));
			item.put("evaluateTime", row.get("time"));
			item.put("speed", row.get("speed"));
			item.put("evaluateComment", row.get("content"));
			item.put("rating", row.get("rating"));
			list.add(item);
		}
		return new Reply(list.isEmpty() ? "暂无评价" : "获取评价成功", list);
	}

	private Reply submitFoodComment(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> food = food(req);
		canEvaluate(req, user, food);
		double rating = State.number(req.str("rating"));
		if (rating <= 0 || rating > 5) {
			throw new Fail(2, "请给菜品评分");
		}
		if (req.str("content").length() == 0) {
			throw new Fail(2, "请输入评价内容");
		}
		insertFoodComment(req.state, user, food, State.one(rating), req.str("speed"), req.str("content"), State.now());
		return new Reply("评价成功", null);
	}

	/** Only one who has had the dish delivered (a finished order with it) may rate it. */
	private static void canEvaluate(Req req, Map<String, Object> user, Map<String, Object> food) {
		for (Map<String, Object> item : req.state.findAll("takeout_order_items", "food_id", (String) food.get("menu_products_id"))) {
			Map<String, Object> order = req.state.find("takeout_orders", "id", (String) item.get("order_id"));
			if (user.get("userid").equals(order.get("userid")) && FINISHED.equals(order.get("status"))) {
				return;
			}
		}
		throw new Fail(2, "您还没有吃过这道菜，外卖送达后才能评价");
	}

	/** The dish of food_id in the shop of store_id. */
	private static Map<String, Object> food(Req req) {
		Map<String, Object> food = req.state.find("takeout_foods", "menu_products_id", req.str("food_id"));
		if (food == null || !food.get("store_id").equals(req.str("store_id"))) {
			throw new Fail(2, "菜品不存在");
		}
		return food;
	}

	/** The dish of that name among those of the order. */
	private static Map<String, Object> orderedFood(State state, Map<String, Object> order, String name) {
		for (Map<String, Object> item : state.findAll("takeout_order_items", "order_id", (String) order.get("id"))) {
			Map<String, Object> food = state.find("takeout_foods", "menu_products_id", (String) item.get("food_id"));
			if (food != null && name.equals(food.get("name"))) {
				return food;
			}
		}
		return null;
	}

	private static void insertFoodComment(State state, Map<String, Object> user, Map<String, Object> food,
			String rating, String speed, String content, String time) {
		state.insert("takeout_food_comments", "id", state.nextId("takeout_food_comments", "id"),
				"store_id", food.get("store_id"), "food_id", food.get("menu_products_id"), "userid", user.get("userid"),
				"username", user.get("nick"), "rating", rating, "speed", speed, "content", content, "time", time);
	}

	// ---- figures

	/** A rating from 0.5 to 5, one decimal. */
	private static String rating(Object value) {
		double r = State.number(value);
		return State.one(Math.max(0.5, Math.min(5, r)));
	}

	private static double average(List<Map<String, Object>> comments) {
		double sum = 0;
		for (Map<String, Object> c : comments) {
			sum += State.number(c.get("rating"));
		}
		return comments.isEmpty() ? 0 : sum / comments.size();
	}

	/** Whether the order was placed in the last 30 days and not closed. */
	private static boolean countsAsSale(Map<String, Object> order) {
		if (USER_CLOSED.equals(order.get("status")) || SHOP_CLOSED.equals(order.get("status"))) {
			return false;
		}
		try {
			long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse((String) order.get("createtime")).getTime();
			return System.currentTimeMillis() - at < MONTH_MS;
		} catch (Exception e) {
			return false;
		}
	}

	private static long recentOrders(State state, String storeId) {
		long n = 0;
		for (Map<String, Object> order : state.findAll("takeout_orders", "store_id", storeId)) {
			if (countsAsSale(order)) {
				n++;
			}
		}
		return n;
	}

	private static long soldRecently(State state, Map<String, Object> food) {
		long n = 0;
		for (Map<String, Object> item : state.findAll("takeout_order_items", "food_id", (String) food.get("menu_products_id"))) {
			if (countsAsSale(state.find("takeout_orders", "id", (String) item.get("order_id")))) {
				n += (long) State.number(item.get("num"));
			}
		}
		return n;
	}
}
