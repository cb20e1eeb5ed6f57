/*
 * Login status comes only from whether DE returns a blank stored password.
 */
package com.lanbetra.xikou.utils;

import com.torbebex.mobile.de.DE;

/**
 * 判断是否登陆的工具
 *
 */
public class CheckIsLogin {

	/* 未保存密码时返回 true */
	public static boolean checkIsLogin(){
		boolean flag = false;
		if(StringUtil.isBlank(DE.getUserPassword())){
			flag = true;
		}
		return flag;
	}

}
