/*
 * Verifies a client login against a remote service in two signed form POSTs: the client's
 * authorization code is exchanged for an access token, and that token is then used to fetch user
 * info. getUserLoginResult drives the sequence and turns each response's numeric "codes" field
 * into a LoginResult. channelLogin and channelUserinfo build the parameter maps from settings
 * prefixed yxft4_ in the shared channel configuration. Send_http_post_login signs each map, adds
 * the signature, form-encodes the map and hands it to post, which returns the response text or
 * null.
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

public class Access_YXFT4 {

	/**
	 * Channel number that ChannelLogic matches in its switch to route a login here; it must differ
	 * from every other channel constant used there, or that switch will not compile.
	 */
	public static final int CHANNEL_YXFT = 1009;
	
	// 登录
	private static final String URL_LOGIN = "/sdkcom/auth/getToken.lg";
	// 用户信息
	private static final String URL_USERINFO = "/sdkcom/auth/getUserInfo.lg";

	public Access_YXFT4() {
	}
	
	/**
	 * Builds the token-exchange request and returns the raw response body, or null when signing or
	 * sending fails. The app key goes into the map as client_id and is also passed on its own so
	 * signParameter can append it to the signed string.
	 */
	public String channelLogin(String token) throws IOException {
		Configuration config = ServiceManager.getManager().getChannelconf();
		HashMap<String, String> parameter = new HashMap<String, String>();
		// 渠道提供的平台id
		parameter.put("productId", config.getString("yxft4_gameID"));
		// 默认为1，表示游戏端开发
		parameter.put("redirect_uri", "1");
		// 授权码待换取access_token时填authorization_code，用access_token换取某些接口（刷新token接口使用）信息时填refresh_token
		parameter.put("grant_type", "authorization_code");
		// 接入方秘钥
		parameter.put("client_secret", config.getString("yxft4_secret_key"));
		// 客户端传来的授权码
		parameter.put("code", token);
		// 设计时用的参数
		parameter.put("__e__", "1");
		// 游戏id
		parameter.put("serverId", config.getString("yxft4_serverID"));
		// 唯一id
		parameter.put("projectId", config.getString("yxft4_projectID"));
		
		// The full URL is the configured prefix followed directly by the fixed path, with no
		// separator added between them.
		String url = config.getString("yxft4_requestPreurl") + URL_LOGIN;
		String app_key = config.getString("yxft4_app_key");
		parameter.put("client_id", app_key);
		
		return Send_http_post_login(url, app_key, parameter);
	}
	
	/**
	 * Uses the same signing and transport as channelLogin but sends the access token in place of
	 * the code, secret, grant type and redirect fields.
	 */
	public String channelUserinfo(String access_token) throws IOException {
		Configuration config = ServiceManager.getManager().getChannelconf();
		HashMap<String, String> parameter = new HashMap<String, String>();
		// 渠道提供的平台id
		parameter.put("productId", config.getString("yxft4_gameID"));
		// 登录成功后返回用于下次登录的token值
		parameter.put("access_token", access_token);
		// 设计时用的参数
		parameter.put("__e__", "1");
		// 游戏id
		parameter.put("serverId", config.getString("yxft4_serverID"));
		// 唯一id
		parameter.put("projectId", config.getString("yxft4_projectID"));
		
		String url = config.getString("yxft4_requestPreurl") + URL_USERINFO;
		String app_key = config.getString("yxft4_app_key");
		parameter.put("client_id", app_key);

		return Send_http_post_login(url, app_key, parameter);
	}
	
	/**
	 * Expects the client's authorization code at index 1 of the channel parameters. A shorter
	 * array throws out of this method, because only IOException and JSONException are caught.
	 */
	public LoginResult getUserLoginResult(ChannelInfo channelInfo) {
		String token = channelInfo.getParameter()[1];
		LoginResult channelLoginResult = new LoginResult();
		
		String ret = null;
		try {
			// 获取ACCESS_TOKEN
			ret = channelLogin(token);
			// A null or empty body means signing or the request failed inside
			// Send_http_post_login, which reports errors only by returning null.
			if (ret == null || "".equals(ret)) {
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			}
			JSONObject jsonObject = JSONObject.fromObject(ret);
			// getInt throws JSONException when "codes" is missing or not numeric, and that lands
			// in the catch below as a failure; any value other than 0 counts as a rejected login.
			int codes = jsonObject.getInt("codes");
			if (codes != 0) {
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			}
			String access_token = jsonObject.getString("access_token");
			
			// 获取用户信息
			ret = channelUserinfo(access_token);
			if (ret == null || "".equals(ret)) {
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			} else {
				// The raw user-info body is stored before its code is checked, so a failed result
				// can still carry the remote reply.
				channelLoginResult.setThirdReturnMessage(ret);
			}
			
			jsonObject = JSONObject.fromObject(ret);
			codes = jsonObject.getInt("codes");
			if (codes != 0) {
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			}
			
			channelLoginResult.setCode(Common.STATUS_SUCCESS);
			// On success the message holds the user-info JSON as re-serialised by the JSON
			// library, rather than the raw text kept above.
			channelLoginResult.setMessage(jsonObject.toString());
			
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			
			channelLoginResult.setCode(Common.STATUS_FAIL);
			channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
			return channelLoginResult;
		}
		
		return channelLoginResult;
	}
	

	/**
	 * 登陆验证
	 */
	public static String Send_http_post_login(String url, String appKey, HashMap<String, String> map) {
		
		// The map is signed before "sign" is added, so the signature covers every other non-empty
		// parameter. The caller's map is changed in place and holds the sign entry afterward.
		String sign = signParameter(map, appKey);
		sign = sign.toLowerCase();
		if(sign != null) {
			// 接入方唯一校验码
			map.put("sign", sign);
			
			// The body carries the same parameters plus the signature, URL-encoded, in the
			// HashMap's iteration order rather than sorted order.
			String body = getUrlByParams(map);
			
			try {
				
				return post(url, body);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Sends one form-encoded POST with a new HTTP client per call and reads the whole response
	 * body as UTF-8 text. Any exception while sending or reading is printed and leaves the result
	 * null; only failures while closing the stream, response or client escape as IOException.
	 */
	private static String post(String url, String body) throws IOException {
		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;
		InputStream reader = null;
		String result = null;
		try {
			httpclient = HttpClients.createDefault();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			// An empty body sends the POST with no entity at all.
			if (!StringUtils.isEmpty(body)) {
				httpPost.setEntity(new ByteArrayEntity(body.getBytes("UTF-8")));
			}
			response = httpclient.execute(httpPost);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			HttpEntity entity = response.getEntity();
			reader = entity.getContent();
			byte[] bytes = new byte[1024];
			
			int length = reader.read(bytes);
			// Copies the body in chunks of up to 1024 bytes until read returns a count that is not
			// positive.
			while (length > 0) {
				buffer.write(bytes, 0, length);
				length = reader.read(bytes);
			}
			result = new String(buffer.toByteArray(),"utf-8");//将buffer写入result
			// Consuming the entity after its bytes are read releases its resources before the
			// closes in the finally block.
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
	 * Swaps characters in pairs: index is read as (index[0], index[1]), (index[2], index[3]) and
	 * so on, and an odd trailing index is ignored.
	 */
	private static void swapArray(char[] chars, int... index)
    {
        for (int i = 1; i < index.length; i += 2)
        {
            int l = index[i - 1];
            int r = index[i];

            char c = chars[l];
            chars[l] = chars[r];
            chars[r] = c;
        }
    }
	
	// 大写十六进制MD5，并按固定位置交换若干字符
    public static String Helper_sign(String signStr) {
        // Hashes the UTF-8 bytes with MD5, renders them as uppercase hex, then swaps fixed
        // positions. It returns null on any exception; the caller lowercases the result.
        try {
            byte[] bytes = signStr.getBytes("utf-8");
            byte[] bytes_e = MessageDigest.getInstance("MD5").digest(bytes);
            char[] chars_md5 = new char[bytes_e.length * 2];
            char[] toDigits= "0123456789ABCDEF".toCharArray();

            int j = 0;
            for (int i = 0; i < bytes_e.length; i++) {
                // Writes the high nibble first, so byte 0x3A becomes '3' then 'A'. The 0xF mask
                // drops the sign bits that a negative byte gets when it is promoted for the shift.
                chars_md5[j++] = toDigits[0xF & (bytes_e[i] >>> 4)];
                chars_md5[j++] = toDigits[0xF & bytes_e[i]];
            }

            // An MD5 digest is 16 bytes, so the array is always 32 characters long and this branch
            // always runs.
            if (chars_md5.length > 23) {
                // Exchanges positions 1 and 13, 5 and 17, then 7 and 23. For example, if position
                // 1 holds 'F' and position 13 holds '2', afterwards position 1 holds '2' and
                // position 13 holds 'F'.
                swapArray(chars_md5, 1, 13, 5, 17, 7, 23);
            }

            return new String(chars_md5);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Builds the string to sign from keys sorted ascending, leaving out sign, market and any null
     * or empty value. Each pair is written as key=value followed by &, and the app key comes last
     * with no separator before it. For {productId=7, code=ab, serverId=""} and app key K, the
     * input is code=ab&productId=7&K. Values are not URL-encoded here, unlike in the body.
     */
    private static String signParameter(Map<String, String> map, String appKey) {
    	// 获取键列表
		List<String> keys = new ArrayList<String>(map.keySet());
		// 排除sign和market参数
		keys.remove("sign");
		keys.remove("market");
		// 按字母升序排列
		Collections.sort(keys);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			String k = keys.get(i);
			String v = map.get(k);
			// 跟据签名要求, 空值参数不参于签名
			if (v != null && v.length() > 0) {
				sb.append(k).append("=").append(v).append('&');
			}
		}
		sb.append(appKey);
		return Helper_sign(sb.toString());
	}
    
	/**
	 * URL编码，<br>
	 * 把参数拼接成编码后的请求体
	 * 
	 * @param param
	 *            待编码URL参数
	 * @return 编码后的URL
	 */
	private static String getUrlByParams(Map<String, String> param) {
		StringBuilder sb = new StringBuilder();
		try {
			// 获取键列表
			List<String> keys = new ArrayList<String>(param.keySet());

			for (int i = 0; i < keys.size(); i++) {
				String k = keys.get(i);
				String v = param.get(k);
				// 空值参数不参与拼接
				if (v != null && v.length() > 0) {
					// The ampersand goes only between written pairs, so skipped empty values leave
					// no stray separators.
					if (sb.length() > 0)
						sb.append('&');
					sb.append(URLEncoder.encode(k, "utf-8")).append("=")
							.append(URLEncoder.encode(v, "utf-8"));
				}
			}
		} catch (Exception e) {
			// An encoding failure is printed, and the pairs built so far are still returned.
			e.printStackTrace();
		}
		return sb.toString();
	}
}
