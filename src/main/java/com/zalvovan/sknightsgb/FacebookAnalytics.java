/*
 * Reports game analytics (app launches, purchases, new users, tutorial completion, level progress,
 * and gold and ruby flows) through a Facebook AppEventsLogger, tagging each event with server zone
 * and country parameters. Init creates the logger and SetDebugMode chooses between sending to
 * Facebook and only writing the would-be call to Logcat under tag "FBA". SetSkuList supplies the
 * product catalogue that the purchase method searches for price and currency. Each Send method
 * builds a Bundle, then sends or logs it, and swallows any Exception so a failed report never
 * propagates to the game code.
 */
package com.zalvovan.sknightsgb;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

import net.zalvovan.m.billing.raven.refer.IAPSku;

public class FacebookAnalytics
{
    /**
     * Null until Init runs. If sending is enabled without Init, every send hits a null logger, and
     * the method's catch swallows the resulting exception.
     */
    private AppEventsLogger     fbAnalyticsLogger   = null;
    /**
     * Holds the caller's list by reference, so entries the caller adds later are seen by purchase
     * lookups. While it is null, a purchase report throws inside its try and sends nothing.
     */
    private ArrayList<IAPSku>   skuList             = null;
    /**
     * True sends events to Facebook and false only writes them to Logcat. It starts false and Init
     * forces it back to false, so SetDebugMode(false) must come after Init for events to be sent.
     */
    private boolean             sendLogActually     = false;

    /**
     * The two names ending in "-" are prefixes that get the replica name or product id appended.
     * The remaining names are sent unchanged.
     */
    private static final String CUSTOM_EVENT_NAME_APP_LAUNCHES      = "AppLaunches-";
    private static final String CUSTOM_EVENT_NAME_PURCHASES         = "Purchases-";
    private static final String CUSTOM_EVENT_NAME_NEW_USER          = "NewUser";
    private static final String CUSTOM_EVENT_NAME_SPENT_GOLD        = "SpentGold";
    private static final String CUSTOM_EVENT_NAME_ACQUIRED_GOLD     = "AcquiredGold";
    private static final String CUSTOM_EVENT_NAME_SPENT_RUBY        = "SpentRuby";
    private static final String CUSTOM_EVENT_NAME_ACQUIRED_RUBY     = "AcquiredRuby";

    /**
     * Custom parameter keys. They sit beside Facebook's predefined keys such as "fb_currency" and
     * "fb_level", which are written as literals below.
     */
    private static final String CUSTOM_PARAM_SERVER_ZONE            = "ServerZone-Custom";
    private static final String CUSTOM_PARAM_COUNTRY_CODE           = "Country-Custom";
    private static final String CUSTOM_PARAM_PRODUCT_ID             = "ProductID-Custom";

    public FacebookAnalytics(){}

    /**
     * Must be called before any send. It also resets the class to log-only mode, which discards an
     * earlier SetDebugMode(false).
     */
    public void Init(Context context)
    {
        fbAnalyticsLogger = AppEventsLogger.newLogger(context);
        sendLogActually = false;
    }

    public void SetSkuList(ArrayList<IAPSku> refSkuList)
    {
        skuList = refSkuList;
    }

    /**
     * The flag is inverted: makeDebug true means log only, and makeDebug false means send to
     * Facebook.
     */
    public void SetDebugMode(boolean makeDebug)
    {
        sendLogActually = !makeDebug;
    }

    /**
     * Only null and the empty string become "Unknown". A whitespace-only code such as " " is
     * passed through unchanged.
     */
    private String getCleanedCountryCode(String countryCode)
    {
        String cleanedCode = "Unknown";

        if(countryCode != null && !countryCode.isEmpty())
        {
            cleanedCode = countryCode;
        }

        return cleanedCode;
    }

