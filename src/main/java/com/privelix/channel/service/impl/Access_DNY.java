/*
 * Validates a login for channel 1038 by sending two signed form POSTs to the channel's server. The
 * first exchanges the token from the client for an access token, and the second fetches the user
 * info with that token. getUserLoginResult drives the sequence and maps each outcome to a
 * LoginResult. channelLogin and channelUserinfo build their parameter maps from the dny_
 * configuration keys. Send_http_post_login signs each map through signParameter and Helper_sign,
 * encodes it with getUrlByParams and sends it through post.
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

/**
 * Carries no instance state: every call reads the channel configuration again and builds its own
 * parameter map and HTTP client.
 */
public class Access_DNY {

	/**渠道key**/
	public static final int CHANNEL_DNY = 1038;
	// 登陆地址
	private static final String URL_LOGIN = "/sdkcom/auth/getToken.lg";
	// 获取用户信息
	private static final String URL_USERINFO = "/sdkcom/auth/getUserInfo.lg";
	
	/**
	 * 登录验证
	 * @return
	 * @throws IOException 
	 */
	public String channelLogin(String token) throws IOException {
		// 获取渠道配置文件
		Configuration config = ServiceManager.getManager().getChannelconf();
		
		// A parameter whose configured value is missing or empty is left out of both the signature
		// and the body, because signParameter and getUrlByParams skip null and empty values.
		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("productId", config.getString("dny_gameID"));
		parameter.put("redirect_uri", "1");
		parameter.put("grant_type", "authorization_code");		
		parameter.put("client_secret", config.getString("dny_secret_key"));	
		// The token from the client is sent as the authorization code that the server exchanges
		// for an access token.
		parameter.put("code", token);	
		parameter.put("__e__", "1");	
		
		parameter.put("serverId",config.getString("dny_serverID"));	
		parameter.put("projectId",config.getString("dny_projectID"));	
		
		String url=config.getString("dny_requestPreurl") + URL_LOGIN;//游戏登录地址
		String app_key=config.getString("dny_app_key");
		// The same app key is sent as client_id and is also the signing key appended in
		// signParameter.
		parameter.put("client_id", app_key);	
		return Send_http_post_login(url, app_key, parameter);
		
	}
	
