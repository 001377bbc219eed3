package com.privelix.channel.service;

import net.sf.json.JSONObject;

/**
 * Returns Object, so each caller decides what type to cast.
 */
public interface IFundService {

	/**
	 * 渠道充值验证
	 * @param parameter（渠道带来的参数）
	 * @return
	 */
	Object addFund(JSONObject parameter);
	
}
