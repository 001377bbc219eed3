package com.privelix.channel;

import static com.privelix.channel.LoginTestSupport.awaitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.privelix.channel.bean.ChannelLoginInfo;
import com.privelix.channel.servlet.ChannelService;
import com.privelix.channel.utils.TaskThread;

import org.junit.Test;

public class ChannelServiceTest {
	private ChannelService service = ChannelService.getInstance();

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
	public void unknownHandleIsNull() {
		assertNull(service.getLoginHandle(-1));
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
		TaskThread task = new TaskThread();
		task.setTimeout(1);
		Thread sweep = new Thread(task);
		sweep.start();
		try {
			for (int i = 0; i < 40 && service.getLoginHandle(old.getId()) != null; i++) {
				Thread.sleep(50);
			}
			assertNull(service.getLoginHandle(old.getId()));
			assertNotNull(service.getLoginHandle(young.getId()));
		} finally {
			sweep.interrupt();
		}
	}
}
