/*
 * Builds URIs for notice deep links and opens them. The app's own scheme and the purchase scheme
 * are both derived from the configured game code. The purchase link carries market, game, product,
 * player and tracking values plus every cached network-extension entry. startDeepLink routes links
 * in the app's own scheme back into the activity manager and hands all others to the system.
 */
package com.zalvovan.uiview.notice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.Set;

public class NoticeDeepLinkManager {
	private static final String TAG = NoticeDeepLinkManager.class.getName();
	
	/**
	 * Produces a purchase link under the purchase scheme whose authority is "purchase", with the
	 * callback given as a plain query value.
	 */
	public static Uri getPurchaseUri(String trackingId, String productCode){
		 Uri.Builder builder = new Uri.Builder();
		 builder.scheme(getIAPScheme());
		 builder.authority("purchase");
		 builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
		 builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
		 builder.appendQueryParameter("productCode", productCode);
		 builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
		 builder.appendQueryParameter("trackingId", trackingId);
		 builder.appendQueryParameter("pMode", "WV");

		 builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");
		 
		 // Every cached extension entry is added as an extra query parameter after the fixed ones.
		 Set<String> keySet = NetworkExtensionCache.getInstance().keySet();
		 if(keySet != null) {
		     for (String key : keySet) {
		         builder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key));
		     }
		 }

		 String worldId = SessionImpl.getInstance().getWorld();
		 // The world id is added only when the session has a non-empty one.
		 if (!TextUtils.isEmpty(worldId)) {
		     builder.appendQueryParameter("worldId", worldId);
		 }

		 Uri uri = builder.build();
		 Log.i(TAG, uri.toString());
		 return uri;
	}
	
	/**
	 * Produces a link in the app's own scheme to host app.event.manager, path inform, tagged with
	 * the notice kit and the given view state.
	 */
	public static Uri getInformUri(String uiViewState){
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getScheme());
		builder.authority("app.event.manager");
		builder.path("inform");
		builder.appendQueryParameter("kit", "notice");
		builder.appendQueryParameter("uiviewstate", uiViewState);
		Uri uri = builder.build();
		Log.i(TAG, uri.toString());
		return uri;
	}

	public static Uri getCallbackUri(String url, String uiViewState){
		// Keeps the given URL and its existing query, adding the kit and view-state parameters at
		// the end.
		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("kit", "notice");
		builder.appendQueryParameter("uiviewstate", uiViewState);
		Uri uri = builder.build();
		Log.i(TAG, uri.toString());
		return uri;
	}
	
    public static Uri appendCloseUri(String url){
        Uri closeUri = new Uri.Builder()
                .scheme(getScheme())
                .authority("notice")
                .path("close")
                .build();
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // The close link, which has the form nm plus the game code followed by ://notice/close, is
        // URL-encoded into a single "close" query value.
        builder.appendQueryParameter("close", closeUri.toString());
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        
        return uri;
    }
	
	public static void startDeepLink(Uri uri){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Starting an activity from an application context rather than an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(uri);

		// Links in the app's own scheme are handled in-process by the activity manager and are not
		// sent through the system.
		if (uri.getScheme().equals(getScheme())) {
			ActivityManager.getInstance().onNewIntent(intent);
		} else {
			Context appContext = ActivityManager.getInstance().getApplicationContext();
			try {
				appContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// When no app can handle the link, the failure is only printed and the call
				// returns normally.
				e.printStackTrace();
			}
		}
	}

	public static String getScheme(){
		return "nm"+ConfigurationImpl.getInstance().getGameCode();
	}

	public static String getIAPScheme(){
		return "nmiap"+ConfigurationImpl.getInstance().getGameCode();
	}
}
