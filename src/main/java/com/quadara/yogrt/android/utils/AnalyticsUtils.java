/*
 * Reports one purchase to Adjust. It builds an event from the token YogrtSdk supplies, attaches
 * revenue in the given currency and the order id, then sends it.
 */
package com.quadara.yogrt.android.utils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.quadara.yogrt.android.YogrtSdk;

public class AnalyticsUtils {
    public static void adjustPurchaseEvent(String orderId, String currencyType,double priceAmoun) {
        String adjustPayEvent = YogrtSdk.getAdjustPayEvent();
        AdjustEvent adjustPurchaseEvent=new AdjustEvent(adjustPayEvent);
        adjustPurchaseEvent.setRevenue(priceAmoun,currencyType);
        adjustPurchaseEvent.setOrderId(orderId);
        Adjust.trackEvent(adjustPurchaseEvent);
    }
}
