/*
 * Stand-in replacement server: the otherinterface/ module (shop search and the search words:
 * my history and the most searched words). Searches are kept in the "searches" table.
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

class OtherInterfaceModule implements Module {
	private static final int WORDS = 10;

	public Reply call(String action, Req req) {
		if (action.equals("searchrecord")) {
			return searchrecord(req);
		} else if (action.equals("searchlist")) {
			return searchlist(req);
		}
		return null;
	}

	private Reply searchrecord(Req req) {
		Map<String, Object> user = req.optUser();
		List<String> mine = new ArrayList<String>();
		final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		List<Map<String, Object>> searches = req.state.table("searches");
		for (int i = searches.size() - 1; i >= 0; i--) {
			Map<String, Object> row = searches.get(i);
			String word = (String) row.get("keywords");
			if (user != null && user.get("userid").equals(row.get("userid")) && !mine.contains(word) && mine.size() < WORDS) {
				mine.add(word);
			}
			counts.put(word, counts.containsKey(word) ? counts.get(word) + 1 : 1);
		}
		List<String> hot = new ArrayList<String>(counts.keySet());
		Collections.sort(hot, new Comparator<String>() {
			public int compare(String a, String b) {
				return counts.get(b) - counts.get(a);
			}
		});
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("list", words(mine));
		d.put("hot", words(hot.subList(0, Math.min(WORDS, hot.size()))));
		return new Reply("获取搜索记录成功", d);
	}

	/** Shops of the city whose name, class or address holds the keyword, nearest first. */
	private Reply searchlist(Req req) {
		String keyword = req.str("keyword");
		if (keyword.length() == 0) {
			throw new Fail(2, "请输入搜索的内容");
		}
		String city = req.str("city");
		Map<String, Object> user = req.optUser();
		req.state.insert("searches", "userid", user == null ? "" : user.get("userid"), "keywords", keyword,
				"city", city, "createtime", State.now());
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> shop : req.state.table("shops")) {
			if (city.length() > 0 && !IndexModule.sameCity(city, shop.get("city"))) {
				continue;
			}
			String text = shop.get("name") + " " + IndexModule.classNames(req.state, shop) + " " + shop.get("addr");
			if (text.contains(keyword)) {
				found.add(shop);
			}
		}
		IndexModule.sortShops(req, found, "near");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> shop : found) {
			list.add(IndexModule.shopItem(req, shop, ""));
		}
		return new Reply(list.isEmpty() ? "没有找到与“" + keyword + "”相关的商家" : "找到" + list.size() + "家相关商家", list);
	}

	private static List<Map<String, Object>> words(List<String> words) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String word : words) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("keywords", word);
			list.add(item);
		}
		return list;
	}
}
