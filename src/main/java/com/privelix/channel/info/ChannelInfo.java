package com.privelix.channel.info;

/**
 * 渠道登录请求：渠道号及客户端传来的参数
 */
public class ChannelInfo {
	private int channel;
	private String[] parameter;

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String[] getParameter() {
		return parameter;
	}

	public void setParameter(String[] parameter) {
		this.parameter = parameter;
	}
}
