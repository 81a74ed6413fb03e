/*
 * Stand-in for the Facebook sign-in client's helpers (see Facebook): clearCookies drops the
 * cookies that sign-in left for facebook.com.
 */
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public final class Util {
	private Util() {
	}

	public static void clearCookies(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie("https://facebook.com");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String name = cookie.split("=")[0].trim();
				cookieManager.setCookie("https://facebook.com", name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
			}
		}
		CookieSyncManager.getInstance().sync();
	}
}
