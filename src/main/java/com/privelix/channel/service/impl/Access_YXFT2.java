/*
 * Verifies a player login against a remote channel service with two signed form POSTs.
 * getUserLoginResult exchanges the client's code for an access_token through channelLogin, then
 * fetches the player's details with that token through channelUserinfo. Both request builders read
 * yxft2_-prefixed settings from the shared channel configuration and pass their parameters to
 * Send_http_post_login. That method signs them via signParameter and Helper_sign, URL-encodes them
 * with getUrlByParams and posts them through post. A null or empty reply, a nonzero codes field,
 * an IOException or a JSONException each yields the same failure code and message.
 */
package com.privelix.channel.service.impl;

import com.privelix.channel.info.ChannelInfo;
import com.privelix.channel.result.LoginResult;
import com.privelix.channel.service.factory.ServiceManager;
import com.privelix.channel.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class Access_YXFT2 {
	public static final int CHANNEL_YXFT = 1005;
	// code交换token的地址
	private static final String URL_LOGIN = "/sdkcom/auth/getToken.lg";
	// token交换玩家信息的地址
	private static final String URL_USERINFO = "/sdkcom/auth/getUserInfo.lg";

	/**
	 * 渠道验证登陆，用code换取token
	 * 
	 * @param token
	 * @return message
	 * @throws IOException
	 */
	public String channelLogin(String token) throws IOException {
		Configuration config = ServiceManager.getManager().getChannelconf();
		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("productId", config.getString("yxft2_gameID"));
		parameter.put("redirect_uri", "1");
		parameter.put("grant_type", "authorization_code");
		parameter.put("client_secret", config.getString("yxft2_secret_key"));
		parameter.put("code", token);
		parameter.put("__e__", "1");
		parameter.put("serverId", config.getString("yxft2_serverID"));
		parameter.put("projectId", config.getString("yxft2_projectID"));
		String url = config.getString("yxft2_requestPreurl") + URL_LOGIN;
		// The app key serves as the client_id parameter and as the trailing secret in the
		// signature string, so both come from one setting.
		String app_key = config.getString("yxft2_app_key");
		parameter.put("client_id", app_key);
		// Send_http_post_login returns null on any signing or transport failure; the caller
		// handles that like an empty reply.
		return Send_http_post_login(url, app_key, parameter);
	}

	/**
	 * 用token获取玩家信息
	 * 
	 * @param access_token
	 * @return message
	 * @throws IOException
	 */
	public String channelUserinfo(String access_token) throws IOException {
		// Mirrors channelLogin without the code-exchange fields; the access_token is the one
		// returned by the token request.
		Configuration config = ServiceManager.getManager().getChannelconf();
		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("productId", config.getString("yxft2_gameID"));
		parameter.put("access_token", access_token);
		parameter.put("__e__", "1");
		parameter.put("serverId", config.getString("yxft2_serverID"));
		parameter.put("projectId", config.getString("yxft2_projectID"));
		String url = config.getString("yxft2_requestPreurl") + URL_USERINFO;
		String app_key = config.getString("yxft2_app_key");
		parameter.put("client_id", app_key);
		return Send_http_post_login(url, app_key, parameter);
	}

	public LoginResult getUserLoginResult(ChannelInfo channelInfo) {
		// The authorization code is read from index 1 of the channel parameters, so at least two
		// entries are needed; an index error is not one of the exceptions caught below.
		String token = channelInfo.getParameter()[1];
		LoginResult channelLoginResult = new LoginResult();
		try {
			String ret = channelLogin(token);
			if (ret == null || "".equals(ret)) {
				// 连接认证服务失败
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			}
			// An unparseable reply or a missing "codes" field throws a JSON exception, which the
			// catch below turns into code -1.
			JSONObject jsonObject = JSONObject.fromObject(ret);
			int codes = jsonObject.getInt("codes");
			if (codes != 0) {
				// 认证失败
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			}
			// A missing access_token makes getString throw JSONException, which the catch maps to
			// the failure result.
			String access_token = jsonObject.getString("access_token");
			ret = channelUserinfo(access_token);
			if (ret == null || "".equals(ret)) {
				// 连接认证服务失败
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			}
			// The raw user-info text is recorded before its codes check, so it is available even
			// on a failed check.
			channelLoginResult.setThirdReturnMessage(ret);
			// 验证返回结果
			jsonObject = JSONObject.fromObject(ret);
			codes = jsonObject.getInt("codes");
			if (codes != 0) {
				// 认证失败
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			}
			channelLoginResult.setCode(Common.STATUS_SUCCESS);
			// The success message is the parsed user-info object serialized again by the JSON
			// library rather than the raw reply.
			channelLoginResult.setMessage(jsonObject.toString());
		} catch (IOException | JSONException e1) {
			e1.printStackTrace();
			channelLoginResult.setCode(Common.STATUS_FAIL);
			channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
		}
		return channelLoginResult;
	}

	/**
	 * 签名参数后以表单形式POST，返回响应内容
	 * 
	 * @param url
	 * @param appKey
	 * @param map
	 * @return 返回信息，失败时为null
	 */
	public static String Send_http_post_login(String url, String appKey, HashMap<String, String> map) {
		// The signature is computed from the parameters alone; the resulting sign is then inserted
		// into the caller's map, which is modified.
		String sign = signParameter(map, appKey);
		sign = sign.toLowerCase();
		if (sign != null) {
			map.put("sign", sign);
			String parameter = getUrlByParams(map);
			try {
				// post can throw only while closing resources; each catch branch logs and yields
				// null.
				return post(url, parameter);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * 发送表单POST请求，读取响应内容
	 * 
	 * @param url
	 * @param body
	 * @return
	 * @throws IOException
	 */
	private static String post(String url, String body) throws IOException {
		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;
		InputStream reader = null;
		String result = null;
		try {
			// Each request opens and closes its own client, so calls share no connections.
			httpclient = HttpClients.createDefault();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

			// When the body is empty the POST carries no entity.
			if (!StringUtils.isEmpty(body)) {
				httpPost.setEntity(new ByteArrayEntity(body.getBytes("UTF-8")));
			}
			response = httpclient.execute(httpPost);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			HttpEntity entity = response.getEntity();
			reader = entity.getContent();
			byte[] bytes = new byte[1024];
			// Bytes are gathered in 1024-byte chunks and decoded as UTF-8 only after the loop, so
			// characters spanning a chunk boundary stay intact.
			int length = reader.read(bytes);
			while (length > 0) {
				buffer.write(bytes, 0, length);
				length = reader.read(bytes);
			}
			result = new String(buffer.toByteArray(), "utf-8");
			EntityUtils.consume(entity);
			if (buffer != null) {
				buffer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (response != null) {
				response.close();
			}
			if (httpclient != null) {
				httpclient.close();
			}
		}
		return result;
	}

	/**
	 * 成对交换字符数组
	 * 
	 * @param chars
	 * @param index
	 */
	private static void swapArray(char[] chars, int... index) {
		// The indices form pairs: starting at i = 1 and stepping by 2, each pass exchanges
		// index[i-1] and index[i], and an unpaired last index is skipped.
		for (int i = 1; i < index.length; i += 2) {
			int l = index[i - 1];
			int r = index[i];
			char c = chars[l];
			chars[l] = chars[r];
			chars[r] = c;
		}
	}

	/**
	 * 生成签名：MD5十六进制串并交换固定位置的字符
	 * 
	 * @param signStr
	 * @return
	 */
	public static String Helper_sign(String signStr) {
		try {
			byte[] bytes = signStr.getBytes("utf-8");
			byte[] bytes_e = MessageDigest.getInstance("MD5").digest(bytes);

			// A 16-byte MD5 digest gives 32 hex chars.
			char[] chars_md5 = new char[bytes_e.length * 2];
			char[] toDigits = "0123456789ABCDEF".toCharArray();
			int j = 0;
			for (int i = 0; i < bytes_e.length; i++) {
				// Java promotes the byte to int with sign extension before the shift, so masking
				// with 0x0f is needed: 0xAB (-85) becomes 0xFFFFFFAB, shifts to 0x0FFFFFFA, masks
				// to 10 ('A'); the low nibble is 'B'.
				chars_md5[j++] = toDigits[0x0f & (bytes_e[i] >>> 4)];
				chars_md5[j++] = toDigits[0x0f & bytes_e[i]];
			}
			// The guard always holds for 32 chars; chars at 1 and 13, 5 and 17, 7 and 23 trade
			// places, e.g. "0123456789ABCDEF..." has '1' and 'D' exchanged.
			if (chars_md5.length > 23) {
				swapArray(chars_md5, 1, 13, 5, 17, 7, 23);
			}
			return new String(chars_md5);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String signParameter(Map<String, String> map, String appKey) {
		// The key list is a copy, so sign and market are excluded from signing while the map stays
		// intact.
		List<String> keys = new ArrayList<String>(map.keySet());
		// 移除sign
		keys.remove("sign");
		// 移除market
		keys.remove("market");
		// 排序keys
		Collections.sort(keys);
		// Sorted keys with non-empty values are appended unencoded as k=v&, and the app key is
		// appended after the final &; for {__e__=1, code=abc} and key K the signed text is
		// "__e__=1&code=abc&K".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			String k = keys.get(i);
			String v = map.get(k);
			if (v != null && v.length() > 0) {
				sb.append(k).append("=").append(v).append('&');
			}
		}
		sb.append(appKey);
		return Helper_sign(sb.toString());
	}

	/**
	 * 拼接URL编码的表单参数串
	 * 
	 * @param param
	 * @return
	 */
	private static String getUrlByParams(Map<String, String> param) {
		// Pairs follow HashMap iteration order, not the sorted signing order; empty or null values
		// are omitted just as in signParameter, and each key and value is URL-encoded in UTF-8
		// with & between pairs. An encoding exception returns whatever was built so far.
		StringBuilder sb = new StringBuilder();
		try {
			List<String> keys = new ArrayList<String>(param.keySet());
			for (int i = 0; i < keys.size(); i++) {
				String k = keys.get(i);
				String v = param.get(k);
				if (v != null && v.length() > 0) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(k, "utf-8"));
					sb.append("=");
					sb.append(URLEncoder.encode(v, "utf-8"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
