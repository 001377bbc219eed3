package com.privelix.redis.service.impl;

import com.privelix.redis.service.base.IRedisService;

import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * IRedisService over a real Redis. Each call borrows its own connection from the pool, so the
 * worker threads, the timeout sweep and the callers can use it at once.
 */
public class RedisService implements IRedisService {
	private JedisPool pool;

	public RedisService(String host, int port) {
		pool = new JedisPool(host, port);
	}

	@Override
	public Map<String, String> getHashValues(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hgetAll(key);
		}
	}

	@Override
	public String getHashValue(String key, String field) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hget(key, field);
		}
	}

	@Override
	public void addHash(String key, String field, String value) {
		try (Jedis jedis = pool.getResource()) {
			jedis.hset(key, field, value);
		}
	}

	@Override
	public void delHash(String key, String[] fields) {
		try (Jedis jedis = pool.getResource()) {
			jedis.hdel(key, fields);
		}
	}
}
