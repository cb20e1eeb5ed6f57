/*
 * Stand-in replacement server: demand/sendmsg, the SMS code for publishing a demand and for
 * placing a takeout order (purpose "demand").
 */
package com.lanbetra.xikou.stubserver;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

class DemandSmsModule implements Module {
	public Reply call(String action, Req req) {
		if (!action.equals("sendmsg")) {
			return null;
		}
		String mobile = req.str("mobile");
		if (!mobile.matches("1\\d{10}")) {
			throw new Fail(2, "请输入正确的手机号码");
		}
		req.state.issueSms(mobile, "demand");
		return new Reply("验证码已发送，请注意查收短信", null);
	}
}
