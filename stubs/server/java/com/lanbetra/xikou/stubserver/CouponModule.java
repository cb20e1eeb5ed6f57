/*
 * Stand-in replacement server: the coupon/ module (coupons of a city by distance, claiming one by
 * SMS; membership cards of a city and applying for one).
 */
package com.lanbetra.xikou.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

/**
 * Serves the coupon and membership-card actions: call matches the action name to a handler and
 * gives null for a name it does not know. couponlist keeps the coupons of a city whose shop exists
 * and whose last day has not passed, and sorts them by the shop's distance. sendmsg lets each user
 * claim a coupon once: it records a claim holding an SMS code, prints the message, and raises the
 * coupon's download count. membercard and applycard share member() to find a user's card at one
 * store, and applycard adds that card when there is none.
 */
class CouponModule implements Module {

	public Reply call(String action, Req req) {
		if (action.equals("couponlist")) {
			return couponlist(req);
		} else if (action.equals("sendmsg")) {
			return sendmsg(req);
		} else if (action.equals("membercard")) {
			return membercard(req);
		} else if (action.equals("applycard")) {
			return applycard(req);
		}
		return null;
	}

	// ---- coupons: rows {coupon_id, store_id, coupon_name, coupon_content, view_count, download_count,
	// coupon_end_time (yyyy-MM-dd, the last valid day), logo}; claims {id, userid, coupon_id, code, createtime}

