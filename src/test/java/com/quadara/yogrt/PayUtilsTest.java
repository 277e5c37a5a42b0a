/*
 * For each country code set on the SDK, checks whether PayUtils offers SMS coins and card coins
 * for an amount of 1000, which currency it reports, and the shape of its paired SMS price and gold
 * tables. The SDK is initialised once, and then each country call changes the code and reads all
 * four results.
 */
package com.quadara.yogrt;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.utils.PayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** PayUtils' SMS tables, currency and card offer per country code. */
@RunWith(RobolectricTestRunner.class)
public class PayUtilsTest {

    @Test
    public void countryCodePicksTablesCurrencyAndCard() {
        YogrtSdk.init(RuntimeEnvironment.getApplication(), TestSupport.SDK_KEY);
        // The order of these calls matters, because the last call expects the currency that the 66
        // call left behind.
        country(62, true, "7:5000=86..200000=3425", "IDR", true);
        country(86, true, "7:5000=86..200000=3425", "IDR", true);
        country(84, true, "6:5000=50..50000=507", "VND", false);
        country(66, true, "23:5=34..250=1688", "THB", false);
        // unknown: the IDR tables, but not offered, and the currency stays the last one
        country(1, false, "7:5000=86..200000=3425", "THB", false);
    }

    /**
     * The table argument is encoded as "count:firstPrice=firstGold..lastPrice=lastGold". For
     * example, "7:5000=86..200000=3425" means seven entries, running from 5000 for 86 gold to
     * 200000 for 3425 gold.
     */
    private void country(int code, boolean sms, String table, String currency, boolean card) {
        YogrtSdk.updateCountyCode(code);
        assertEquals(sms, PayUtils.checkSMSCoins(1000));
        int[] prices = PayUtils.getCurrencySMSlist();
        int[] golds = PayUtils.getCurrencySMSGoldlist();
        // Prices and golds pair up by index, so both arrays must have the same length before the
        // last entry of each is read.
        assertEquals(prices.length, golds.length);
        assertEquals(table, prices.length + ":" + prices[0] + "=" + golds[0] + ".."
                + prices[prices.length - 1] + "=" + golds[golds.length - 1]);
        assertEquals(currency, PayUtils.getCurrencyType());
        assertEquals(card, PayUtils.checkUnipinCoins(1000));
    }
}
