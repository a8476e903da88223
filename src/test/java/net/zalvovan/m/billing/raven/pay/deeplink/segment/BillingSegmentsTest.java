/*
 * Tests the purchase, product-id and product-list segments. Each test feeds a link through the
 * same parse, convert and execute steps. One shared callback keeps the latest result and map and
 * counts how many answers came. setUp loads three products before it builds the activity, and
 * tearDown clears them. One test swaps the store for a shadow, so the test decides when a pay flow
 * answers and what the remain check reports.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.zalvovan.sknightsgb.MainActivity;
import com.zalvovan.sknightsgb.TestData;

import java.util.Map;

import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.refer.TransactionData;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class BillingSegmentsTest {
    /**
     * JUnit makes a new instance for each test, so these fields and the answer count start empty
     * in every test.
     */
    private Activity activity;
    private IAPResult result;
    private Map<String, String> map;
    private int answers;

    /**
     * A store that completes purchases, for these tests alone: the pay flow waits until the test
     * answers it, and the remain check answers what the test sets.
     */
    @Implements(PayTransaction.class)
    public static class ShadowPayingStore {
        /**
         * Holds the callback of the latest startPayFlow. Each new purchase overwrites it, so the
         * test can only answer the most recent flow.
         */
        static OnPayCallback payFlow;
        /**
         * The third argument the remain check answers with. The purchase test sets it to "2"
         * before its last purchase.
         */
        static String remainCount = "0";

        @Implementation
        protected void startRemainFlow(Activity activity, TransactionData data, char type, boolean consume, OnPayCallback callback) {
            // Answers at once with RESPONSE_OK, code 0 and the current remainCount.
            callback.onPay(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), 0, remainCount);
        }

        @Implementation
        protected void startPayFlow(Activity activity, TransactionData data, OnPayCallback callback) {
            // Keeps the callback and does not answer, so the purchase stays pending until the test
            // calls payFlow.onPay.
            payFlow = callback;
        }
    }

    private final OnSegmentCallback callback = new OnSegmentCallback() {
        @Override
        public void onSegment(IAPResult r, Map<String, String> m) {
            result = r;
            map = m;
            answers++;
        }
    };

    @Before
    public void setUp() {
        // Products a and b are kind C and s is kind S. A kind-C id request therefore expects
        // "a,b", and the stored list expects a and b only.
        TestData.use("{'products':[{'productCode':'a','itemId':'item-a','kindType':'C','currency':'USD','amount':'1','dispAmount':'$1'},"
                + "{'productCode':'b','itemId':'item-b','kindType':'C','currency':'USD','amount':'2','dispAmount':'$2'},"
                + "{'productCode':'s','itemId':'item-s','kindType':'S','currency':'USD','amount':'3','dispAmount':'$3'}]}");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestData.clear();
    }

    /**
     * Does the same steps as execution from a link, but hands back the request object so a test
     * can check it.
     */
    private Object run(ISegment segment, Object parameter, String link) {
        Map<String, String> parameters = segment.getQueryParameters(Uri.parse(link));
        Object data = segment.convertQueryToObject(parameters);
        segment.execute(parameter, data, parameters, callback);
        return data;
    }

    /**
     * Holds every parameter a purchase needs. Dropping callbackUri, or emptying the product code,
     * makes the conversion give null.
     */
    private static final String PURCHASE = "nmiapgc://purchase?storeType=google&gameCode=gc&productCode=p1&playerId=P1&callbackUri=cb";

    @Test
    public void aPurchaseLinkMakesATransactionAndTheStoreAnswersUnpaid() {
        // Without the shadow, the real PayTransaction runs. The request maps productCode p1 to
        // itemId, adds modeFlag DL and keeps worldId. The unknown foo=bar goes as a JSON string
        // into reserved, and callbackUri does not appear. The answer is PURCHASE_NOT_COMPLETED
        // with no map.
        Object data = run(new PurchaseSegment(), activity, PURCHASE + "&worldId=1&foo=bar");
        assertEquals("{\"storeType\":\"google\",\"gameCode\":\"gc\",\"playerId\":\"P1\",\"itemId\":\"p1\",\"modeFlag\":\"DL\","
                + "\"worldId\":\"1\",\"reserved\":\"{\\\"foo\\\":\\\"bar\\\"}\"}", data.toString());
        assertEquals(IAPResult.IAPResponse.PURCHASE_NOT_COMPLETED.getResponse(), result.getResponse());
        assertNull(map);

        PurchaseSegment segment = new PurchaseSegment();
        assertNull(segment.convertQueryToObject(segment.getQueryParameters(Uri.parse(PURCHASE.replace("&callbackUri=cb", "")))));
        // replace is case-sensitive, so only productCode=p1 becomes empty and playerId P1 stays.
        assertNull(segment.convertQueryToObject(segment.getQueryParameters(Uri.parse(PURCHASE.replace("p1", "")))));
    }

    /**
     * Instrumenting the pay package lets ShadowPayingStore take over PayTransaction's flows.
     */
    @Test
    @Config(instrumentedPackages = "net.zalvovan.m.billing.raven.pay", shadows = ShadowPayingStore.class)
    public void oneAtATimeAPaidPurchaseSucceedsAndAVerificationErrorAsksTheRemainCheck() {
        // The shadow keeps this flow pending, so no answer has come yet.
        run(new PurchaseSegment(), activity, PURCHASE);
        assertEquals(0, answers);
        // A second purchase while the first is pending is refused at once with INITIALIZE_FAIL.
        run(new PurchaseSegment(), activity, PURCHASE);
        assertEquals(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), result.getResponse());
        // Answering the pending flow OK makes the first purchase succeed, which is the second
        // answer.
        ShadowPayingStore.payFlow.onPay(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), 0, "receipt");
        assertTrue(result.isSuccess());

        IAPResult verifyError = new IAPResult(IAPResult.IAPResponse.BILL_VERIFY_ERROR);
        run(new PurchaseSegment(), activity, PURCHASE);
        // With remainCount "0", the verification error goes back to the caller as the same object.
        ShadowPayingStore.payFlow.onPay(verifyError, verifyError.getResponse(), null);
        assertEquals(verifyError, result);
        ShadowPayingStore.remainCount = "2";
        // With remainCount "2", the same error ends in success instead.
        run(new PurchaseSegment(), activity, PURCHASE);
        ShadowPayingStore.payFlow.onPay(verifyError, verifyError.getResponse(), null);
        assertTrue(result.isSuccess());
        // Four answers came: INITIALIZE_FAIL, success, the verification error and success.
        assertEquals(4, answers);
    }

    @Test
    public void productIdsAreJoinedAndAnEmptyListOrAFailedRequestFails() {
        // Ids of the kind-C products are joined with commas in data order, giving "a,b".
        run(new SkuIdsSegment(), activity, "nmiapgc://skuids?storeType=google&gameCode=gc&playerId=P1&kindType=C");
        assertTrue(result.isSuccess());
        assertEquals("a,b", map.get("ids"));

        // No product has kind Z. The empty list fails with EXCEPTION_OCCURE and no map.
        run(new SkuIdsSegment(), activity, "nmiapgc://skuids?storeType=google&gameCode=gc&playerId=P1&kindType=Z");
        assertEquals(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), result.getResponse());
        assertNull(map);

        // A request the server cannot parse also fails with EXCEPTION_OCCURE, even with null query
        // parameters.
        new SkuIdsSegment().execute(activity, unreadable(), null, callback);
        assertEquals(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), result.getResponse());
        assertNull(map);
    }

    // A request the product server cannot read.
    private static SkuData unreadable() {
        // Keeps the three constructor fields but sends text that is not JSON.
        return new SkuData("google", "gc", "P1") {
            @Override
            public String toJSONString() {
                return "not json";
            }
        };
    }

    @Test
    public void aProductListIsStoredUnderItsKeyOneRequestAKey() {
        // The link gives no kindType, yet the request carries kind C.
        String link = "nmiapgc://skulist?storeType=google&gameCode=gc&playerId=P1&storedKey=k1";
        Object data = run(new SkuListSegment(), activity, link);
        assertTrue(data.toString(), ((SkuData) data).toJSONString().contains("\"kindType\":\"C\""));
        assertTrue(result.isSuccess());
        assertEquals("k1", map.get("storedKey"));
        // The stored list holds only the kind-C products. Each productCode holds the item id and
        // sits next to its dispAmount.
        String stored = "[{\"productCode\":\"item-a\",\"dispAmount\":\"$1\"},{\"productCode\":\"item-b\",\"dispAmount\":\"$2\"}]";
        assertEquals(stored, PreferencesManager.read(activity, null, "k1"));

        SkuListSegment segment = new SkuListSegment();
        // A failed request still answers with its storedKey and leaves the list stored before it
        // unchanged.
        segment.execute(activity, unreadable(), segment.getQueryParameters(Uri.parse(link)), callback);
        assertEquals(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), result.getResponse());
        assertEquals("k1", map.get("storedKey"));
        assertEquals(stored, PreferencesManager.read(activity, null, "k1"));

        // While an instance for "k1" is held, another request for that key fails with
        // INITIALIZE_FAIL and no map.
        SkuManagerFactory.getInstance(activity, "k1");
        run(new SkuListSegment(), activity, link);
        assertEquals(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), result.getResponse());
        assertNull(map);
        // Releases "k1" so the key is free again.
        SkuManagerFactory.release("k1");
    }
}
