/*
 * Checks an SX login on the server in two signed form POSTs. getUserLoginResult trades the
 * client's SDK code for an access token through channelLogin, then fetches the user record with
 * channelUserinfo, and turns each reply's "codes" field into a LoginResult. Both requests read the
 * sx_* keys of the shared channel Configuration and pass through Send_http_post_login, which signs
 * the map with signParameter and Helper_sign, stores the lowercase sign in it, form-encodes it and
 * posts it. On success, the user-info JSON with the access token added becomes the result message.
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

public class Access_SX {
    public static final int CHANNEL_SX = 1011;
    /**
     * Appended to the configured sx_requestPreurl prefix to form each request URL.
     */
    private static final String URL_LOGIN = "/sdksrv/auth/getToken.lg";//SDK请求地址
    private static final String URL_USERINFO = "/sdksrv/auth/getUserInfo.lg";//SDK请求地址

    /**
     * Returns the raw token reply, or null on failure. The SDK code, the fixed grant fields and
     * the configured secret all enter the signature, and client_id is set to the app key that also
     * ends the hashed string.
     */
    public String channelLogin(String token) throws IOException {
        Configuration config = ServiceManager.getManager().getChannelconf();
        HashMap<String, String> parameter = new HashMap<String, String>();
        parameter.put("productId", config.getString("sx_gameID"));//游戏ID
        parameter.put("redirect_uri", "1");//授权接口返回类型，固定为1
        parameter.put("grant_type", "authorization_code");//授权类型。固定为"authorization_code
        parameter.put("client_secret", config.getString("sx_secret_key"));//SDK密钥
        parameter.put("code", token);//code,从sdk获得
        parameter.put("__e__", "1");//版本号，固定为1
        parameter.put("serverId", config.getString("sx_serverID"));//区服信息
        parameter.put("projectId", config.getString("sx_projectID"));//projectId，固定不变
        String url = config.getString("sx_requestPreurl") + URL_LOGIN;
        String app_key = config.getString("sx_app_key");//私钥；
        parameter.put("client_id", app_key);//client_id
        return Send_http_post_login(url, app_key, parameter);
    }

    /**
     * Signs and posts the same way as channelLogin, with the access token replacing the grant
     * fields. No client_id is put here, so it is neither hashed nor sent.
     */
    public String channelUserinfo(String access_token) throws IOException {
        Configuration config = ServiceManager.getManager().getChannelconf();
        HashMap<String, String> parameter = new HashMap<String, String>();
        parameter.put("productId", config.getString("sx_gameID"));//游戏ID
        parameter.put("access_token", access_token);//用户授权码，验证码
        parameter.put("__e__", "1");//版本号，固定为1
        parameter.put("serverId", config.getString("sx_serverID"));//区服信息
        parameter.put("projectId", config.getString("sx_projectID"));//projectId，固定不变
        String url = config.getString("sx_requestPreurl") + URL_USERINFO;
        String app_key = config.getString("sx_app_key");//私钥；
        return Send_http_post_login(url, app_key, parameter);
    }

    /**
     * 返回code非0表示失败
     *
     * @param channelInfo token
     */
    public LoginResult getUserLoginResult(ChannelInfo channelInfo) {
        // The SDK code is read from index 1. An array shorter than two throws, and only
        // IOException and JSONException are caught below.
        String token = channelInfo.getParameter()[1];
        LoginResult channelLoginResult = new LoginResult();
        try {
            String ret = channelLogin(token);
            if (ret == null || "".equals(ret)) {
                channelLoginResult.setCode(Common.STATUS_FAIL);
                channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
                return channelLoginResult;
            }
            // JSONException from json-lib is unchecked. A body that is not JSON, or that lacks
            // "codes", ends in the catch below with code -1.
            JSONObject jsonObject = JSONObject.fromObject(ret);
            int codes = jsonObject.getInt("codes");
            // codes 0 means success, and any other value ends the login before the user-info
            // request.
            if (codes != 0) {
                channelLoginResult.setCode(Common.STATUS_FAIL);
                channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
                return channelLoginResult;
            }
            String access_token = jsonObject.getString("access_token");
            ret = channelUserinfo(access_token);
            if (ret == null || "".equals(ret)) {
                channelLoginResult.setCode(Common.STATUS_FAIL);
                channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
                return channelLoginResult;
            }
            // The raw user-info body is stored before its codes value is checked, so it is kept on
            // failure too.
            channelLoginResult.setThirdReturnMessage(ret);
            jsonObject = JSONObject.fromObject(ret);
            codes = jsonObject.getInt("codes");
            if (codes != 0) {
                channelLoginResult.setCode(Common.STATUS_FAIL);
                channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
                return channelLoginResult;
            }
            // Adds the access token to the user-info object, so the success message (the object
            // serialized again) carries both the user fields and the token. An access_token key
            // already in the reply is overwritten.
            jsonObject.put("access_token",access_token);
            channelLoginResult.setCode(Common.STATUS_SUCCESS);
            channelLoginResult.setMessage(jsonObject.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            channelLoginResult.setCode(Common.STATUS_FAIL);
            channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
        }
        return channelLoginResult;
    }

    /**
     * Stores the lowercase signature in the caller's map under "sign" and encodes the body from
     * that map, so "sign" travels with every non-empty parameter. Exceptions from encoding or
     * posting are printed and turned into null.
     */
    public static String Send_http_post_login(String url, String appKey, HashMap<String, String> map) {
        String sign = signParameter(map, appKey);
        sign = sign.toLowerCase();
        if (sign != null) {
            map.put("sign", sign);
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
        }
        return null;
    }

    /**
     * POSTs body as UTF-8 form data on a fresh default client for each call and returns the
     * response body decoded as UTF-8, or null if anything inside the try fails.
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
            if (!StringUtils.isEmpty(body))
                httpPost.setEntity(new ByteArrayEntity(body.getBytes("UTF-8")));
            response = httpclient.execute(httpPost);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            HttpEntity entity = response.getEntity();
            reader = entity.getContent();
            byte[] bytes = new byte[1024];
            int length = reader.read(bytes);
            // Reads 1024 bytes at a time into the buffer until read reports no more data.
            while (length > 0) {
                buffer.write(bytes, 0, length);
                length = reader.read(bytes);
            }
            result = new String(buffer.toByteArray(), "utf-8");
            // Releases the rest of the entity before the response and client are closed in the
            // finally block.
            EntityUtils.consume(entity);
            if (null != buffer)
                buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                reader.close();
            if (response != null)
                response.close();
            if (null != httpclient)
                httpclient.close();
        }
        return result;
    }

    /**
     * Swaps the two chars in place for each (left, right) pair in index, so 1, 13, 5, 17, 7, 23
     * makes three swaps. An odd trailing index is ignored.
     */
    private static void swapArray(char[] chars, int... index) {
        int l;
        int r;
        char c;
        for (int i = 1; i < index.length; i += 2) {
            l = index[i - 1];
            r = index[i];
            c = chars[l];
            chars[l] = chars[r];
            chars[r] = c;
        }
    }

    /**
     * Computes MD5 over the UTF-8 bytes of signStr and renders it as 32 uppercase hex characters,
     * then swaps three fixed pairs of positions. Returns null if hashing fails.
     */
    public static String Helper_sign(String signStr) {
        try {
            byte[] bytes = signStr.getBytes("utf-8");
            byte[] bytes_e = MessageDigest.getInstance("MD5").digest(bytes);
            char[] chars_md5 = new char[bytes_e.length * 2];
            char[] toDigits = "0123456789ABCDEF".toCharArray();
            for (int i = 0, j = 0; i < bytes_e.length; i++) {
                // >>> binds tighter than &, so the upper nibble is taken first. A byte 0x3C shifts
                // to 0x3 and gives '3', and the next line masks the low nibble 0xC to 'C'.
                chars_md5[j++] = toDigits[0xF & bytes_e[i] >>> 4];
                chars_md5[j++] = toDigits[0xF & bytes_e[i]];
            }
            // 32 characters from a 16-byte MD5 digest exceed 23, so positions 1/13, 5/17 and 7/23
            // are swapped.
            if (chars_md5.length > 23)
                swapArray(chars_md5, 1, 13, 5, 17, 7, 23);
            return new String(chars_md5);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hashes key=value& for each non-empty entry in sorted key order, excluding "sign" and
     * "market", with values left unencoded, then appends the app key directly. For the user-info
     * request that gives __e__=1&access_token=...&productId=...&projectId=...&serverId=...&<key>,
     * since '_' sorts before lowercase letters.
     */
    private static String signParameter(Map<String, String> map, String appKey) {
        List<String> keys = new ArrayList<String>(map.keySet());
        keys.remove("sign");
        keys.remove("market");
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        String k;
        String v;
        for (int i = 0; i < keys.size(); i++) {
            k = keys.get(i);
            v = map.get(k);
            if (v == null || v.length() <= 0)
                continue;
            sb.append(k).append("=").append(v).append('&');
        }
        sb.append(appKey);

        return Helper_sign(sb.toString());
    }

    /**
     * Form-encodes non-empty entries as UTF-8 key=value pairs joined by '&' in HashMap iteration
     * order, which can differ from the sorted signing order. On an encoding error the pairs built
     * so far are returned.
     */
    private static String getUrlByParams(Map<String, String> param) {
        StringBuilder sb = new StringBuilder();
        try {
            List<String> keys = new ArrayList<String>(param.keySet());
            String k, v;
            for (int i = 0; i < keys.size(); i++) {
                k = keys.get(i);
                v = param.get(k);
                if (v == null || v.length() <= 0)
                    continue;
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(k, "utf-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(v, "utf-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
