package com.privelix.channel;

import static com.privelix.channel.LoginTestSupport.awaitFinished;
import static org.junit.Assert.assertEquals;

import com.privelix.channel.bean.ChannelLoginInfo;
import com.privelix.channel.service.factory.ServiceManager;
import com.privelix.channel.servlet.ChannelService;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChannelLoginTest {
	private ChannelService service = ChannelService.getInstance();

	@BeforeClass
	public static void startAuthServer() throws Exception {
		LoginTestSupport.startAuthServer();
	}

	@Test
	public void iosSessionIsVerified() throws Exception {
		ChannelLoginInfo info = awaitFinished(service.createLoginHandle(1088, new String[] { "u1", "session 1" }));
		assertEquals("0", info.getCode());
		JSONObject userInfo = JSONObject.fromObject(info.getMessage());
		assertEquals("session 1", userInfo.getString("sessionid"));
		assertEquals(ServiceManager.getManager().getChannelconf().getString("ios_appid"),
				userInfo.getString("appid"));
	}

	@Test
	public void rejectedCodeFails() throws Exception {
		ChannelLoginInfo info = awaitFinished(service.createLoginHandle(1003, new String[] { "u1", "" }));
		assertEquals("-1", info.getCode());
	}

	@Test
	public void iosErrorPageFails() throws Exception {
		Configuration config = ServiceManager.getManager().getChannelconf();
		String url = config.getString("ios_url");
		config.setProperty("ios_url", url.replace("/ios/", "/gateway/"));
		try {
			ChannelLoginInfo info = awaitFinished(service.createLoginHandle(1088, new String[] { "u1", "s1" }));
			assertEquals("-1", info.getCode());
		} finally {
			config.setProperty("ios_url", url);
		}
	}

	@Test
	public void unreachableServerFails() throws Exception {
		Configuration config = ServiceManager.getManager().getChannelconf();
		String url = config.getString("yxft1_requestPreurl");
		config.setProperty("yxft1_requestPreurl", "http://127.0.0.1:1");
		try {
			ChannelLoginInfo info = awaitFinished(service.createLoginHandle(1003, new String[] { "u1", "c1" }));
			assertEquals("-1", info.getCode());
		} finally {
			config.setProperty("yxft1_requestPreurl", url);
		}
	}
}
