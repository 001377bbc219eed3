package com.privelix.channel.service.factory;

import com.privelix.channel.utils.TaskThread;
import com.privelix.redis.service.base.IRedisService;
import com.privelix.redis.service.impl.RedisService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Holds the shared services. When first made it loads channel.properties from the classpath,
 * connects to the Redis named there, makes the pool for the channel checks and starts the timeout
 * sweep. Its threads are daemons, so they never keep the JVM alive alone.
 */
public class ServiceManager {
	private static ServiceManager manager = null;
	private Configuration channelconf;
	private IRedisService redisService;
	private ExecutorService httpThreadPool;

	public static ServiceManager getManager() {
		synchronized (ServiceManager.class) {
			if (null == manager) {
				manager = new ServiceManager();
			}
		}
		return manager;
	}

	private ServiceManager() {
		try {
			channelconf = new PropertiesConfiguration("channel.properties");
		} catch (ConfigurationException e) {
			throw new IllegalStateException(e);
		}
		redisService = new RedisService(channelconf.getString("redis_host"),
				channelconf.getInt("redis_port"));
		httpThreadPool = Executors.newFixedThreadPool(10, r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		});
		Thread taskThread = new Thread(new TaskThread(), "TaskThread");
		taskThread.setDaemon(true);
		taskThread.start();
	}

	public Configuration getChannelconf() {
		return channelconf;
	}

	public IRedisService getRedisService() {
		return redisService;
	}

	public ExecutorService getHttpThreadPool() {
		return httpThreadPool;
	}
}
