/*
 * Stand-in replacement server: the user/ calls of the personal centre (my information and its
 * balances, follows, comments, unread messages and referred customers and merchants, saving my
 * information, uploading my avatar).
 */
package com.lanbetra.xikou.stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;
import com.lanbetra.xikou.stubserver.StubServer.Upload;

class UserInfoModule implements Module {

	public Reply call(String action, Req req) {
		if (action.equals("info")) {
			return info(req);
		} else if (action.equals("saveinfo")) {
			return saveinfo(req);
		} else if (action.equals("upload")) {
			return upload(req);
		}
		return null;
	}

	private Reply info(Req req) {
		Map<String, Object> user = req.user();
		String userid = (String) user.get("userid");
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("name", user.get("nick"));
		d.put("sex", user.get("sex"));
		d.put("address", user.get("address"));
		d.put("mobile", user.get("mobile"));
		d.put("industry", user.get("industry"));
		d.put("borndate", user.get("borndate"));
		d.put("avatar", req.url(user.get("avatar")));
		d.put("kb", user.get("kb"));
		d.put("gold", user.get("gold"));
		d.put("jifen", user.get("jifen"));
		d.put("favor_num", String.valueOf(req.state.findAll("follows", "userid", userid).size()));
		d.put("comment_num", String.valueOf(req.state.findAll("comments", "userid", userid).size()));
		int unread = 0;
		for (Map<String, Object> m : req.state.table("messages")) {
			boolean mine = "".equals(m.get("userid")) || userid.equals(m.get("userid"));
			if (mine && !RecordsModule.read(req.state, userid, (String) m.get("id"))) {
				unread++;
			}
		}
		d.put("msg_num", String.valueOf(unread));
		d.put("keguan", String.valueOf(RecordsModule.referred(req.state, userid, "1").size()));
		d.put("xiaoer", String.valueOf(RecordsModule.referred(req.state, userid, "2").size()));
		return new Reply("获取用户信息成功", d);
	}

	/** Sex comes as 1 (男) or 2 (女); without it the stored sex stays. */
	private Reply saveinfo(Req req) {
		Map<String, Object> user = req.user();
		String name = req.str("username");
		if (name.length() == 0) {
			throw new Fail(2, "昵称不能为空");
		}
		String borndate = req.str("borndate");
		if (borndate.length() > 0 && !borndate.matches("\\d{4}-\\d{2}-\\d{2}")) {
			throw new Fail(2, "生日格式不正确");
		}
		user.put("nick", name);
		user.put("address", req.str("address"));
		user.put("borndate", borndate);
		user.put("industry", req.str("industry"));
		if (req.str("sex").equals("1")) {
			user.put("sex", "男");
		} else if (req.str("sex").equals("2")) {
			user.put("sex", "女");
		}
		return new Reply("保存成功", null);
	}

	/** The new avatar: any file part of the request; its URL is the answer. */
	private Reply upload(Req req) {
		Map<String, Object> user = req.user();
		if (req.files.isEmpty()) {
			throw new Fail(2, "请选择要上传的头像");
		}
		Upload file = req.files.values().iterator().next();
		String avatar = "/upload/" + req.state.saveUpload("head" + user.get("userid"), file.filename, file.bytes);
		user.put("avatar", avatar);
		return new Reply("头像上传成功", req.url(avatar));
	}
}
