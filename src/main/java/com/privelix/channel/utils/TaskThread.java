package com.privelix.channel.utils;

import com.privelix.channel.service.factory.ServiceManager;
import com.privelix.channel.servlet.ChannelService;
import com.privelix.redis.service.base.IRedisService;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Every 5 seconds removes login handles whose create time is older than the timeout, finished or
 * not.
 */
public class TaskThread implements Runnable {
	Logger log = Logger.getLogger(TaskThread.class);
	private int timeout = 30000;
	
	/**
	 * Takes seconds and stores milliseconds: 30 becomes 30000, the default.
	 */
	public void setTimeout(int timeout){
		this.timeout = timeout * 1000;
	};
	@Override
	public void run() {
		// An interrupt during the sleep ends the sweep for good.
		try {
			while (true) {
				// A Redis error ends only this round; the sweep goes on after the sleep.
				try {
					long nowlong = System.currentTimeMillis();
					ChannelService service = ChannelService.getInstance();
					IRedisService redisService = ServiceManager.getManager()
							.getRedisService();
					Map<String, String> timeMap = redisService.getHashValues(ChannelService.LOGIN_TIME);
					for (Map.Entry<String, String> entry : timeMap.entrySet()) {
						// A time that is not a number counts as 0, so its handle is removed.
						long cha = nowlong - NumberUtils.toLong(entry.getValue());
						if(cha > timeout){
							log.info(entry.getKey()+" 登陆超时("+cha+")");
							service.remove(entry.getKey());
						}
					}
				} catch (RuntimeException e) {
					log.error("登陆超时检查失败", e);
				}
				Thread.sleep(5000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
