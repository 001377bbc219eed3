/*
 * Holds shared status strings: success "0", failure "-1", and its message.
 */
package com.privelix.channel.utils;

public class Common {
	public static final String STATUS_SUCCESS = "0";
	public static final String STATUS_FAIL = "-1";
	public static final String STATUS_FAIL_MESSAGE = "连接验证服务器失败";

}
