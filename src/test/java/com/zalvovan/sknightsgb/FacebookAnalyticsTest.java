/*
 * Checks the FacebookAnalytics instance that MainActivity publishes in sFacebookAnalytics, using a
 * SKU list that setUp installs before each test. Events are observed as log lines. In debug mode
 * each call writes lines under the FBA tag. After SetDebugMode(false), sent events appear under
 * the AppEventsLogger tag, which sent() collects and then clears. The debug-mode test never sets
 * the mode itself, so it relies on debug mode being on when the activity is built.
 */
package com.zalvovan.sknightsgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookAnalyticsTest {
    private FacebookAnalytics analytics;
    private int fbaLines, sentLines;

    @Before
    public void setUp() {
        // Building the activity through setup() creates MainActivity, which fills the static
        // sFacebookAnalytics read on the next line.
        Robolectric.buildActivity(MainActivity.class).setup();
        analytics = MainActivity.sFacebookAnalytics;
        // Each SKU covers one purchase case: a normal USD price, a null amount, a four-letter
        // currency code, and a long product id priced in KRW. Purchases are looked up by the first
        // constructor argument.
        ArrayList<IAPSku> skus = new ArrayList<IAPSku>();
        skus.add(new IAPSku("ruby_100", "item-100", "USD", "4.99", "$4.99"));
        skus.add(new IAPSku("no_amount", "item-0", "USD", null, ""));
        skus.add(new IAPSku("bad_currency", "item-1", "XXYZ", "1.00", "1.00"));
        skus.add(new IAPSku("ruby.package.large.1000.limited.001", "item-1000", "KRW", "99000", "99,000"));
        analytics.SetSkuList(skus);
        // Clearing drops everything logged while the activity started, so the tests count only
        // their own lines.
        ShadowLog.clear();
    }

    // The events sent since the last call.
    private List<String> sent() {
        List<String> events = new ArrayList<String>();
        // Clearing after the read makes each call return only the events logged since the previous
        // call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) events.add(item.msg);
        ShadowLog.clear();
        return events;
    }

    /**
     * This sends one call of each kind. The new-user and tutorial calls pass null and "" as the
     * country, and both show up as Country-Custom=Unknown in the live-mode expectations.
     */
    private void sendEach() {
        analytics.SendFBAAppLaunchesEvent("r1", "KR");
        analytics.SendFBAPurchaseEvent("r1", "KR", "ruby_100");
        analytics.SendFBANewUserEvent("r1", null);
        analytics.SendFBACompletedTutorialEvent("r1", "", 2);
        analytics.SendFBAAchievedLevelEvent("r1", "KR", 3, 12);
        analytics.SendFBASpentGoldEvent("r1", "KR", 1500);
        analytics.SendFBAAcquiredGoldEvent("r1", "KR", 2500);
        analytics.SendFBASpentRubyEvent("r1", "KR", 30);
        analytics.SendFBAAcquiredRubyEvent("r1", "KR", 40);
    }

    @Test
    public void debugModeWritesEachEventToLogcatAndSendsNothing() {
        analytics.SendFBAAppLaunchesEvent("r1", "KR");
        // The second FBA line of a call carries the logEvent text; index 0 is some other line the
        // call writes first.
        assertTrue(ShadowLog.getLogsForTag("FBA").get(1).msg.equals("logEvent(AppLaunches-r1);"));
        int lines = 0;
        for (Runnable send : new Runnable[] {
                () -> analytics.SendFBAPurchaseEvent("r1", "KR", "ruby_100"),
                () -> analytics.SendFBANewUserEvent("r1", "KR"),
                () -> analytics.SendFBACompletedTutorialEvent("r1", "KR", 1),
                () -> analytics.SendFBAAchievedLevelEvent("r1", "KR", 3, 12),
                () -> analytics.SendFBASpentGoldEvent("r1", "KR", 1),
                () -> analytics.SendFBAAcquiredGoldEvent("r1", "KR", 1),
                () -> analytics.SendFBASpentRubyEvent("r1", "KR", 1),
                () -> analytics.SendFBAAcquiredRubyEvent("r1", "KR", 1) }) {
            // The count taken before each send lets the assertion prove that every call adds at
            // least one FBA line.
            lines = ShadowLog.getLogsForTag("FBA").size();
            send.run();
            assertTrue(ShadowLog.getLogsForTag("FBA").size() > lines);
        }
        // Here lines is the count taken just before the last send, so this index is that call's
        // second line, which holds the event name and its amount as a double.
        assertTrue(ShadowLog.getLogsForTag("FBA").get(lines + 1).msg.contains("AcquiredRuby, 1.0"));
        // Debug mode writes to logcat only; no AppEventsLogger line appears.
        assertEquals(0, sent().size());
    }

    @Test
    public void liveModeSendsEachEventWithZoneCountryLevelAndAmounts() {
        analytics.SetDebugMode(false);
        sendEach();
        // One purchase yields three entries: logPurchase with the price and currency, then one
        // event named after the zone and one named after the product. Integer amounts arrive as
        // doubles, for example 1500 becomes 1500.0. The level event joins level and sub-level, so
        // 3 and 12 give fb_level=3-12.
        assertEquals(Arrays.asList(
                "logEvent AppLaunches-r1 {Country-Custom=KR}",
                "logPurchase 4.99 USD {Country-Custom=KR, ProductID-Custom=ruby_100, ServerZone-Custom=r1}",
                "logEvent Purchases-r1 {Country-Custom=KR, ProductID-Custom=ruby_100, fb_currency=USD}",
                "logEvent Purchases-ruby_100 {Country-Custom=KR, ServerZone-Custom=r1, fb_currency=USD}",
                "logEvent NewUser {Country-Custom=Unknown, ServerZone-Custom=r1}",
                "logEvent fb_mobile_tutorial_completion {Country-Custom=Unknown, ServerZone-Custom=r1}",
                "logEvent fb_mobile_level_achieved {Country-Custom=KR, ServerZone-Custom=r1, fb_level=3-12}",
                "logEvent SpentGold 1500.0 {Country-Custom=KR, ServerZone-Custom=r1}",
                "logEvent AcquiredGold 2500.0 {Country-Custom=KR, ServerZone-Custom=r1}",
                "logEvent SpentRuby 30.0 {Country-Custom=KR, ServerZone-Custom=r1}",
                "logEvent AcquiredRuby 40.0 {Country-Custom=KR, ServerZone-Custom=r1}"), sent());
    }

    @Test
    public void aPurchaseIsSentOnlyForAKnownProductWithAnAmountAndAValidCurrency() {
        analytics.SetDebugMode(false);
        analytics.SendFBAPurchaseEvent("r1", "KR", "ruby.package.large.1000.limited.001");
        List<String> events = sent();
        assertEquals(3, events.size());
        // The KRW amount "99000" from the SKU list is parsed into the double 99000.0.
        assertTrue(events.get(0), events.get(0).startsWith("logPurchase 99000.0 KRW "));
        // The expected name keeps only the last 40 characters of "Purchases-" plus the
        // 35-character id. That is 45 characters, so the first five, "Purc", are dropped, leaving
        // "ases-…".
        assertTrue(events.get(2), events.get(2).startsWith("logEvent ases-ruby.package.large.1000.limited.001 "));

        // In turn, these cover an id missing from the SKU list, a SKU with a null amount, a blank
        // zone, and the four-letter currency. None of them produces any event, not even the
        // logPurchase line.
        analytics.SendFBAPurchaseEvent("r1", "KR", "unknown");
        analytics.SendFBAPurchaseEvent("r1", "KR", "no_amount");
        analytics.SendFBAPurchaseEvent(" ", "KR", "ruby_100");
        analytics.SendFBAPurchaseEvent("r1", "KR", "bad_currency");
        assertEquals(0, sent().size());
    }
}
