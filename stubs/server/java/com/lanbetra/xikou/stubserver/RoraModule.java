/*
 * Stand-in replacement server: the rora/ module ("roar" voice orders). A user sends a recorded
 * voice demand to the shops of a class (table roars); a shop takes it at /stub/rora/accept. Shops
 * post voice offers (table roar_offers, also /stub/rora/offer) that users grab (table roar_grabs).
 * Orders waiting for confirmation can be cancelled within 24 hours; shops can be reported
 * (table roar_complaints); /stub/rora/deal closes an order as a deal.
 */
package com.lanbetra.xikou.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;
import com.lanbetra.xikou.stubserver.StubServer.Upload;

class RoraModule implements Module {
	/** An order waiting for confirmation can be cancelled this long after it was made. */
	static final long CANCEL_MS = 24 * 60 * 60 * 1000L;
	private static final Set<String> CLASSES = new LinkedHashSet<String>(Arrays.asList("1", "3,5", "4,92,8", "9"));

	public Reply call(String action, Req req) {
		if (action.equals("getallsendroarshop")) {
			return getallsendroarshop(req);
		} else if (action.equals("send_audioTo_shops")) {
			return sendAudio(req);
		} else if (action.equals("get_success_shops_info")) {
			return successShop(req);
		} else if (action.equals("discount_list")) {
			return discountList(req);
		} else if (action.equals("discountlist")) {
			return grab(req);
		} else if (action.equals("roar_user_list")) {
			return userList(req);
		} else if (action.equals("cancel_audio_order")) {
			return cancel(req);
		} else if (action.equals("complain_shoper")) {
			return complain(req);
		} else if (action.equals("stub/accept")) {
			return accept(req);
		} else if (action.equals("stub/offer")) {
			return offer(req);
		} else if (action.equals("stub/deal")) {
			return deal(req);
		}
		return null;
	}

	// ---- sending a roar

