/*
 * Stand-in replacement server: demand/sendmsg, the SMS code that publishing a demand and placing a
 * takeout order both ask for. The code is kept under PURPOSE for the mobile.
 */
package com.lanbetra.xikou.stubserver;

import com.lanbetra.xikou.stubserver.StubServer.Module;
import com.lanbetra.xikou.stubserver.StubServer.Reply;
import com.lanbetra.xikou.stubserver.StubServer.Req;

class DemandSmsModule implements Module {
	/** The purpose the code is kept under; demand/adddamand and takeout/add_outorder use it up. */
	static final String PURPOSE = "demand";

	public Reply call(String action, Req req) {
		if (action.equals("sendmsg")) {
			req.state.issueSms(req.mobile("mobile"), PURPOSE);
			return new Reply("验证码已发送，请注意查收短信", null);
		}
		return null;
	}
}
