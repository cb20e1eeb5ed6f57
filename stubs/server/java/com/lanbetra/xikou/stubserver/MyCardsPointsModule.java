/*
 * Stand-in replacement server: the user/ calls of my membership cards (user/favlist: the stores I
 * am a member of) and of my points ledger (user/jifenlist).
 */
package com.lanbetra.xikou.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

class MyCardsPointsModule implements Module {

	public Reply call(String action, Req req) {
		if (action.equals("favlist")) {
			return favlist(req);
		} else if (action.equals("jifenlist")) {
			return jifenlist(req);
		}
		return null;
	}

	/** fav_type "store": the stores I am a member of, newest card first. */
	private Reply favlist(Req req) {
		Map<String, Object> user = req.user();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (!req.str("fav_type").equals("store")) {
			return new Reply("获取成功", list);
		}
		List<Map<String, Object>> cards = req.state.findAll("members", "userid", (String) user.get("userid"));
		for (int i = cards.size() - 1; i >= 0; i--) {
			Map<String, Object> shop = req.state.find("shops", "store_id", (String) cards.get(i).get("store_id"));
			if (shop == null) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("store_id", shop.get("store_id"));
			item.put("store_name", shop.get("name"));
			item.put("address", shop.get("addr"));
			item.put("class_name", IndexModule.className(req.state, shop));
			item.put("person_consume", shop.get("person_consume"));
			item.put("logo", req.url(shop.get("logo")));
			list.add(item);
		}
		return new Reply("获取成功", list);
	}

	/** My points ledger, newest first. */
	private Reply jifenlist(Req req) {
		Map<String, Object> user = req.user();
		List<Map<String, Object>> mine = req.state.findAll("jifen", "userid", (String) user.get("userid"));
		List<Map<String, Object>> newest = new ArrayList<Map<String, Object>>();
		for (int i = mine.size() - 1; i >= 0; i--) {
			newest.add(mine.get(i));
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : req.page(newest)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("mark", row.get("mark"));
			item.put("xfjf", row.get("xfjf"));
			item.put("createtime", row.get("createtime"));
			list.add(item);
		}
		return new Reply("获取成功", list);
	}
}
