package com.privelix.channel.result;

/**
 * 渠道登录验证结果：code "0" 表示成功，thirdReturnMessage 为第三方平台的原始返回
 */
public class LoginResult {
	private String code;
	private String message;
	private String thirdReturnMessage;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getThirdReturnMessage() {
		return thirdReturnMessage;
	}

	public void setThirdReturnMessage(String thirdReturnMessage) {
		this.thirdReturnMessage = thirdReturnMessage;
	}
}
