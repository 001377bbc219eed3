package com.privelix.channel.bean;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A login handle. new ChannelLoginInfo() makes a fresh one, with an id unique in this process and
 * the create time set to now; new ChannelLoginInfo(id) is one read back from Redis.
 */
public class ChannelLoginInfo {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();
	private int id;
	private int channel;
	private String[] parameter;
	private int state;
	private long createTime;
	private String code;
	private String message;

	public ChannelLoginInfo() {
		this(NEXT_ID.incrementAndGet());
		this.createTime = System.currentTimeMillis();
	}

	public ChannelLoginInfo(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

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

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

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
}
