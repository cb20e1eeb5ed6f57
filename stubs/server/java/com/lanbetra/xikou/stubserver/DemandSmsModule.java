/*
 * Stand-in replacement server: demand/sendmsg, the SMS code that publishing a demand and placing a
 * takeout order both ask for. The code is kept under PURPOSE for the mobile.
 */
package com.lanbetra.xikou.stubserver;

import com.lanbetra.xikou.stubserver.StubServer.Fail;
import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

class DemandSmsModule implements Module {
	/** The purpose the code is kept under; demand/adddamand and takeout/add_outorder use it up. */
	static final String PURPOSE = "demand";

	public Reply call(String action, Req req) {
		if (action.equals("sendmsg")) {
			String mobile = req.str("mobile");
			if (!mobile.matches("1\\d{10}")) {
				throw new Fail(2, "请输入正确的手机号码");
			}
			req.state.issueSms(mobile, PURPOSE);
			return new Reply("验证码已发送，请注意查收短信", null);
		}
		return null;
	}
}
