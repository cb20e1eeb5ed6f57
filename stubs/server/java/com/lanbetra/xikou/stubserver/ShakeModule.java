/*
 * Stand-in replacement server: index/yao, the shake. It answers the shops of the asked categories
 * in the user's city within SHAKE_RADIUS metres of the phone, in a random order (the app shows the
 * first one).
 */
package com.lanbetra.xikou.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

class ShakeModule implements Module {
	static final double SHAKE_RADIUS = 5000;

	private final Random random = new Random();

	public Reply call(String action, Req req) {
		if (action.equals("yao")) {
			return yao(req);
		}
		return null;
	}

	private Reply yao(Req req) {
		String city = req.str("user_city");
		String[] classes = req.str("sortclass").split(",");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> shop : req.state.table("shops")) {
			if (city.length() > 0 && !IndexModule.sameCity(city, shop.get("city"))) {
				continue;
			}
			String distance = IndexModule.distance(req, shop);
			if (distance.length() > 0 && State.number(distance) > SHAKE_RADIUS) {
				continue;
			}
			for (String cls : classes) {
				if (cls.trim().length() > 0 && IndexModule.inClass(req.state, shop, cls.trim())) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("store_id", shop.get("store_id"));
					item.put("store_name", shop.get("name"));
					item.put("logo", req.url(shop.get("logo")));
					list.add(item);
					break;
				}
			}
		}
		Collections.shuffle(list, random);
		return new Reply(list.isEmpty() ? "附近没有该类商家" : "摇到了" + list.get(0).get("store_name"), list);
	}
}
