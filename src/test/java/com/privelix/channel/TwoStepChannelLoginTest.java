package com.privelix.channel;

import static com.privelix.channel.LoginTestSupport.awaitFinished;
import static org.junit.Assert.assertEquals;

import com.privelix.channel.bean.ChannelLoginInfo;
import com.privelix.channel.service.factory.ServiceManager;
import com.privelix.channel.servlet.ChannelService;

import java.util.Arrays;
import java.util.Collection;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * The code-for-token, token-for-user-info channels, each with its own config prefix.
 */
@RunWith(Parameterized.class)
public class TwoStepChannelLoginTest {
	@Parameter(0)
	public int channel;
	@Parameter(1)
	public String prefix;

	@Parameters(name = "{0} {1}")
	public static Collection<Object[]> channels() {
		return Arrays.asList(new Object[][] { { 1003, "yxft1" }, { 1005, "yxft2" }, { 1008, "yxft3" },
				{ 1009, "yxft4" }, { 1011, "sx" }, { 1038, "dny" }, { 1046, "dny3" }, { 1063, "dny4" } });
	}

	@BeforeClass
	public static void startAuthServer() throws Exception {
		LoginTestSupport.startAuthServer();
	}

	@Test
	public void codeIsTradedForUserInfo() throws Exception {
		String code = "code-" + channel;
		ChannelLoginInfo info = awaitFinished(
				ChannelService.getInstance().createLoginHandle(channel, new String[] { "u1", code }));
		assertEquals("0", info.getCode());
		JSONObject userInfo = JSONObject.fromObject(info.getMessage());
		assertEquals(code, userInfo.getString("code"));
		assertEquals(ServiceManager.getManager().getChannelconf().getString(prefix + "_gameID"),
				userInfo.getString("productId"));
	}

	@Test
	public void errorPageFails() throws Exception {
		Configuration config = ServiceManager.getManager().getChannelconf();
		String url = config.getString(prefix + "_requestPreurl");
		// the stand-in answers a path it doesn't serve with an HTML 404 page
		config.setProperty(prefix + "_requestPreurl", url + "/gateway");
		try {
			ChannelLoginInfo info = awaitFinished(
					ChannelService.getInstance().createLoginHandle(channel, new String[] { "u1", "c1" }));
			assertEquals("-1", info.getCode());
		} finally {
			config.setProperty(prefix + "_requestPreurl", url);
		}
	}
}
