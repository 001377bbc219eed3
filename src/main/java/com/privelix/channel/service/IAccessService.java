package com.privelix.channel.service;

import java.io.IOException;
import java.util.Map;

/**
 * 访问类接口
 */
public interface IAccessService {

	/**
	 * 渠道登录验证
	 * @param parameter（渠道带来的参数，用户UID以及用户名）
	 * @return
	 * @throws IOException 
	 */
	Object channelLogin(Map<String, Object> parameter) throws IOException;
	
}
