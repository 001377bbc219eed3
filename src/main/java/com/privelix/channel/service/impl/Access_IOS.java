/*
 * Checks an iOS-channel login with a single signed form POST. getUserLoginResult passes the
 * client's session token to channelLogin, which builds the request from ios_* configuration keys
 * and the current time. Send_http_post_login then signs the request with signParameter,
 * form-encodes it and posts it. A reply with code 1 becomes a success whose message is the reply's
 * userInfo field.
 */
package com.privelix.channel.service.impl;

import com.privelix.channel.info.ChannelInfo;
import com.privelix.channel.result.LoginResult;
import com.privelix.channel.service.factory.ServiceManager;
import com.privelix.channel.utils.Common;
import com.privelix.channel.utils.MD5_SY;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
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

public class Access_IOS {
    public static final int CHANNEL_IOS = 1088;

    /**
     * Returns the raw reply body, or null when the POST fails. The configured ios_url is used as
     * the full endpoint.
     */
    public String channelLogin(String token) throws IOException {
        Configuration config = ServiceManager.getManager().getChannelconf();
        HashMap<String, String> parameter = new HashMap<String, String>();
        parameter.put("ac", config.getString("ios_ac"));
        parameter.put("appid", config.getString("ios_appid"));
        parameter.put("sdkversion", config.getString("ios_sdkversion"));
        parameter.put("sessionid", token);
        // Unix time in whole seconds, sent as the time parameter and included in the signature.
        int time = (int) (System.currentTimeMillis() / 1000);
        parameter.put("time", String.valueOf(time));
        String url = config.getString("ios_url");
        String app_key = config.getString("ios_app_key");//私钥；
        return Send_http_post_login(url, app_key, parameter);
    }


    /**
     * 返回code非0表示失败
     *
     * @param channelInfo token
     */
    public LoginResult getUserLoginResult(ChannelInfo channelInfo) {
        // The session token is read from index 1. An array shorter than two throws, and only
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
            // JSONException is unchecked, and a reply that is not JSON, or that lacks "code" or
            // "userInfo", ends in the catch below with code -1.
            JSONObject jsonObject = JSONObject.fromObject(ret);
            int code = jsonObject.getInt("code");
            // Success here is code 1, and every other value is a failure.
            if (code != 1) {
                channelLoginResult.setCode(Common.STATUS_FAIL);
                channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
                return channelLoginResult;
            }
            // getString throws JSONException when userInfo is missing, and that is caught below as
            // a failure. The whole raw reply is kept as the third-party message.
            String userInfo = jsonObject.getString("userInfo");
            channelLoginResult.setThirdReturnMessage(ret);
            channelLoginResult.setCode(Common.STATUS_SUCCESS);
            channelLoginResult.setMessage(userInfo);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            channelLoginResult.setCode(Common.STATUS_FAIL);
            channelLoginResult.setMessage(Common.STATUS_FAIL_MESSAGE);
        }
        return channelLoginResult;
    }

    /**
     * The signature goes into the map unchanged, and then the body is encoded from the full map
     * with "sign" included. Any exception from post is printed and turned into null.
     */
    public static String Send_http_post_login(String url, String appKey, HashMap<String, String> map) {
        String sign = signParameter(map, appKey);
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
     * Sends body as a UTF-8 form POST on a new default client and returns the response decoded as
     * UTF-8. Errors inside the try are printed and leave null, while an IOException from closing
     * propagates to the caller.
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
            // Copies the stream into the buffer 1024 bytes at a time until read reports no more
            // data.
            while (length > 0) {
                buffer.write(bytes, 0, length);
                length = reader.read(bytes);
            }
            result = new String(buffer.toByteArray(), "utf-8");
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
     * Builds the signed string in a fixed order: ac, appid, sdkversion, sessionid, time. Each
     * value is URL-encoded, and the app key is appended right after the time value with no
     * separator, e.g. ac=...&appid=...&sdkversion=...&sessionid=...&time=<seconds><key>. A null
     * value makes URLEncoder.encode throw NullPointerException, which neither this method nor
     * Send_http_post_login catches.
     */
    private static String signParameter(Map<String, String> map, String appKey) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("ac=" + URLEncoder.encode(map.get("ac"), "utf-8"));
            sb.append("&appid=" + URLEncoder.encode(map.get("appid"), "utf-8"));
            sb.append("&sdkversion=" + URLEncoder.encode(map.get("sdkversion"), "utf-8"));
            // sessionid中的空格还原为+号后再编码参与签名
            sb.append("&sessionid=" + URLEncoder.encode(map.get("sessionid").replace(" ", "+"), "utf-8"));
            sb.append("&time=" + URLEncoder.encode(map.get("time"), "utf-8"));
            sb.append(appKey);
            return MD5_SY.getInstance().Md5(sb.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Joins URL-encoded key=value pairs with '&' in HashMap iteration order, skipping null or
     * empty values. The order does not affect the signature, which signParameter builds
     * separately. If encoding throws, the pairs built so far are returned.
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