    /**
     * The event name carries the replica, e.g. "Asia" gives "AppLaunches-Asia". Unlike the other
     * events, the server zone is not added as a parameter. A null replicaName concatenates as
     * "AppLaunches-null".
     */
    public void SendFBAAppLaunchesEvent(String replicaName, String inputCountryCode)
    {
        try
        {
            String cachedCountryCode = getCleanedCountryCode(inputCountryCode);

            String finalEventName = CUSTOM_EVENT_NAME_APP_LAUNCHES + replicaName;

            Bundle parameters = new Bundle();
            parameters.putString(CUSTOM_PARAM_COUNTRY_CODE, cachedCountryCode);

            if(sendLogActually == true)
            {
                fbAnalyticsLogger.logEvent(finalEventName, parameters);
            }

            if(sendLogActually == false)
            {
                Log.d("FBA", "=============================================================================");
                Log.d("FBA", "logEvent(" + finalEventName + ");");
                Log.d("FBA", "Parameters (CountryCode) -> " + parameters.getString(CUSTOM_PARAM_COUNTRY_CODE));
                Log.d("FBA", "=============================================================================");
            }
        }
        catch(Exception e){}
    }

    /**
     * Finds the first SKU whose product id equals inputProductID and reports it in up to three
     * events: a purchase with value, a per-replica purchase event, and a per-product event. If no
     * SKU matches, nothing is sent or logged.
     */
    public void SendFBAPurchaseEvent(String replicaName, String inputCountryCode, String inputProductID)
    {
        try
        {
            String cachedCountryCode = getCleanedCountryCode(inputCountryCode);

            // Blank or whitespace-only arguments end the call quietly. A null argument throws here
            // and is swallowed, so nothing is sent in either case.
            if(replicaName.trim().isEmpty() || inputProductID.trim().isEmpty())
            {
                return;
            }

            // A linear scan. compareTo returning 0 means the strings are exactly equal, and the
            // break after the first match means any duplicate ids later in the list are ignored.
            for(int i = 0; i < skuList.size(); i++)
            {
                IAPSku iter = skuList.get(i);

                if(iter.getProductId().compareTo(inputProductID) != 0)
                {
                    continue;
                }

                String currencyCode = iter.getCurrencyCd(); // ISO 4217 standard (USD, KRW, ...)

                String cachedAmount = iter.getAmount();
                // A SKU without a price sends nothing. A price string that parseDouble rejects
                // throws NumberFormatException, which the catch swallows, with the same result.
                if(cachedAmount == null)
                {
                    return;
                }

                double amount = Double.parseDouble(cachedAmount);

                // 1st logEvent
                Bundle first_parameters = new Bundle();
                first_parameters.putString(CUSTOM_PARAM_SERVER_ZONE, replicaName);
                first_parameters.putString(CUSTOM_PARAM_COUNTRY_CODE, cachedCountryCode);
                first_parameters.putString(CUSTOM_PARAM_PRODUCT_ID, inputProductID);

                if(sendLogActually == true)
                {
                    // Currency.getInstance throws for a code that is not a valid ISO 4217 code.
                    // Because this runs before the other two events are built, an invalid code
                    // means none of the three events is sent. In log-only mode the same throw
                    // happens at the second event's bundle, so nothing is logged.
                    fbAnalyticsLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currencyCode), first_parameters);
                }

                // 2nd logEvent
                String finalEventNameSecond = CUSTOM_EVENT_NAME_PURCHASES + replicaName;

                Bundle second_parameters = new Bundle();
                // Round-tripping through Currency yields the canonical code string, e.g. "KRW"
                // stays "KRW".
                second_parameters.putString("fb_currency", Currency.getInstance(currencyCode).getCurrencyCode());
                second_parameters.putString(CUSTOM_PARAM_COUNTRY_CODE, cachedCountryCode);
                second_parameters.putString(CUSTOM_PARAM_PRODUCT_ID, inputProductID);

                if(sendLogActually == true)
                {
                    fbAnalyticsLogger.logEvent(finalEventNameSecond, second_parameters);
                }

                // 3rd logEvent
                String finalEventNameThird = CUSTOM_EVENT_NAME_PURCHASES + inputProductID;
                // 이벤트 이름이 40글자를 넘으면 뒤쪽 40글자만 사용한다
                if(finalEventNameThird.length() > 40)
                {
                    // Keeps the tail so the product id suffix survives. For example, a
                    // 35-character id gives a 45-character name, diff is 5, and substring(5) drops
                    // "Purch", leaving "ases-" followed by the full id.
                    int diff = finalEventNameThird.length() - 40;
                    finalEventNameThird = finalEventNameThird.substring(diff, finalEventNameThird.length());
                }

                // The server zone travels as a parameter here because the event name now holds the
                // product id, and the product id parameter is therefore omitted.
                Bundle third_parameters = new Bundle();
                third_parameters.putString("fb_currency", Currency.getInstance(currencyCode).getCurrencyCode());
                third_parameters.putString(CUSTOM_PARAM_SERVER_ZONE, replicaName);
                third_parameters.putString(CUSTOM_PARAM_COUNTRY_CODE, cachedCountryCode);

                if(sendLogActually == true)
                {
                    fbAnalyticsLogger.logEvent(finalEventNameThird, third_parameters);
                }

                // The debug dump prints amount next to the second and third events even though
                // those are sent without a value. It reflects the strings shown in the lines
                // below, not the exact calls made.
                if(sendLogActually == false)
                {
                    Log.d("FBA", "=============================================================================");
                    Log.d("FBA", "logPurchase(BigDecimal.valueOf(" + amount + "), Currency.getInstance(" + currencyCode + "), first_parameters);");
                    Log.d("FBA", "Parameters (ServerZone) -> " + first_parameters.getString(CUSTOM_PARAM_SERVER_ZONE));
                    Log.d("FBA", "Parameters (CountryCode) -> " + first_parameters.getString(CUSTOM_PARAM_COUNTRY_CODE));
                    Log.d("FBA", "Parameters (ProductID) -> " + first_parameters.getString(CUSTOM_PARAM_PRODUCT_ID));

                    Log.d("FBA", "-----------------------------------------------------------------------------");
                    Log.d("FBA", "logEvent(" + finalEventNameSecond + "," + amount + ", second_parameters);");
                    Log.d("FBA", "Parameters (CurrencyCode) -> " + second_parameters.getString("fb_currency"));
                    Log.d("FBA", "Parameters (CountryCode) -> " + second_parameters.getString(CUSTOM_PARAM_COUNTRY_CODE));
                    Log.d("FBA", "Parameters (ProductID) -> " + second_parameters.getString(CUSTOM_PARAM_PRODUCT_ID));

                    Log.d("FBA", "-----------------------------------------------------------------------------");
                    Log.d("FBA", "logEvent(" + finalEventNameThird + "," + amount + ", third_parameters);");
                    Log.d("FBA", "Parameters (CurrencyCode) -> " + third_parameters.getString("fb_currency"));
                    Log.d("FBA", "Parameters (ServerZone) -> " + third_parameters.getString(CUSTOM_PARAM_SERVER_ZONE));
                    Log.d("FBA", "Parameters (CountryCode) -> " + third_parameters.getString(CUSTOM_PARAM_COUNTRY_CODE));
                    Log.d("FBA", "=============================================================================");
                }

                // Stops after the first matching SKU, so a product is reported at most once per
                // call.
                break;
            }
        }
        catch(Exception e){}
    }

    /**
     * Uses a fixed event name, with the replica passed as the server zone parameter instead of
     * being appended to the name.
     */
    public void SendFBANewUserEvent(String replicaName, String inputCountryCode)
    {
        try
        {
            String cachedCountryCode = getCleanedCountryCode(inputCountryCode);

            Bundle parameters = new Bundle();
            parameters.putString(CUSTOM_PARAM_SERVER_ZONE, replicaName);
            parameters.putString(CUSTOM_PARAM_COUNTRY_CODE, cachedCountryCode);

            if(sendLogActually == true)
            {
                fbAnalyticsLogger.logEvent(CUSTOM_EVENT_NAME_NEW_USER, parameters);
            }

            if(sendLogActually == false)
            {
                Log.d("FBA", "=============================================================================");
                Log.d("FBA", "logEvent(" + CUSTOM_EVENT_NAME_NEW_USER + ", parameters);");
                Log.d("FBA", "Parameters (ServerZone) -> " + parameters.getString(CUSTOM_PARAM_SERVER_ZONE));
                Log.d("FBA", "Parameters (CountryCode) -> " + parameters.getString(CUSTOM_PARAM_COUNTRY_CODE));
                Log.d("FBA", "=============================================================================");
            }
        }
        catch(Exception e){}
    }

    /**
     * Sent under Facebook's predefined tutorial completion event name with server zone and country
     * parameters.
     */
    public void SendFBACompletedTutorialEvent(String replicaName, String inputCountryCode, int tutorialStepIndex)
    {
        try
        {
            String cachedCountryCode = getCleanedCountryCode(inputCountryCode);

            Bundle parameters = new Bundle();
            parameters.putString(CUSTOM_PARAM_SERVER_ZONE, replicaName);
            parameters.putString(CUSTOM_PARAM_COUNTRY_CODE, cachedCountryCode);

            if(sendLogActually == true)
            {
                fbAnalyticsLogger.logEvent("fb_mobile_tutorial_completion", parameters);
            }

            if(sendLogActually == false)
            {
                Log.d("FBA", "=============================================================================");
                Log.d("FBA", "logEvent(Tutorials Completed, parameters);");
                Log.d("FBA", "Parameters (ServerZone) -> " + parameters.getString(CUSTOM_PARAM_SERVER_ZONE));
                Log.d("FBA", "Parameters (CountryCode) -> " + parameters.getString(CUSTOM_PARAM_COUNTRY_CODE));
                Log.d("FBA", "=============================================================================");
            }
        }
        catch(Exception e){}


    }

    /**
     * The level is encoded as "sector-stage" under the predefined "fb_level" key, e.g. sector 3
     * and stage 12 give "3-12".
     */
    public void SendFBAAchievedLevelEvent(String replicaName, String inputCountryCode, int sectorIndex, int stageIndex)
    {
        try
        {
            String cachedCountryCode = getCleanedCountryCode(inputCountryCode);

            String levelDesc = sectorIndex + "-" + stageIndex;

            Bundle parameters = new Bundle();
            parameters.putString("fb_level", levelDesc);
            parameters.putString(CUSTOM_PARAM_SERVER_ZONE, replicaName);
            parameters.putString(CUSTOM_PARAM_COUNTRY_CODE, cachedCountryCode);

            if(sendLogActually == true)
            {
                fbAnalyticsLogger.logEvent("fb_mobile_level_achieved", parameters);
            }

            if(sendLogActually == false)
            {
                Log.d("FBA", "=============================================================================");
                Log.d("FBA", "logEvent(Level Achieved, parameters);");
                Log.d("FBA", "Parameters (Level) -> " + parameters.getString("fb_level"));
                Log.d("FBA", "Parameters (ServerZone) -> " + parameters.getString(CUSTOM_PARAM_SERVER_ZONE));
                Log.d("FBA", "Parameters (CountryCode) -> " + parameters.getString(CUSTOM_PARAM_COUNTRY_CODE));
                Log.d("FBA", "=============================================================================");
            }
        }
        catch(Exception e){}
    }

    /**
     * The long amount is widened to double and passed as the event's value to sum. Values above
     * 2^53 may round in this conversion.
     */
    public void SendFBASpentGoldEvent(String replicaName, String inputCountryCode, long amount)
    {
        try
        {
            String cachedCountryCode = getCleanedCountryCode(inputCountryCode);

            double fAmount = amount;

            Bundle parameters = new Bundle();
            parameters.putString(CUSTOM_PARAM_SERVER_ZONE, replicaName);
            parameters.putString(CUSTOM_PARAM_COUNTRY_CODE, cachedCountryCode);

            if(sendLogActually == true)
            {
                fbAnalyticsLogger.logEvent(CUSTOM_EVENT_NAME_SPENT_GOLD, fAmount, parameters);
            }

            if(sendLogActually == false)
            {
                Log.d("FBA", "=============================================================================");
                Log.d("FBA", "logEvent(SpentGold, " + fAmount + ", parameters);");
                Log.d("FBA", "Parameters (ServerZone) -> " + parameters.getString(CUSTOM_PARAM_SERVER_ZONE));
                Log.d("FBA", "Parameters (CountryCode) -> " + parameters.getString(CUSTOM_PARAM_COUNTRY_CODE));
                Log.d("FBA", "=============================================================================");
            }
        }
        catch(Exception e){}
    }

    /**
     * Mirrors the spent-gold report, differing only in the event name.
     */
    public void SendFBAAcquiredGoldEvent(String replicaName, String inputCountryCode, long amount)
    {
        try
        {
            String cachedCountryCode = getCleanedCountryCode(inputCountryCode);

            double fAmount = amount;

            Bundle parameters = new Bundle();
            parameters.putString(CUSTOM_PARAM_SERVER_ZONE, replicaName);
            parameters.putString(CUSTOM_PARAM_COUNTRY_CODE, cachedCountryCode);

            if(sendLogActually == true)
            {
                fbAnalyticsLogger.logEvent(CUSTOM_EVENT_NAME_ACQUIRED_GOLD, fAmount, parameters);
            }

            if(sendLogActually == false)
            {
                Log.d("FBA", "=============================================================================");
                Log.d("FBA", "logEvent(AcquiredGold, " + fAmount + ", parameters);");
                Log.d("FBA", "Parameters (ServerZone) -> " + parameters.getString(CUSTOM_PARAM_SERVER_ZONE));
                Log.d("FBA", "Parameters (CountryCode) -> " + parameters.getString(CUSTOM_PARAM_COUNTRY_CODE));
                Log.d("FBA", "=============================================================================");
            }
        }
        catch(Exception e){}
    }

    /**
     * An int converts to double exactly, so ruby amounts reach the value to sum unchanged.
     */
    public void SendFBASpentRubyEvent(String replicaName, String inputCountryCode, int amount)
    {
        try
        {
            String cachedCountryCode = getCleanedCountryCode(inputCountryCode);

            double fAmount = amount;

            Bundle parameters = new Bundle();
            parameters.putString(CUSTOM_PARAM_SERVER_ZONE, replicaName);
            parameters.putString(CUSTOM_PARAM_COUNTRY_CODE, cachedCountryCode);

            if(sendLogActually == true)
            {
                fbAnalyticsLogger.logEvent(CUSTOM_EVENT_NAME_SPENT_RUBY, fAmount, parameters);
            }

            if(sendLogActually == false)
            {
                Log.d("FBA", "=============================================================================");
                Log.d("FBA", "logEvent(SpentRuby, " + fAmount + ", parameters);");
                Log.d("FBA", "Parameters (ServerZone) -> " + parameters.getString(CUSTOM_PARAM_SERVER_ZONE));
                Log.d("FBA", "Parameters (CountryCode) -> " + parameters.getString(CUSTOM_PARAM_COUNTRY_CODE));
                Log.d("FBA", "=============================================================================");
            }
        }
        catch(Exception e){}
    }

    /**
     * Mirrors the spent-ruby report, differing only in the event name.
     */
    public void SendFBAAcquiredRubyEvent(String replicaName, String inputCountryCode, int amount)
    {
        try
        {
            String cachedCountryCode = getCleanedCountryCode(inputCountryCode);

            double fAmount = amount;

            Bundle parameters = new Bundle();
            parameters.putString(CUSTOM_PARAM_SERVER_ZONE, replicaName);
            parameters.putString(CUSTOM_PARAM_COUNTRY_CODE, cachedCountryCode);

            if(sendLogActually == true)
            {
                fbAnalyticsLogger.logEvent(CUSTOM_EVENT_NAME_ACQUIRED_RUBY, fAmount, parameters);
            }

            if(sendLogActually == false)
            {
                Log.d("FBA", "=============================================================================");
                Log.d("FBA", "logEvent(AcquiredRuby, " + fAmount + ", parameters);");
                Log.d("FBA", "Parameters (ServerZone) -> " + parameters.getString(CUSTOM_PARAM_SERVER_ZONE));
                Log.d("FBA", "Parameters (CountryCode) -> " + parameters.getString(CUSTOM_PARAM_COUNTRY_CODE));
                Log.d("FBA", "=============================================================================");
            }
        }
        catch(Exception e){}
    }
}
