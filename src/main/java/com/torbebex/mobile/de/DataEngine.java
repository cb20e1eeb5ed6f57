package com.torbebex.mobile.de;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data kept for the running app: the shop class tree from "index/classlist", as rows
 * {classId, parentId, className, imageId}; imageId names the class's icon drawable.
 */
public class DataEngine {
	private List<Object> classes = null;

	public List<Object> getChildrensFromClassId(String classId) {
		List<Object> all = classes;
		if (all == null) {
			return null;
		}
		List<Object> children = new ArrayList<Object>();
		for (Object row : all) {
			if (((HashMap<?, ?>) row).get("parentId").equals(classId)) {
				children.add(row);
			}
		}
		return children;
	}

	/**
	 * Asks for the class tree from a worker thread, so the answer arrives there and does not wait
	 * for the UI thread.
	 */
	public void reload() {
		new Thread() {
			@Override
			public void run() {
				DE.serverCall("index/classlist", null, new ServerCallback() {
					@Override
					public boolean serverCallback(String name, Object data, boolean success, int code,
							String desc, Map<String, Object> request_params) {
						Map<String, Object> result = new HashMap<String, Object>();
						result.put("list", data);
						return DE.serverCallback(name, result, success, code, desc, request_params);
					}
				});
			}
		}.start();
	}

	/**
	 * The class tree is the same for every user, so a change of user keeps it.
	 */
	public void unload() {
	}

	public boolean serverCallback(String name, Map<String, Object> data, boolean success,
			int code, String desc, Map<String, Object> request_params) {
		if (!success || !"index/classlist".equals(name) || !(data.get("list") instanceof List)) {
			return false;
		}
		List<Object> rows = new ArrayList<Object>();
		for (Object item : (List<?>) data.get("list")) {
			Map<?, ?> map = (Map<?, ?>) item;
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("classId", String.valueOf(map.get("class_id")));
			row.put("parentId", String.valueOf(map.get("parent_class_id")));
			row.put("className", String.valueOf(map.get("class_name")));
			row.put("imageId", "prolist_type_btn_selector_" + map.get("class_id"));
			rows.add(row);
		}
		classes = rows;
		return true;
	}
}
