package com.privelix.channel;

import static org.junit.Assert.fail;

import com.privelix.channel.bean.ChannelLoginInfo;
import com.privelix.channel.servlet.ChannelService;

import java.io.File;
import java.net.Socket;

/**
 * Polls handles as a login server does, and starts the stand-in auth server on the port that
 * channel.properties names.
 */
public class LoginTestSupport {
	private static Process authServer;

	public static ChannelLoginInfo awaitFinished(ChannelLoginInfo handle) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ChannelLoginInfo info = ChannelService.getInstance().getLoginHandle(handle.getId());
			if (info != null && info.getState() == 1) {
				return info;
			}
			Thread.sleep(50);
		}
		fail("handle " + handle.getId() + " did not finish");
		return null;
	}

	public static synchronized void startAuthServer() throws Exception {
		if (authServer == null) {
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			authServer = new ProcessBuilder(java, "stubs/ChannelAuthServer.java", "8090").redirectErrorStream(true)
					.redirectOutput(new File("target/auth-server.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(authServer::destroy));
		}
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8090)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		fail("stand-in auth server did not start");
	}
}
