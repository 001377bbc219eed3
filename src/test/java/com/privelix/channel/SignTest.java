package com.privelix.channel;

import static org.junit.Assert.assertEquals;

import com.privelix.channel.service.impl.Access_DNY;
import com.privelix.channel.service.impl.Access_DNY3;
import com.privelix.channel.service.impl.Access_DNY4;
import com.privelix.channel.service.impl.Access_IOS;
import com.privelix.channel.service.impl.Access_SX;
import com.privelix.channel.service.impl.Access_YXFT1;
import com.privelix.channel.service.impl.Access_YXFT2;
import com.privelix.channel.service.impl.Access_YXFT3;
import com.privelix.channel.service.impl.Access_YXFT4;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Expected signatures were worked out apart from this code, from MD5 itself.
 */
public class SignTest {
	private static final Class<?>[] TWO_STEP = { Access_YXFT1.class, Access_YXFT2.class, Access_YXFT3.class,
			Access_YXFT4.class, Access_SX.class, Access_DNY.class, Access_DNY3.class, Access_DNY4.class };

	private static String sign(Class<?> access, Map<String, String> map, String appKey) throws Exception {
		Method method = access.getDeclaredMethod("signParameter", Map.class, String.class);
		method.setAccessible(true);
		return (String) method.invoke(null, map, appKey);
	}

	@Test
	public void helperSignSwapsUppercaseMd5() throws Exception {
		// MD5("") = D41D8CD98F00B204E9800998ECF8427E, then 1<->13, 5<->17, 7<->23
		for (Class<?> access : TWO_STEP) {
			assertEquals(access.getSimpleName(), "D21D89D88F00B404EC800999ECF8427E",
					access.getMethod("Helper_sign", String.class).invoke(null, ""));
		}
	}

	@Test
	public void signParameterSignsSortedNonEmptyPairsAndKey() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("b", "2");
		map.put("a", "1");
		map.put("c", "");
		map.put("sign", "s");
		map.put("market", "m");
		// Helper_sign("a=1&b=2&K")
		for (Class<?> access : TWO_STEP) {
			assertEquals(access.getSimpleName(), "3EDA86549B5DBF5FA5DF2D1E93B55618", sign(access, map, "K"));
		}
	}

	@Test
	public void iosSignsFixedOrderWithPlusInSessionid() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("time", "t");
		map.put("sessionid", "x y");
		map.put("sdkversion", "c");
		map.put("appid", "b");
		map.put("ac", "a");
		map.put("other", "z");
		// lowercase MD5("ac=a&appid=b&sdkversion=c&sessionid=x%2By&time=tK")
		assertEquals("be2abc86db4eef2716fac2a8426af24e", sign(Access_IOS.class, map, "K"));
	}
}