	/**
	 * 获取用户信息
	 * @return
	 * @throws IOException 
	 */
	public String channelUserinfo(String access_token) throws IOException {
		// 获取渠道配置文件
		Configuration config = ServiceManager.getManager().getChannelconf();
		
		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("productId", config.getString("dny_gameID"));
		// The access token comes from the getToken response parsed in getUserLoginResult; this
		// request carries no code, secret or grant fields.
		parameter.put("access_token", access_token);
		parameter.put("__e__", "1");	
		
		parameter.put("serverId",config.getString("dny_serverID"));	
		parameter.put("projectId",config.getString("dny_projectID"));	
		
		String url=config.getString("dny_requestPreurl") + URL_USERINFO;//获取用户信息地址
		String app_key=config.getString("dny_app_key");
		parameter.put("client_id", app_key);	
		return Send_http_post_login(url, app_key, parameter);
		
	}
	
	
	/**
	 * 获取渠道登录结果
	 * @param channelInfo
	 * @return 
	 */
	public LoginResult getUserLoginResult(ChannelInfo channelInfo) {
		// 从ChannelInfo中获取/封装参数
		String token = channelInfo.getParameter()[1];		
		// Every failure path returns STATUS_FAIL with the common failure message; only a zero
		// codes value from both responses gives STATUS_SUCCESS.
		LoginResult channelLoginResult = new LoginResult();
		try {
			// 登陆验证
			String ret = channelLogin(token);
			// A null result means the request failed inside Send_http_post_login or post, which
			// print the error rather than throw it.
			if (ret == null || "".equals(ret)) {
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			} 
			JSONObject jsonObject = JSONObject.fromObject(ret);
			// getInt throws JSONException when codes is absent or not numeric, and the catch below
			// turns that into a failure.
			int codes = jsonObject.getInt("codes");
			if (codes != 0) {
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			}
			String access_token =jsonObject.getString("access_token");
			
			ret = channelUserinfo(access_token);
			if (ret == null || "".equals(ret)) {
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			} 
			// The raw user-info response is kept even when its codes value turns out non-zero
			// below.
			channelLoginResult.setThirdReturnMessage(ret);
			
			jsonObject = JSONObject.fromObject(ret);
			codes = jsonObject.getInt("codes");
			if (codes != 0) {
				channelLoginResult.setCode(Common.STATUS_FAIL);
				channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
				return channelLoginResult;
			}
			channelLoginResult.setCode(Common.STATUS_SUCCESS);
			channelLoginResult.setMessage(jsonObject.toString());
			
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			channelLoginResult.setCode(Common.STATUS_FAIL);
			channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
		}
		return channelLoginResult;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static	String Send_http_post_login(String url, String appKey, HashMap<String, String> map){
		
		// The sign is computed before it is put into the caller's map, and signParameter drops any
		// sign key, so a sign never covers itself.
		String sign = signParameter(map, appKey);		
		sign = sign.toLowerCase();
		if(sign!=null){
			map.put("sign", sign);
			// The body holds the sign and every non-empty parameter URL-encoded, while the
			// signature was computed over the raw values.
			String body = getUrlByParams(map);
			try {
				// post catches its own request errors and returns null; an IOException from
				// closing its resources lands in the catch below, which also yields null.
				return post(url, body);

			}catch (JSONException e1) {
				e1.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();			
			}
		}
		return null;
	}
		
	
	@SuppressWarnings("resource")
	private static String post(String url, String body) throws IOException {

		CloseableHttpClient httpclient = null;

		CloseableHttpResponse response = null;
		InputStream reader= null;
		String result = null;
		try {
			httpclient = HttpClients.createDefault();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			if (!StringUtils.isEmpty(body)) {
				httpPost.setEntity(new ByteArrayEntity(body.getBytes("UTF-8")));
			}
			response = httpclient.execute(httpPost);

			// read(byte[]) with a 1024-byte buffer returns -1 at end of stream and never 0, so the
			// loop ends only when the whole body is copied.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			HttpEntity entity = response.getEntity();
	
			reader = entity.getContent();
			byte[]  bytes = new byte[1024];
			int length = reader.read(bytes);
			while (length > 0) {
				buffer.write(bytes, 0, length);
				length = reader.read(bytes);
			}
			// Decoded as UTF-8 whatever charset the response declares.
			result = new String(buffer.toByteArray(), "utf-8");
			EntityUtils.consume(entity);
			if (buffer != null) {
				buffer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// These closes run even after a caught error; a failure while closing is thrown to the
			// caller as IOException.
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
	 * Swaps chars at consecutive index pairs, first index[0] with index[1], then index[2] with
	 * index[3], and so on; a trailing odd index is ignored.
	 */
	private static void swapArray(char[] chars,int... index)
	{
	    int start = 1;
	    while(start < index.length)
	    {
	        int l = index[start-1];
	        int r = index[start];
	        char c = chars[l];chars[l] = chars[r];chars[r] = c;

	        start += 2;
	    }
	}

	/**
	 * Returns the uppercase hex MD5 of the UTF-8 bytes with fixed positions swapped, or null if
	 * hashing fails.
	 */
	public static String Helper_sign(String signStr)
	{
	    try
	    {
	        byte[] bytes = signStr.getBytes("utf-8"); 
	        byte[] bytes_e = MessageDigest.getInstance("MD5").digest(bytes);
	        char[] chars_md5 = new char[bytes_e.length * 2];

	        char[] toDigits = "0123456789ABCDEF".toCharArray();

	        int j = 0;
	        for(int i=0; i < bytes_e.length; i++) {
	            // High nibble first, then low nibble: byte 0x3A yields '3' then 'A'.
	            chars_md5[j++] = toDigits[0xF & bytes_e[i]>>>4];
	            chars_md5[j++] = toDigits[0xF & bytes_e[i]];
	        }

	        //交换位置
	        if(chars_md5.length > 23 ) 
	        {
	            // MD5 yields 16 bytes, so 32 hex chars and this branch is always taken; positions
	            // 1 and 13, then 5 and 17, then 7 and 23 are swapped.
	            swapArray(chars_md5, 1,13,5,17,7,23);
	        }
	        return new String(chars_md5);
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	        return null;
	    }
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String signParameter(Map<String, String> map, String appKey) {
		List<String> keys = new ArrayList<String>(map.keySet());
		keys.remove("sign");
		keys.remove("market");
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();

		for(int i=0;i<keys.size();i++) {
			String k = keys.get(i);
			String v = map.get(k);
			if(v!=null && v.length()>0)
			{
				sb.append(k).append("=").append(v).append('&');
			}
		}

		sb.append(appKey);
		return  Helper_sign(sb.toString());
	}
		
	@SuppressWarnings("rawtypes")
	private static String getUrlByParams(Map<String, String> param) {
		StringBuilder sb = new StringBuilder();
		try {
			List<String> keys = new ArrayList<String>(param.keySet());
			for(int i=0;i<keys.size();i++) {
				String k = keys.get(i);
				String v = param.get(k);
				if(v!=null && v.length()>0) {
					if(sb.length()>0) {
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
