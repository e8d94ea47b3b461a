/*
 * Robolectric tests that set fake telephony readings and check what SimCardInfo.collectSimInfo and
 * getActiveSimCount return. Each test finds a reading's key by its value instead of naming keys,
 * so the tests hold whatever keys the collector uses. The readings are cached by
 * PhoneInfoCollector, so setUp clears the cache, and any test that changes a shadow and expects a
 * fresh reading must clear it again.
 */
package cn.zenbedex.android.readphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cn.zenbedex.android.readphone.phoneinfo.PhoneInfoCollector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SimCardInfoTest {
    private Context context;
    private TelephonyManager telephonyManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        telephonyManager = context.getSystemService(TelephonyManager.class);
        // Clearing before the shadows are set keeps a reading cached by an earlier test from
        // leaking into this one.
        PhoneInfoCollector.clearCache();
        shadowOf(telephonyManager).setNetworkCountryIso("cn");
        shadowOf(telephonyManager).setNetworkOperatorName("Operator A");
        shadowOf(telephonyManager).setNetworkOperator("46000");
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephonyManager).setSimOperatorName("Sim Carrier");
        shadowOf(telephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephonyManager).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephonyManager).setDeviceSoftwareVersion("SV-07");
    }

    private Map collect() {
        return SimCardInfo.collectSimInfo(context, new HashMap(), telephonyManager);
    }

    /**
     * Returns the key of the first entry whose value equals the given one, and fails the test when
     * none does; if two entries hold the same value, the key returned depends on the map's
     * iteration order.
     */
    private static Object keyOf(Map map, Object value) {
        for (Object entry : map.entrySet()) {
            if (value.equals(((Map.Entry) entry).getValue())) return ((Map.Entry) entry).getKey();
        }
        throw new AssertionError("no entry holds " + value + " in " + map.keySet());
    }

    @Test
    public void collectsSingleSimReadings() {
        Map info = collect();
        // The values "1" and "13" are the numbers of PHONE_TYPE_GSM and NETWORK_TYPE_LTE set in
        // setUp; a size of 7 means nothing is collected beyond these seven readings.
        for (String given : new String[]{"cn", "Operator A", "46000", "Sim Carrier", "1", "13", "SV-07"}) {
            keyOf(info, given);
        }
        assertEquals(7, info.size());
    }

    @Test
    public void simThatIsNotReadyLeavesCarrierNameEmpty() {
        // The key is found while the SIM is ready, because once it is absent the carrier value is
        // empty and can no longer be matched by value.
        Object carrierKey = keyOf(collect(), "Sim Carrier");
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("", collect().get(carrierKey));
    }

    @Test
    public void dualSimJoinsBothSlots() {
        Map single = collect();
        Object versionKey = keyOf(single, "SV-07");
        Object phoneTypeKey = keyOf(single, "1");
        // Without clearing, the dual read would get back the cached single-SIM values, and setting
        // the phone count to 2 would have no effect.
        PhoneInfoCollector.clearCache();
        shadowOf(telephonyManager).setPhoneCount(2);
        Map dual = collect();

        assertEquals(single.keySet(), dual.keySet());
        assertEquals("SV-07", dual.get(versionKey));
        // Every reading except the software version must differ from the single-SIM result. For
        // the phone type, that means both slots' values are joined, so "1" and "1" give a string
        // longer than two characters that starts and ends with "1".
        for (Object key : single.keySet()) {
            if (!key.equals(versionKey)) assertNotEquals(single.get(key), dual.get(key));
        }
        String phoneTypes = (String) dual.get(phoneTypeKey);
        assertTrue(phoneTypes, phoneTypes.length() > 2 && phoneTypes.startsWith("1") && phoneTypes.endsWith("1"));
    }

    @Test
    public void countsActiveSims() {
        SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
        // With no active subscriptions set, the count comes back as the string "0", not as a
        // number.
        assertEquals("0", SimCardInfo.getActiveSimCount(context));
        shadowOf(subscriptionManager).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo());
        assertEquals("2", SimCardInfo.getActiveSimCount(context));
    }

    @Test
    public void cachedReadingStaysUntilClearCache() {
        // The first collect caches "cn". The shadow then changes to "us", and that new value is
        // seen only after clearCache.
        Object countryKey = keyOf(collect(), "cn");
        shadowOf(telephonyManager).setNetworkCountryIso("us");
        assertEquals("cn", collect().get(countryKey));
        PhoneInfoCollector.clearCache();
        assertEquals("us", collect().get(countryKey));
    }
}
