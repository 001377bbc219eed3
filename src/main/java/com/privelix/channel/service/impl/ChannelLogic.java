/*
 * Routes a login check to the handler class whose channel constant matches the channel number in
 * the request, and returns that handler's LoginResult as it comes back.
 */
package com.privelix.channel.service.impl;

import com.privelix.channel.info.ChannelInfo;
import com.privelix.channel.result.LoginResult;
import com.privelix.channel.utils.Common;

public class ChannelLogic {

	public static LoginResult channelLogin(ChannelInfo channelInfo) {
		int channel = channelInfo.getChannel();
		// This starting result is replaced by the handler's result in every matched case; only the
		// default branch fills it in directly.
		LoginResult channelLoginResult = new LoginResult();
		
		// Each matched case creates a new handler for the call, so no handler object is reused
		// between logins.
		switch (channel) {
		case Access_YXFT1.CHANNEL_YXFT:
			Access_YXFT1 accessYxft1 = new Access_YXFT1();
			
			channelLoginResult = accessYxft1.getUserLoginResult(channelInfo);
			
			break;
		case Access_YXFT2.CHANNEL_YXFT:
			Access_YXFT2 accessYxft2 = new Access_YXFT2();
			
			channelLoginResult = accessYxft2.getUserLoginResult(channelInfo);
			
			break;
		case Access_YXFT3.CHANNEL_YXFT:
			Access_YXFT3 accessYxft3 = new Access_YXFT3();
			
			channelLoginResult = accessYxft3.getUserLoginResult(channelInfo);
			
			break;
		case Access_YXFT4.CHANNEL_YXFT:
			Access_YXFT4 accessYxft4 = new Access_YXFT4();
			
			channelLoginResult = accessYxft4.getUserLoginResult(channelInfo);
			
			break;
		case Access_SX.CHANNEL_SX:
			Access_SX access_sx = new Access_SX();
			
			channelLoginResult = access_sx.getUserLoginResult(channelInfo);
			
			break;
		case Access_DNY.CHANNEL_DNY:
			Access_DNY access_dny = new Access_DNY();
			
			channelLoginResult = access_dny.getUserLoginResult(channelInfo);
			
			break;
		case Access_DNY3.CHANNEL_DNY3:
			Access_DNY3 access_dny3 = new Access_DNY3();
			
			channelLoginResult = access_dny3.getUserLoginResult(channelInfo);
			
			break;
		case Access_DNY4.CHANNEL_DNY4:
			Access_DNY4 access_dny4 = new Access_DNY4();
			
			channelLoginResult = access_dny4.getUserLoginResult(channelInfo);
			
			break;
		case Access_IOS.CHANNEL_IOS:
			Access_IOS access_ios = new Access_IOS();
			
			channelLoginResult = access_ios.getUserLoginResult(channelInfo);
			
			break;
		// An unrecognised channel number passes with no remote check: the result is success with
		// the message "0".
		default:
			channelLoginResult.setCode(Common.STATUS_SUCCESS);
			channelLoginResult.setMessage("0");
			// 默认渠道不做验证
			break;
		}
		
		return channelLoginResult;
	}
}
