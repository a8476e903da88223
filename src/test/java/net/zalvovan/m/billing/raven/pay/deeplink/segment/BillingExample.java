/*
 * Runs a purchase link, a product-id link and a product-list link through their segments against a
 * fully started MainActivity, and prints each link, the request parsed from it and every answer
 * the segment gives back.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.app.Activity;
import android.net.Uri;

import com.zalvovan.Configuration;
import com.zalvovan.sknightsgb.MainActivity;

import java.util.Map;

import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The billing SDK's deep-link dispatcher's part, on the stand-in data (stubs/standin.json) and the
 * billing service stand-in. Run with: mvn -q test -Dtest=BillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    /**
     * Takes the same path each test link takes: the segment splits the link's query into a map,
     * turns the map into a request object, then executes with the activity as its parameter. The
     * callback prints each answer, and it may come later than execute or not at all.
     */
    private static void dispatch(ISegment segment, Object parameter, String link) {
        Map<String, String> parameters = segment.getQueryParameters(Uri.parse(link));
        Object data = segment.convertQueryToObject(parameters);
        System.out.println(link);
        // SkuData prints as its JSON. Any other object prints with its own toString, and a link
        // the segment rejects prints "null".
        System.out.println("  request: " + (data instanceof SkuData ? ((SkuData) data).toJSONString() : data));
        segment.execute(parameter, data, parameters, new OnSegmentCallback() {
            @Override
            public void onSegment(IAPResult result, Map<String, String> map) {
                System.out.println("  " + result + " " + map);
            }
        });
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String code = Configuration.getGameCode();
        // The scheme "nmiap"+code and the gameCode parameter are built from the same code.
        String query = "?storeType=google&gameCode=" + code + "&playerId=P-1001";
        dispatch(new PurchaseSegment(), activity, "nmiap" + code + "://purchase" + query + "&productCode=ruby_100&callbackUri=app.event.manager%2Fpurchase&worldId=1&trackingId=t-1");
        dispatch(new SkuIdsSegment(), activity, "nmiap" + code + "://skuids" + query + "&kindType=C");
        dispatch(new SkuListSegment(), activity, "nmiap" + code + "://skulist" + query + "&storedKey=shop_rubies");
    }
}
