package com.zalvovan.sknightsgb;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Removes the two secure token cookies for each site, in both the host form and the dot-prefixed
 * domain form.
 */
public class DeleteSecureCookie {
    public static void delete( Context context) {
        clearSecureCookie(context, "https://portal-one.example");        
        clearSecureCookie(context, "https://.portal-one.example");
        
        clearSecureCookie(context, "https://portal-two.example");
        clearSecureCookie(context, "https://.portal-two.example");
    }
    private static void clearSecureCookie( Context context, String domain ){
        if ( context == null ) {
            Log.e("Log", "context is null");
            return;
        }
        int apiLevel = Build.VERSION.SDK_INT;

        // Below API 21 cookies are synced through CookieSyncManager
        if( apiLevel < 21) CookieSyncManager.createInstance(context).startSync();
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        try {
        	// An empty value with an expiry in the past makes the cookie store drop the cookie. The
        	// dot-prefixed form reaches the domain cookie only through a matching Domain attribute.
        	String scope = domain.contains("://.") ? " Domain=" + domain.substring(domain.indexOf("://.") + 3) + ";" : "";
        	cm.setCookie(domain, "SecureToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC; Secure;" + scope);  
        	cm.setCookie(domain, "NM_SecureToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC; Secure;" + scope);              
        	// Below API 21 expired cookies are removed directly. From API 21, flush persists the
        	// change.
        	if (apiLevel < 21) cm.removeExpiredCookie();
        	else cm.flush();
        }catch(Exception e) {
        	e.printStackTrace();
        }
        if (apiLevel < 21) CookieSyncManager.getInstance().sync();  
    }
}
