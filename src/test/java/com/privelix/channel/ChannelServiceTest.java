package com.privelix.channel;

import static com.privelix.channel.LoginTestSupport.awaitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.privelix.channel.bean.ChannelLoginInfo;
import com.privelix.channel.service.factory.ServiceManager;
import com.privelix.channel.servlet.ChannelService;
import com.privelix.channel.utils.TaskThread;
import com.privelix.redis.service.base.IRedisService;

import org.junit.Test;

public class ChannelServiceTest {
	private ChannelService service = ChannelService.getInstance();
	private IRedisService redis = ServiceManager.getManager().getRedisService();

	@Test
	public void unverifiedChannelLogsIn() throws Exception {
		ChannelLoginInfo info = awaitFinished(service.createLoginHandle(1000, new String[] { "u1" }));
		assertEquals("0", info.getCode());
	}

	@Test
	public void completeRemovesOnlyFinishedHandles() throws Exception {
		ChannelLoginInfo pending = service.createLoginHandle(1000, new String[] { "u1" });
		ChannelLoginInfo finished = awaitFinished(pending);
		service.complete(pending);
		assertNotNull(service.getLoginHandle(pending.getId()));
		service.complete(finished);
		assertNull(service.getLoginHandle(pending.getId()));
	}

	@Test
	public void unknownOrSweptHandleIsNull() {
		assertNull(service.getLoginHandle(-1));
		// a worker that finished after the sweep wrote state without time
		redis.addHash(ChannelService.LOGIN_STATE, "-2", "1");
		try {
			assertNull(service.getLoginHandle(-2));
		} finally {
			service.remove("-2");
		}
	}

	@Test
	public void failedCheckEndsWithExceptionCode() throws Exception {
		ChannelLoginInfo info = awaitFinished(service.createLoginHandle(1003, new String[] { "u1" }));
		assertEquals("-2", info.getCode());
	}

	@Test
	public void sweepRemovesOnlyHandlesPastTimeout() throws Exception {
		ChannelLoginInfo old = awaitFinished(service.createLoginHandle(1000, new String[] { "u1" }));
		Thread.sleep(1100);
		ChannelLoginInfo young = service.createLoginHandle(1000, new String[] { "u2" });
		redis.addHash(ChannelService.LOGIN_TIME, "-3", "not a time");
		TaskThread task = new TaskThread();
		task.setTimeout(1);
		Thread sweep = new Thread(task);
		sweep.start();
		try {
			for (int i = 0; i < 40 && (service.getLoginHandle(old.getId()) != null
					|| redis.getHashValue(ChannelService.LOGIN_TIME, "-3") != null); i++) {
				Thread.sleep(50);
			}
			assertNull(service.getLoginHandle(old.getId()));
			assertNull(redis.getHashValue(ChannelService.LOGIN_TIME, "-3"));
			assertNotNull(service.getLoginHandle(young.getId()));
		} finally {
			sweep.interrupt();
			service.remove("-3");
		}
	}
}