	/** The shops that took roars, nearest first. */
	private Reply getallsendroarshop(Req req) {
		Set<String> ids = new LinkedHashSet<String>();
		for (Map<String, Object> roar : req.state.table("roars")) {
			if (((String) roar.get("store_id")).length() > 0) {
				ids.add((String) roar.get("store_id"));
			}
		}
		List<Map<String, Object>> shops = new ArrayList<Map<String, Object>>();
		for (String id : ids) {
			shops.add(req.state.find("shops", "store_id", id));
		}
		sortByDistance(req, shops);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> shop : shops) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("store_id", shop.get("store_id"));
			item.put("store_name", shop.get("name"));
			item.put("lat", shop.get("lat"));
			item.put("lng", shop.get("lng"));
			list.add(item);
		}
		return new Reply("获取成功", list);
	}

	private Reply sendAudio(Req req) {
		Upload audio = req.files.get("audiofile");
		if (audio == null || audio.bytes.length == 0) {
			throw new Fail(2, "没有收到语音，请重新录制");
		}
		if (State.number(req.str("audiotime")) <= 0) {
			throw new Fail(2, "语音时长不正确");
		}
		String consumeclass = req.str("consumeclass");
		if (!CLASSES.contains(consumeclass)) {
			throw new Fail(2, "请选择消费类别");
		}
		String tip = req.str("tip");
		if (tip.length() > 0 && (!tip.matches("\\d+(\\.\\d{1,2})?"))) {
			throw new Fail(2, "小费金额不正确");
		}
		Map<String, Object> user = req.optUser();
		String file = req.state.saveUpload("roar", audio.filename, audio.bytes);
		String roarid = req.state.nextId("roars", "roarid");
		req.state.insert("roars", "roarid", roarid, "userid", user == null ? "" : user.get("userid"),
				"cityname", req.str("cityname"), "lat", req.str("lat"), "lng", req.str("lng"),
				"audiotime", String.valueOf((int) State.number(req.str("audiotime"))), "tip", tip,
				"consumeclass", consumeclass, "audiofile", file, "addtime", State.now(), "states", "2",
				"store_id", "", "accepttime", "");
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("roarid", roarid);
		d.put("shops", String.valueOf(candidates(req.state, req.state.find("roars", "roarid", roarid)).size()));
		return new Reply("需求已发送给附近的商家", d);
	}

	/** The shop that took the roar. */
	private Reply successShop(Req req) {
		Map<String, Object> roar = ownRoar(req, req.str("roarid"));
		if ("0".equals(roar.get("states"))) {
			throw new Fail(2, "订单已关闭");
		}
		Map<String, Object> shop = req.state.find("shops", "store_id", (String) roar.get("store_id"));
		if (shop == null) {
			throw new Fail(2, "暂时没有商家抢单");
		}
		Map<String, Object> d = shopInfo(req, shop);
		d.put("roarid", roar.get("roarid"));
		return new Reply("获取成功", d);
	}

	/** Merchant: the shop takes a roar of its class and city that no shop has taken yet. */
	private Reply accept(Req req) {
		Map<String, Object> roar = req.state.find("roars", "roarid", req.str("roarid"));
		if (roar == null) {
			throw new Fail(2, "需求不存在");
		}
		Map<String, Object> shop = req.state.find("shops", "store_id", req.str("store_id"));
		if (shop == null || !candidates(req.state, roar).contains(shop)) {
			throw new Fail(2, "这个需求不属于该商家的分类或城市");
		}
		if (!"2".equals(roar.get("states")) || ((String) roar.get("store_id")).length() > 0) {
			throw new Fail(2, "需求已被接单或已关闭");
		}
		roar.put("store_id", shop.get("store_id"));
		roar.put("accepttime", State.now());
		return new Reply("接单成功", null);
	}

	/** The shops a roar goes to: in its city (when it names one) and of its class. */
	private static List<Map<String, Object>> candidates(State state, Map<String, Object> roar) {
		List<String> classes = Arrays.asList(((String) roar.get("consumeclass")).split(","));
		String city = (String) roar.get("cityname");
		List<Map<String, Object>> shops = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> shop : state.table("shops")) {
			if (classes.contains(shop.get("class_id")) && (city.length() == 0 || city.equals(shop.get("city")))) {
				shops.add(shop);
			}
		}
		return shops;
	}

	// ---- offers

	/** Open offers of the class, nearest first, that the user has not grabbed and that have some left. */
	private Reply discountList(Req req) {
		List<String> classes = Arrays.asList(req.str("roarclass").split(","));
		Map<String, Object> user = req.optUser();
		List<Map<String, Object>> offers = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> offer : req.state.table("roar_offers")) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) offer.get("store_id"));
			if (shop != null && classes.contains(shop.get("class_id")) && left(offer) > 0
					&& (user == null || grabOf(req.state, offer, user) == null)) {
				offers.add(offer);
			}
		}
		final Req r = req;
		Collections.sort(offers, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Double.compare(dist(r, a), dist(r, b));
			}
		});
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> offer : req.page(offers)) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) offer.get("store_id"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("roraid", offer.get("roraid"));
			item.put("store_id", shop.get("store_id"));
			item.put("store_name", shop.get("name"));
			item.put("remarkinfo", offer.get("remarkinfo"));
			item.put("audiotime", offer.get("audiotime"));
			item.put("audiofile", audioUrl(req, offer.get("audiofile")));
			item.put("addtime", offer.get("addtime"));
			item.put("dist", String.valueOf(Math.round(dist(req, offer))));
			item.put("robnum", offer.get("robnum"));
			item.put("be_robnum", offer.get("be_robnum"));
			item.put("pic", req.url(shop.get("pic")));
			list.add(item);
		}
		return new Reply("获取成功", list);
	}

	private Reply grab(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> offer = req.state.find("roar_offers", "roraid", req.str("roarid"));
		if (offer == null) {
			throw new Fail(2, "优惠不存在");
		}
		if (grabOf(req.state, offer, user) != null) {
			throw new Fail(2, "您已经抢过这个优惠了");
		}
		if (left(offer) <= 0) {
			throw new Fail(2, "手慢了，优惠已被抢完");
		}
		offer.put("be_robnum", String.valueOf((int) State.number(offer.get("be_robnum")) + 1));
		req.state.insert("roar_grabs", "id", req.state.nextId("roar_grabs", "id"), "roraid", offer.get("roraid"),
				"userid", user.get("userid"), "storeid", offer.get("store_id"), "rob_time", State.now(), "states", "2");
		return new Reply("抢单成功", null);
	}

	/** Merchant: the shop posts a voice offer (audio file "audiofile", else none). */
	private Reply offer(Req req) {
		Map<String, Object> shop = req.state.find("shops", "store_id", req.str("store_id"));
		if (shop == null) {
			throw new Fail(2, "商家不存在");
		}
		int robnum = (int) State.number(req.str("robnum"));
		if (robnum <= 0) {
			throw new Fail(2, "请填写可抢的份数");
		}
		Upload audio = req.files.get("audiofile");
		String file = audio == null || audio.bytes.length == 0 ? "roar_noaudio.png"
				: req.state.saveUpload("offer", audio.filename, audio.bytes);
		String id = req.state.nextId("roar_offers", "roraid");
		req.state.insert("roar_offers", "roraid", id, "store_id", shop.get("store_id"), "remarkinfo", req.str("remarkinfo"),
				"audiotime", String.valueOf((int) State.number(req.str("audiotime"))), "audiofile", file,
				"addtime", State.now(), "robnum", String.valueOf(robnum), "be_robnum", "0");
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("roraid", id);
		return new Reply("优惠已发布", d);
	}

	private static int left(Map<String, Object> offer) {
		return (int) (State.number(offer.get("robnum")) - State.number(offer.get("be_robnum")));
	}

	/** The user's grab of the offer, cancelled ones too (a cancelled grab cannot be made again), or null. */
	private static Map<String, Object> grabOf(State state, Map<String, Object> offer, Map<String, Object> user) {
		for (Map<String, Object> grab : state.findAll("roar_grabs", "roraid", (String) offer.get("roraid"))) {
			if (grab.get("userid").equals(user.get("userid"))) {
				return grab;
			}
		}
		return null;
	}

	// ---- my orders

	private Reply userList(Req req) {
		Map<String, Object> user = req.user();
		boolean sent = !"2".equals(req.str("order_type"));
		List<Map<String, Object>> rows = req.state.findAll(sent ? "roars" : "roar_grabs", "userid", (String) user.get("userid"));
		Collections.reverse(rows);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : req.page(rows)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			Map<String, Object> shop;
			if (sent) {
				shop = req.state.find("shops", "store_id", (String) row.get("store_id"));
				item.put("id", row.get("roarid"));
				item.put("store_id", row.get("store_id"));
				item.put("addtime", row.get("addtime"));
				item.put("tip", row.get("tip"));
				item.put("audiotime", row.get("audiotime"));
				item.put("audiofile", audioUrl(req, row.get("audiofile")));
			} else {
				Map<String, Object> offer = req.state.find("roar_offers", "roraid", (String) row.get("roraid"));
				shop = req.state.find("shops", "store_id", (String) row.get("storeid"));
				item.put("id", row.get("id"));
				item.put("storeid", row.get("storeid"));
				item.put("rob_time", row.get("rob_time"));
				item.put("audiotime", offer.get("audiotime"));
				item.put("audiofile", audioUrl(req, offer.get("audiofile")));
			}
			item.put("store_name", shop == null ? "等待商家接单" : shop.get("name"));
			item.put("address", shop == null ? "" : shop.get("addr"));
			item.put("logo", shop == null ? "" : req.url(shop.get("logo")));
			item.put("pic", shop == null ? "" : req.url(shop.get("pic")));
			item.put("mobile", shop == null ? "" : shop.get("mobile"));
			item.put("states", row.get("states"));
			list.add(item);
		}
		return new Reply("获取成功", list);
	}

	/** Cancels a roar (rora_type 1) or a grab (2) that waits for confirmation, within 24 hours. */
	private Reply cancel(Req req) {
		boolean grab = "2".equals(req.str("rora_type"));
		Map<String, Object> row = grab ? ownGrab(req, req.str("roarid")) : ownRoar(req, req.str("roarid"));
		if (!"2".equals(row.get("states"))) {
			throw new Fail(2, "订单已关闭或已成交，不能取消");
		}
		if (System.currentTimeMillis() - time(row.get(grab ? "rob_time" : "addtime")) > CANCEL_MS) {
			throw new Fail(2, "已超过24小时，订单不能取消");
		}
		row.put("states", "0");
		if (grab) {
			Map<String, Object> offer = req.state.find("roar_offers", "roraid", (String) row.get("roraid"));
			offer.put("be_robnum", String.valueOf((int) State.number(offer.get("be_robnum")) - 1));
		}
		return new Reply("订单取消成功", null);
	}

	/** Reports the shop of an offer (type 1) or complains about one of my orders (type 2). */
	private Reply complain(Req req) {
		Map<String, Object> user = req.user();
		int reporttype = (int) State.number(req.str("reporttype"));
		if (reporttype < 1 || reporttype > 5) {
			throw new Fail(2, "请选择举报类型");
		}
		String storeid;
		if ("1".equals(req.str("type"))) {
			Map<String, Object> offer = req.state.find("roar_offers", "roraid", req.str("roarid"));
			if (offer == null) {
				throw new Fail(2, "优惠不存在");
			}
			storeid = (String) offer.get("store_id");
		} else {
			boolean grab = "2".equals(req.str("rora_type"));
			Map<String, Object> row = grab ? ownGrab(req, req.str("roarid")) : ownRoar(req, req.str("roarid"));
			storeid = (String) row.get(grab ? "storeid" : "store_id");
			if (storeid.length() == 0) {
				throw new Fail(2, "还没有商家接单，无法投诉");
			}
			if (req.str("reason").length() < 2) {
				throw new Fail(2, "请仔细描述下原因");
			}
		}
		req.state.insert("roar_complaints", "id", req.state.nextId("roar_complaints", "id"), "userid", user.get("userid"),
				"storeid", storeid, "roarid", req.str("roarid"), "type", req.str("type"), "rora_type", req.str("rora_type"),
				"reporttype", String.valueOf(reporttype), "reason", req.str("reason"), "time", State.now());
		return new Reply("举报已受理", null);
	}

	/** Merchant: a taken roar (rora_type 1) or a grab (2) becomes a deal. */
	private Reply deal(Req req) {
		boolean grab = "2".equals(req.str("rora_type"));
		Map<String, Object> row = grab ? req.state.find("roar_grabs", "id", req.str("id"))
				: req.state.find("roars", "roarid", req.str("id"));
		if (row == null || !"2".equals(row.get("states")) || (!grab && ((String) row.get("store_id")).length() == 0)) {
			throw new Fail(2, "订单不能成交");
		}
		row.put("states", "1");
		return new Reply("订单已成交", null);
	}

	// ---- helpers

	/** The roar, if it was sent by the acting user (or by a guest, when no one is logged in). */
	private static Map<String, Object> ownRoar(Req req, String roarid) {
		Map<String, Object> roar = req.state.find("roars", "roarid", roarid);
		Map<String, Object> user = req.optUser();
		if (roar == null || !roar.get("userid").equals(user == null ? "" : user.get("userid"))) {
			throw new Fail(2, "订单不存在");
		}
		return roar;
	}

	private static Map<String, Object> ownGrab(Req req, String id) {
		Map<String, Object> grab = req.state.find("roar_grabs", "id", id);
		if (grab == null || !grab.get("userid").equals(req.user().get("userid"))) {
			throw new Fail(2, "订单不存在");
		}
		return grab;
	}

	private static Map<String, Object> shopInfo(Req req, Map<String, Object> shop) {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("store_id", shop.get("store_id"));
		d.put("store_name", shop.get("name"));
		d.put("address", shop.get("addr"));
		d.put("mobile", shop.get("mobile"));
		d.put("logo", req.url(shop.get("logo")));
		d.put("pic", req.url(shop.get("pic")));
		d.put("lat", shop.get("lat"));
		d.put("lng", shop.get("lng"));
		return d;
	}

	/** An offer's audio: an uploaded file, else the placeholder image that marks "no audio". */
	private static String audioUrl(Req req, Object file) {
		String name = String.valueOf(file);
		return req.url(name.endsWith(".png") ? name : "/upload/" + name);
	}

	private static double dist(Req req, Map<String, Object> offer) {
		String d = IndexModule.distance(req, req.state.find("shops", "store_id", (String) offer.get("store_id")));
		return d.length() == 0 ? 0 : State.number(d);
	}

	private static void sortByDistance(final Req req, List<Map<String, Object>> shops) {
		Collections.sort(shops, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				String da = IndexModule.distance(req, a);
				String db = IndexModule.distance(req, b);
				return Double.compare(da.length() == 0 ? 0 : State.number(da), db.length() == 0 ? 0 : State.number(db));
			}
		});
	}

	private static long time(Object text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(String.valueOf(text)).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