	/** The coupons still valid in the city (location_c; any city when empty), nearest first. */
	private Reply couponlist(final Req req) {
		// No login is needed here; without a user, each item's jifen is "0".
		Map<String, Object> user = req.optUser();
		String city = req.str("location_c");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> coupon : req.state.table("coupons")) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) coupon.get("store_id"));
			// Coupons of a shop that has no row are dropped, which is why the paging loop can read
			// shop fields without a null check.
			if (shop != null && !expired(coupon) && (city.length() == 0 || IndexModule.sameCity(city, shop.get("city")))) {
				found.add(coupon);
			}
		}
		// The nearest store comes first; equal distances fall back to the numeric coupon_id, so
		// for example ids "10" and "9" order as 9 and then 10, which a string sort would not give.
		Collections.sort(found, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = Double.compare(IndexModule.farStore(req, a), IndexModule.farStore(req, b));
				return c != 0 ? c : Double.compare(State.number(a.get("coupon_id")), State.number(b.get("coupon_id")));
			}
		});
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> coupon : req.page(found)) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) coupon.get("store_id"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("coupon_id", coupon.get("coupon_id"));
			item.put("coupon_name", coupon.get("coupon_name"));
			item.put("coupon_content", coupon.get("coupon_content"));
			item.put("view_count", coupon.get("view_count"));
			item.put("download_count", coupon.get("download_count"));
			item.put("coupon_end_time", coupon.get("coupon_end_time"));
			item.put("distance", IndexModule.distance(req, shop));
			item.put("logo", req.url(coupon.get("logo")));
			item.put("store_id", shop.get("store_id"));
			item.put("store_name", shop.get("name"));
			item.put("address", shop.get("addr"));
			item.put("star", shop.get("star"));
			item.put("jifen", user == null ? "0" : user.get("jifen"));
			list.add(item);
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("list", list);
		return new Reply("获取成功", d);
	}

	/** Claims the coupon for me: one claim a user, while it is valid; its code goes out by SMS. */
	private Reply sendmsg(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> coupon = req.state.find("coupons", "coupon_id", req.str("coupon_id"));
		if (coupon == null) {
			throw new Fail(2, "优惠券不存在");
		}
		if (expired(coupon)) {
			throw new Fail(2, "该优惠券已过期");
		}
		String userid = (String) user.get("userid");
		// The user's earlier claims are scanned, so a second claim of the same coupon is refused
		// before any SMS code is issued.
		for (Map<String, Object> claim : req.state.findAll("coupon_claims", "userid", userid)) {
			if (coupon.get("coupon_id").equals(claim.get("coupon_id"))) {
				throw new Fail(2, "您已领取过该优惠券，请查看短信");
			}
		}
		Map<String, Object> shop = IndexModule.shop(req, (String) coupon.get("store_id"));
		String mobile = (String) user.get("mobile");
		// The code is tied to the mobile and to "coupon" plus the id, so each coupon has its own
		// code per number.
		String code = req.state.issueSms(mobile, "coupon" + coupon.get("coupon_id"));
		// The SMS text is printed to standard output, not sent.
		System.out.println("[sms] " + mobile + " 您已领取" + shop.get("name") + "【" + coupon.get("coupon_name")
				+ "】，验证码" + code + "，有效期至" + coupon.get("coupon_end_time") + "，请到店出示使用。");
		req.state.insert("coupon_claims", "id", req.state.nextId("coupon_claims", "id"), "userid", userid,
				"coupon_id", coupon.get("coupon_id"), "code", code, "createtime", State.now());
		// The claim is recorded first, then download_count rises by one from its string form; for
		// example "4" becomes "5".
		coupon.put("download_count", String.valueOf((long) State.number(coupon.get("download_count")) + 1));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("download_count", coupon.get("download_count"));
		return new Reply("领取成功，优惠券已通过短信发送到" + mobile, d);
	}

	private static boolean expired(Map<String, Object> coupon) {
		// The dates are compared as strings, which orders yyyy-MM-dd values by day. An end day
		// equal to today compares as 0, so a coupon is still valid on its last day.
		return String.valueOf(coupon.get("coupon_end_time")).compareTo(State.today()) < 0;
	}

	// ---- membership cards: the shops of a city; members rows {userid, store_id, grade, cardnumber, createtime}

	/** The shops of the city with their member discount; status 1 and my card number where I am a member. */
	private Reply membercard(Req req) {
		// Without a login every shop shows status 0 and an empty card number.
		Map<String, Object> user = req.optUser();
		String city = req.str("city");
		List<Map<String, Object>> shops = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> shop : req.state.table("shops")) {
			// An empty city keeps every shop; the filter runs before paging.
			if (city.length() == 0 || IndexModule.sameCity(city, shop.get("city"))) {
				shops.add(shop);
			}
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> shop : req.page(shops)) {
			Map<String, Object> member = user == null ? null : member(req, user, (String) shop.get("store_id"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("store_id", shop.get("store_id"));
			item.put("status", member == null ? 0 : 1);
			item.put("cardnumber", member == null ? "" : member.get("cardnumber"));
			item.put("store_name", shop.get("name"));
			item.put("address", shop.get("addr"));
			item.put("member_zk3", shop.get("member_zk3"));
			item.put("card_pic", req.url(shop.get("logo")));
			list.add(item);
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("list", list);
		return new Reply("获取成功", d);
	}

	/** Makes me a member of the store, as user/joinmember does; refused when I already am one. */
	private Reply applycard(Req req) {
		Map<String, Object> user = req.user();
		Map<String, Object> shop = IndexModule.shop(req, req.str("store_id"));
		String storeId = (String) shop.get("store_id");
		// A second card at the same store is refused, naming the store.
		if (member(req, user, storeId) != null) {
			throw new Fail(2, "您已经是" + shop.get("name") + "的会员了");
		}
		String userid = (String) user.get("userid");
		// The card number is "XK", the store id padded to 4 digits, then the user id padded to 5.
		// For example store "12" and user "345" give "XK001200345". Longer ids make the number
		// longer, and an id that is not a number makes parseInt throw.
		String cardnumber = String.format("XK%04d%05d", Integer.parseInt(storeId), Integer.parseInt(userid));
		req.state.insert("members", "userid", userid, "store_id", storeId, "grade", "1",
				"cardnumber", cardnumber, "createtime", State.now());
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("cardnumber", cardnumber);
		return new Reply("申请成功，您的会员卡号为" + cardnumber, d);
	}

	/**
	 * member scans only this user's member rows and returns the first one at the store, or null
	 * when there is none.
	 */
	static Map<String, Object> member(Req req, Map<String, Object> user, String storeId) {
		for (Map<String, Object> m : req.state.findAll("members", "userid", (String) user.get("userid"))) {
			if (storeId.equals(m.get("store_id"))) {
				return m;
			}
		}
		return null;
	}
}
