package com.privelix.redis.service.base;

import java.util.Map;

/**
 * Redis 哈希表操作
 */
public interface IRedisService {

	Map<String, String> getHashValues(String key);

	String getHashValue(String key, String field);

	void addHash(String key, String field, String value);

	void delHash(String key, String[] fields);
}
