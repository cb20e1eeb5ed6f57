/*
 * Stand-in replacement server: the suoping/ module, the lock screen's ads. getad answers the ads of
 * the city ("lockads"); slide records each slide ("lockslides") and, for a slide to unlock over an
 * ad, credits the signed-in user the ad's coins once a day.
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

class SuopingModule implements Module {
	/** touch: 1 slid left (opens the ad's shop), 2 slid right (unlocks). */
	static final String LEFT = "1";
	static final String RIGHT = "2";

	public Reply call(String action, Req req) {
		if (action.equals("getad")) {
			return getad(req);
		} else if (action.equals("slide")) {
			return slide(req);
		}
		return null;
	}

	private Reply getad(Req req) {
		String city = req.str("area");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> ad : req.state.table("lockads")) {
			if (city.length() > 0 && IndexModule.sameCity(city, ad.get("city"))) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("id", ad.get("id"));
				item.put("companyid", ad.get("companyid"));
				item.put("logoimg", req.url(ad.get("logoimg")));
				list.add(item);
			}
		}
		return new Reply(list.isEmpty() ? "该城市暂无锁屏广告" : "获取锁屏广告成功", list);
	}

	private Reply slide(Req req) {
		String adid = req.str("adid");
		String touch = req.str("touch");
		if (!touch.equals(LEFT) && !touch.equals(RIGHT)) {
			throw new Fail(2, "滑动方向不正确");
		}
		Map<String, Object> ad = adid.length() == 0 || adid.equals("0") ? null : req.state.find("lockads", "id", adid);
		if (ad == null && adid.length() > 0 && !adid.equals("0")) {
			throw new Fail(2, "广告不存在");
		}
		Map<String, Object> user = req.optUser();
		String userid = user == null ? "" : (String) user.get("userid");
		String today = State.today();
		boolean rewarded = false;
		for (Map<String, Object> row : req.state.findAll("lockslides", "adid", adid)) {
			if (userid.length() > 0 && userid.equals(row.get("userid")) && today.equals(row.get("day"))
					&& !"0".equals(row.get("kb"))) {
				rewarded = true;
			}
		}
		String kb = "0";
		String msg = touch.equals(LEFT) ? "查看商家" : "解锁成功";
		if (touch.equals(RIGHT) && ad != null) {
			if (user == null) {
				msg = "解锁成功，登录后解锁可获得喜扣币";
			} else if (rewarded) {
				msg = "解锁成功，今天已领取过该广告的喜扣币";
			} else {
				kb = String.valueOf((long) State.number(ad.get("kb")));
				user.put("kb", String.valueOf((long) State.number(user.get("kb")) + Long.parseLong(kb)));
				req.state.insert("kb", "id", req.state.nextId("kb", "id"), "userid", userid,
						"mark", "锁屏广告解锁奖励", "kb", kb, "createtime", State.now());
				msg = "解锁成功，获得" + kb + "个喜扣币";
			}
		}
		req.state.insert("lockslides", "id", req.state.nextId("lockslides", "id"), "adid", adid, "touch", touch,
				"userid", userid, "kb", kb, "day", today, "createtime", State.now());
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("kb", kb);
		d.put("userkb", user == null ? "" : user.get("kb"));
		return new Reply(msg, d);
	}
}
