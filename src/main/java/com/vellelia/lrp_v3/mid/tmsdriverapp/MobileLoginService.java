/*
 * Guest authentication for the mobile app: login hands the login info to LRP_GuestLogin and
 * returns its result, while logout ends the session through GuestLogout and then returns true.
 */
package com.vellelia.lrp_v3.mid.tmsdriverapp;

import com.vellelia.yigo.mid.auth.GuestLoginInfo;
import com.vellelia.yigo.mid.auth.GuestLogout;
import com.vellelia.yigo.mid.auth.IGuestAuthenticate;
import com.vellelia.yigo.mid.base.DefaultContext;

public class MobileLoginService implements IGuestAuthenticate {

	@Override
	public Object login(DefaultContext context, GuestLoginInfo loginInfo) throws Throwable {

		return new LRP_GuestLogin(loginInfo).doLogin(context);
	}

	@Override
	public Object logout(DefaultContext context) throws Throwable {

		new GuestLogout().logout(context);
		return true;
	}

}
