/*
 * Working replacement for the publisher SDK's cookie helper: sets each pair with CookieManager for
 * a domain; the SDK's cookies go to the publisher's sites.
 */
package com.zalvovan.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.Map;

public class CookieHelper {
    private static final String[] PUBLISHER_SITES = { "publisher-net.example", "publisher-com.example", "publisher-cn.example" };

    public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
        for (String site : PUBLISHER_SITES) setCookies(context, site, cookies);
    }

    // A domain starting with a dot covers its subdomains.
    public static void setCookies(Context context, String domain, Map<String, String> cookies) {
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        String url = "https://" + (domain.startsWith(".") ? domain.substring(1) : domain);
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            manager.setCookie(url, cookie.getKey() + "=" + cookie.getValue() + "; Domain=" + domain);
        }
        manager.flush();
    }
}
