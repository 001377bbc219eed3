/*
 * Runs channel logins in the background and keeps their progress in four Redis hashes, each keyed
 * by the handle id as a string. createLoginHandle stores state 0 and the creation time, then hands
 * a ChannelThread to the HTTP thread pool. That thread asks ChannelLogic to verify the login with
 * the third party and stores the code, the message and state 1. Callers poll getLoginHandle and
 * pass a finished handle to complete, which deletes all four entries. The worker writes its
 * results only while the time entry still exists, so a removal during the call wins.
 */
package com.privelix.channel.servlet;

import com.privelix.channel.bean.ChannelLoginInfo;
import com.privelix.channel.info.ChannelInfo;
import com.privelix.channel.result.LoginResult;
import com.privelix.channel.service.factory.ServiceManager;
import com.privelix.channel.service.impl.ChannelLogic;
import com.privelix.redis.service.base.IRedisService;

import org.apache.log4j.Logger;

public class ChannelService {
	public static String LOGIN_STATE = "LOGIN:STATE";
	public static String LOGIN_TIME = "LOGIN:TIME";
	public static String LOGIN_CODE = "LOGIN:CODE";
	public static String LOGIN_MESSAGE = "LOGIN:MESSAGE";
	private Logger log = Logger.getLogger(ChannelService.class);
	private static ChannelService instance = null;

	/**
	 * Lazily creates the one shared instance; the lock is taken on every call, not just the first.
	 */
	public static ChannelService getInstance() {
		synchronized (ChannelService.class) {
			if (null == instance) {
				instance = new ChannelService();
			}
		}
		return instance;
	}

	/**
	 * Returns null when no state or time is stored: the id was never created, or was removed
	 * after finishing or by the timeout sweep.
	 */
	public ChannelLoginInfo getLoginHandle(int id) {
		IRedisService redisService = ServiceManager.getManager()
				.getRedisService();
		String state = redisService.getHashValue(LOGIN_STATE, String.valueOf(id));
		String time = redisService.getHashValue(LOGIN_TIME, String.valueOf(id));
		// Both entries must be present; code and message stay null until the worker has written
		// them.
		if (null != state && null != time) {
			String code = redisService.getHashValue(LOGIN_CODE, String.valueOf(id));
			String message = redisService.getHashValue(LOGIN_MESSAGE, String.valueOf(id));
			ChannelLoginInfo cli = new ChannelLoginInfo(id);
			// A stored value that is not a number makes parseInt or parseLong throw
			// NumberFormatException to the caller.
			cli.setState(Integer.parseInt(state));
			cli.setCreateTime(Long.parseLong(time));
			cli.setCode(code);
			cli.setMessage(message);
			return cli;
		}
		return null;
	}

	public void remove(ChannelLoginInfo handle) {
		remove(String.valueOf(handle.getId()));
	}

	public void remove(String id) {
		IRedisService redisService = ServiceManager.getManager()
				.getRedisService();
		// Deleting the time entry is what stops a running worker from writing its results
		// afterward.
		redisService.delHash(LOGIN_STATE, new String[] { id });
		redisService.delHash(LOGIN_TIME, new String[] { id });
		redisService.delHash(LOGIN_CODE, new String[] { id });
		redisService.delHash(LOGIN_MESSAGE, new String[] { id });
	}

	public void complete(ChannelLoginInfo handle) {
		// A handle still at state 0 is kept, so its worker can still record a result.
		if (handle.getState() == 1) {
			remove(handle);
		}
	}

	public ChannelLoginInfo createLoginHandle(int channel, String[] parameter) {
		ChannelLoginInfo handle = new ChannelLoginInfo();
		handle.setChannel(channel);
		handle.setParameter(parameter);
		IRedisService redisService = ServiceManager.getManager()
				.getRedisService();
		String id = String.valueOf(handle.getId());
		// Both entries are written before the task is queued; otherwise the worker could find no
		// time entry and drop its result.
		redisService.addHash(LOGIN_STATE, id, String.valueOf(0));
		redisService.addHash(LOGIN_TIME, id, String.valueOf(handle.getCreateTime()));
		ServiceManager.getManager().getHttpThreadPool()
				.execute(new ChannelThread(handle));
		return handle;
	}

	public class ChannelThread implements Runnable {
		private ChannelLoginInfo handle;

		public ChannelThread(ChannelLoginInfo handle) {
			this.handle = handle;
		}

		@Override
		public void run() {
			channelLogin(handle);
		}

		public void channelLogin(ChannelLoginInfo handle) {
			IRedisService redisService = ServiceManager.getManager()
					.getRedisService();
			String id = String.valueOf(handle.getId());
			try {
				// 处理登陆请求有参数时取对应的参数个数
				ChannelInfo channelInfo = new ChannelInfo();
				channelInfo.setChannel(handle.getChannel());
				channelInfo.setParameter(handle.getParameter());
				int channel = channelInfo.getChannel();
				String[] parameters = channelInfo.getParameter();
				// A null parameter array throws here and ends, through the catch, in code "-2".
				for (int i = 0; i < parameters.length; i++) {
					log.info("渠道号： " + channel + " 客户端传过来第" + (i + 1)
							+ "个参数：" + parameters[i]);
				}
				// 从第三方平台验证登陆信息
				LoginResult loginResult = ChannelLogic
						.channelLogin(channelInfo);
				// A null code or message is replaced by an empty string before it is stored.
				String code = (loginResult.getCode() == null ? "" : loginResult
						.getCode());
				String message = loginResult.getMessage() == null ? ""
						: loginResult.getMessage();
				String thirdReturnMessage = loginResult
						.getThirdReturnMessage() == null ? "" : loginResult
						.getThirdReturnMessage();
				log.info("渠道号： " + channelInfo.getChannel()
						+ " 第三方平台服务器返回的message: " + thirdReturnMessage
						+ " 服务端返回的code: " + code + " 服务端返回的message："
						+ message);
				// A handle that the timeout sweep removed meanwhile is not written again.
				if (null == redisService.getHashValue(LOGIN_TIME, id)) {
					return;
				}
				redisService.addHash(LOGIN_CODE, id, code);
				redisService.addHash(LOGIN_MESSAGE, id, message);
				// State 1 is written last, so a poller that reads state 1 also finds code and
				// message set.
				redisService.addHash(LOGIN_STATE, id, String.valueOf(1));
			} catch (Exception ex) {
				// A failure still ends in state 1 with code "-2", so pollers stop waiting instead
				// of running into the timeout. A handle that the sweep removed meanwhile is left out.
				if (null != redisService.getHashValue(LOGIN_TIME, id)) {
					redisService.addHash(LOGIN_CODE, id, "-2");
					redisService.addHash(LOGIN_MESSAGE, id, "发生异常：" + ex.getMessage());
					redisService.addHash(LOGIN_STATE, id, String.valueOf(1));
				}
				// The trace is printed even when the handle had already been removed.
				ex.printStackTrace();
			}
		}
	}
}
