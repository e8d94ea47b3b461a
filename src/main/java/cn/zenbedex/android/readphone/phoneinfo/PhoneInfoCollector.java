/*
 * Gathers per-SIM network and carrier details from the phone into a map of decoded string keys.
 * collectPhoneInfo tries up to three reflected telephony sources in turn, each read through
 * collectSlotInfo, and falls back to collectDefaultPhoneInfo for a single SIM. Both collectors
 * share querySimInfo, which reads subscription rows from a content provider, and getCached, a
 * static memo of TelephonyManager results that lasts until clearCache. Every key, class name,
 * method name and provider column is kept as hex and turned into text by decodeString when the
 * class loads or when the method runs.
 */
package cn.zenbedex.android.readphone.phoneinfo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.zenbedex.android.readphone.compat.CompatHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PhoneInfoCollector {

    static {
        decodeString("7d30352922393275652e36362a27383e28685c21053b060e36362a27383e280b133030393d28", 27);
        decodeString("7f232d6c6c272e22273a3e216a753e26263a37282e3878551e26263a37282e381b032020292d381812", 11);
    }

    /**
     * Produces a value on demand for {@link PhoneInfoCollector#getCached(String, ValueSupplier)}.
     */
    interface ValueSupplier {
        Object get();
    }

    /**
     * Row read by {@link PhoneInfoCollector#querySimInfo(int, Context)}.
     */
    public static final class SimInfo {

        /**
         * Subscription id from the provider row. collectSlotInfo passes it to the reflected
         * per-subscription methods in place of the raw slot index.
         */
        int subId;

        String displayName;

        /**
         * Not a bare slot number: querySimInfo builds it from the row's roaming integer followed
         * by the formatted slot index.
         */
        String slotInfo;

        /**
         * The ICC id is not stored.
         */
        public SimInfo(int subId, String iccId, String displayName, String slotInfo) {
            this.subId = subId;
            this.displayName = displayName;
            this.slotInfo = slotInfo;
        }
    }

    /**
     * Sixteen decoded keys. This class uses only indices 6–11 and 15. Indices 6–11 are both output
     * map keys and, in collectSlotInfo, the names of the methods looked up by reflection.
     */
    private static String[] KEYS = new String[]{
            decodeString("7b7665504c73757f52586e6f6e", 80),
            decodeString("7b45566061505657565c4c40507c6a", 99),
            decodeString("7b42517865474b143f7b584f4757", 100),
            decodeString("7b7566475664687d715b5a", 83),
            decodeString("7b2536051e212d210f0b2f22051c3f282030", 3),
            decodeString("7b50437568566c6445495a5f70694a5d5545", 118),
            decodeString("7b5142697842504b4e4a7b7f494849555863694f", 119),
            decodeString("7b15062d3c06140f0a0e3328020004020c0a2b381b1f", 51),
            decodeString("7b1a092233091b0005013c270d0f0b0d0305", 60),
            decodeString("7b4457617c426479535155535d5b7a694a4e", 98),
            decodeString("7b3f2c19053a3c360c103428", 25),
            decodeString("7b6a795243796b7075715745617d", 76),
            decodeString("7b23301607282101022d23343c2720", 5),
            decodeString("7b13002b3a1d1f1e1b1c0c0a16183537181134361918", 53),
            decodeString("7b4d5e7a624f6069464f6a684746", 107),
            decodeString("7b32210011232f3a36060c392233262327030327312a3631", 20),
    };

    /**
     * Thirteen decoded cache keys. Index 0 caches the phone count, and indices 4–9 cache one
     * TelephonyManager getter each. The same index is used in both collectors, so they share the
     * cached value.
     */
    private static String[] CACHE_KEYS = new String[]{
            decodeString("7b4754617d42444e63695f5e5f", 97),
            decodeString("7b4c5f6968595f5e5f554549597563", 106),
            decodeString("7b72614051636f7a765c5d", 84),
            decodeString("7b43506378474b47696d4944637a594e4656", 101),
            decodeString("7b5043687943514a4f4b7a7e484948545962684e", 118),
            decodeString("7b584b60714b594247437e654f4d494f414766755652", 126),
            decodeString("7b2b381302382a3134300d163c3e3a3c3234", 13),
            decodeString("7b293a0c112f09143e3c383e303617042723", 15),
            decodeString("7b3b281d013e38320814302c", 29),
            decodeString("7b6f7c57467c6e75707452406478", 73),
            decodeString("7b2b381e0f2029090a252b3c342f28", 13),
            decodeString("7b4350746c416e67484164664948", 101),
            decodeString("7b2e3d0b1628121a3b3724210e1734232b3b", 8),
    };

    /**
     * Hex-decodes the input, then unscrambles the bytes as a chain and reads the result as UTF-8.
     * Any exception is printed and turns into "". Because len is length/2, an odd trailing
     * character is ignored.
     */
    private static String decodeString(String hexString, int key) {
        try {
            int len = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] bytes = new byte[len];
            String hexDigits = "0123456789abcdef";
            for (int i = 0; i < len; i++) {
                int pos = i * 2;
                // Each pair of characters becomes one byte, using its position in the lowercase
                // digit table.
                bytes[i] = (byte) (hexDigits.indexOf(hexChars[pos]) << 4 | hexDigits.indexOf(hexChars[pos + 1]));
            }

            // The first byte is XORed only with 0x1c, so the key does nothing for one-byte input.
            // Every decodeString("31", k) in this file therefore returns the same string, whatever
            // k is.
            byte b = (byte) (key ^ 0x24);
            int c = 0x1c ^ bytes[0];
            bytes[0] = (byte)c;
            for (int i = 1; i < len; i++) {
                // bytes[i-1] has already been decoded, so each byte depends on the plain previous
                // byte. With key 0x24, b is 0 and each byte is XORed only with its decoded
                // predecessor.
                c = b ^ bytes[i] ^ bytes[i - 1];
                bytes[i] = (byte)c;
            }
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Raw static map filled by getCached. It keeps TelephonyManager results across calls until
     * clearCache empties it.
     */
    private static HashMap cache = new HashMap<>();

    /**
     * Each source writes KEYS 6–11 into the map. KEYS[15] is always added at the end, whichever
     * path succeeded.
     */
    public static Map collectPhoneInfo(Context context, TelephonyManager telephonyManager) {
        Map map = new HashMap();
        // Records which source produced the map: 0 means none yet, and 1–3 are the three reflected
        // sources tried in order.
        int collectType = 0;
        try {
            Class<?> msc = Class.forName(decodeString("7f4c42030348414d4855514e051a5149495558474157173a7149495558474157746c4f4f464257777d", 100));
            Constructor api_msc_construct = msc.getConstructor(Context.class);
            Object api_msc = api_msc_construct.newInstance(context);

            map = collectSlotInfo(context, telephonyManager, api_msc, msc);
            // collectSlotInfo puts six entries on every return, so this holds whenever the call
            // gets that far. An exception from the reflective construction skips this path.
            if (map.size() > 0) collectType = 1;
        } catch (Exception e) {
        }

        // The second path uses the TelephonyManager itself as the source. It runs only on API 23+
        // with at least two reported phones.
        if (collectType == 0 && CompatHelper.isMarshmallowOrLater(23)) {
            // getPhoneCount returns an int, which is boxed here and cached under CACHE_KEYS[0].
            int phone_count = (Integer) getCached(CACHE_KEYS[0], new ValueSupplier() {
                @Override
                public final Object get() {
                    return telephonyManager.getPhoneCount();
                }
            });
            if (phone_count >= 2) {
                map = collectSlotInfo(context, telephonyManager, telephonyManager, telephonyManager.getClass());
                if (map.size() > 0) collectType = 2;
            }
        }

        if (collectType == 0) {
            try {
                Class api_telephony_class = Class.forName(decodeString("7d7d78646f747f3828637b7b676a75736525116c48764b437b7b676a757365465e7d7d747065", 86));
                Object api_telephony = context.getSystemService(decodeString("6c405f5953626a46425c", 124));
                // The system service can be null. In that case a no-arg static method on the
                // loaded class is tried. invokeStatic returns null on any failure, and a null
                // receiver then makes each instance call in invokeForString fail into the fallback
                // string.
                if (api_telephony == null) {
                    api_telephony = invokeStatic(null, api_telephony_class, decodeString("7b382b0a1b393d2e2322", 30));
                }
                map = collectSlotInfo(context, telephonyManager, api_telephony, api_telephony_class);
                if (map.size() > 0) collectType = 3;
            } catch (ClassNotFoundException e) {
            }
        }

        if (collectType == 0) {
            map = collectDefaultPhoneInfo(context, telephonyManager);
        }

        // May be null. HashMap stores the null value under the key.
        String deviceSoftwareVersion = telephonyManager.getDeviceSoftwareVersion();
        map.put(KEYS[15], deviceSoftwareVersion);
        return map;
    }

    /**
     * Single-SIM path. Each field is one TelephonyManager value, except the operator name and
     * code, which come from the first provider row when it exists.
     */
    private static Map collectDefaultPhoneInfo(Context context, final TelephonyManager telephonyManager) {
        Map map = new HashMap();

        SimInfo first_sim_info = querySimInfo(0, context);

        String s_networkCountryIso = (String) getCached(CACHE_KEYS[4], new ValueSupplier() {
            @Override
            public final Object get() {
                return telephonyManager.getNetworkCountryIso();
            }
        });
        map.put(KEYS[6], s_networkCountryIso);

        String s_networkOperatorName, s_networkOperator;
        // Data from the provider row takes precedence over the cached manager getters for these
        // two fields.
        if (first_sim_info != null) {
            s_networkOperatorName = first_sim_info.displayName;
            s_networkOperator = first_sim_info.slotInfo;
        } else {
            s_networkOperatorName = (String) getCached(CACHE_KEYS[5], new ValueSupplier() {
                @Override
                public final Object get() {
                    return telephonyManager.getNetworkOperatorName();
                }
            });
            s_networkOperator = (String) getCached(CACHE_KEYS[6], new ValueSupplier() {
                @Override
                public final Object get() {
                    return telephonyManager.getNetworkOperator();
                }
            });
        }
        map.put(KEYS[7], s_networkOperatorName);
        map.put(KEYS[8], s_networkOperator);

        String s_simCarrierName = "";
        // The carrier name is read only when the SIM is ready. Otherwise the key gets an empty
        // string.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            s_simCarrierName = (String) getCached(CACHE_KEYS[7], new ValueSupplier() {
                @Override
                public final Object get() {
                    return telephonyManager.getSimOperatorName();
                }
            });
        }
        map.put(KEYS[9], s_simCarrierName);

        int phoneType = (Integer) getCached(CACHE_KEYS[8], new ValueSupplier() {
            @Override
            public final Object get() {
                return telephonyManager.getPhoneType();
            }
        });
        // String concatenation gives the decimal phone type, e.g. 1 becomes "1".
        String s_phoneType = phoneType + "";
        try {
            Class api_phone_fac = Class.forName(decodeString("7f1f524809131b110309525d1d18040f141f584f091f1b12505f1e1012101352743f1b0e07052a1615", 54));
            Method api_make_inner_phone = api_phone_fac.getDeclaredMethod(decodeString("726c", 22), int.class, Object.class);

            // the result is not used
            api_make_inner_phone.invoke(api_phone_fac, 46, new Object[]{phoneType});
        } catch (Throwable e) {
        }
        map.put(KEYS[10], s_phoneType);

        // String.valueOf on the boxed int gives its decimal text.
        String s_networkType = String.valueOf(getCached(CACHE_KEYS[9], new ValueSupplier() {
            @Override
            public final Object get() {
                return telephonyManager.getNetworkType();
            }
        }));
        map.put(KEYS[11], s_networkType);
        return map;
    }

    /**
     * Reads the same fields for two SIMs through reflection on api_msc and joins each pair with
     * joinValues. When the SIM 1 value equals the shared fallback string, it is replaced by a
     * cached TelephonyManager value. SIM 2 values are never replaced this way.
     */
    private static Map collectSlotInfo(Context context, TelephonyManager telephonyManager, Object api_msc, Class<?> msc) {
        Map map = new HashMap();
        SimInfo simCard1Info;
        SimInfo simCard2Info;
        // Default ids are the slot indices 0 and 1. Each is replaced by the subscription id when
        // that slot has a provider row.
        int simCard1Id = 0;
        int simCard2Id = 1;

        if (decodeString("7f6c62232368616d6875716e253a7169697578676177371a5169697578676177544c6f6f666277575d", 68).equals(msc.getName())
                && CompatHelper.isMarshmallowOrLater(23)) {
            // only dereferences the manager; the result is unused
            telephonyManager.getClass();
        }

        simCard1Info = querySimInfo(0, context);
        simCard2Info = querySimInfo(1, context);

        if (simCard1Info != null) {
            simCard1Id = simCard1Info.subId;
        }
        if (simCard2Info != null) {
            simCard2Id = simCard2Info.subId;
        }

        String s_networkCountryIso1 = invokeForString(api_msc, msc, KEYS[6], new Class[]{int.class}, simCard1Id);
        // This is the same string invokeForString returns on null or failure, because one-byte
        // decodes ignore the key.
        if (decodeString("31", 96).equals(s_networkCountryIso1)) {
            s_networkCountryIso1 = (String) getCached(CACHE_KEYS[4], new ValueSupplier() {
                @Override
                public final Object get() {
                    return telephonyManager.getNetworkCountryIso();
                }
            });
        }
        String s_networkCountryIso2 = invokeForString(api_msc, msc, KEYS[6], new Class[]{int.class}, simCard2Id);
        map.put(KEYS[6], joinValues(s_networkCountryIso1, s_networkCountryIso2));

        String s_networkOperatorName1, s_networkOperator1, s_networkOperatorName2, s_networkOperator2;
        decodeString("31", 102);
        if (simCard1Info != null) {
            s_networkOperatorName1 = simCard1Info.displayName;
        } else {
            s_networkOperatorName1 = invokeForString(api_msc, msc, KEYS[7], new Class[]{int.class}, simCard1Id);
        }
        if (decodeString("31", 75).equals(s_networkOperatorName1)) {
            s_networkOperatorName1 = (String) getCached(CACHE_KEYS[5], new ValueSupplier() {
                @Override
                public final Object get() {
                    return telephonyManager.getNetworkOperatorName();
                }
            });
        }
        // With no row for SIM 2, an empty string is used, and joinValues turns it into the
        // fallback string.
        if (simCard2Info != null) {
            s_networkOperatorName2 = simCard2Info.displayName;
        } else {
            s_networkOperatorName2 = "";
        }
        map.put(KEYS[7], joinValues(s_networkOperatorName1, s_networkOperatorName2));

        decodeString("31", 97);
        if (simCard1Info != null) {
            s_networkOperator1 = simCard1Info.slotInfo;
        } else {
            s_networkOperator1 = invokeForString(api_msc, msc, KEYS[8], new Class[]{int.class}, simCard1Id);
        }
        if (decodeString("31", 50).equals(s_networkOperator1)) {
            s_networkOperator1 = (String) getCached(CACHE_KEYS[6], new ValueSupplier() {
                @Override
                public final Object get() {
                    return telephonyManager.getNetworkOperator();
                }
            });
        }
        if (simCard2Info != null) {
            s_networkOperator2 = simCard2Info.slotInfo;
        } else {
            s_networkOperator2 = "";
        }
        map.put(KEYS[8], joinValues(s_networkOperator1, s_networkOperator2));

        String s_simCarrierName1, s_simCarrierName2;
        // Unlike the other fields, the carrier name is always requested with the raw slot indices
        // 0 and 1, not the subscription ids.
        s_simCarrierName1 = invokeForString(api_msc, msc, KEYS[9], new Class[]{int.class}, 0);
        if (decodeString("31", 95).equals(s_simCarrierName1)) {
            s_simCarrierName1 = (String) getCached(CACHE_KEYS[7], new ValueSupplier() {
                @Override
                public final Object get() {
                    return telephonyManager.getSimOperatorName();
                }
            });
        }
        s_simCarrierName2 = invokeForString(api_msc, msc, KEYS[9], new Class[]{int.class}, 1);
        map.put(KEYS[9], joinValues(s_simCarrierName1, s_simCarrierName2));

        String s_phoneType1 = invokeForString(api_msc, msc, KEYS[10], new Class[]{int.class}, simCard1Id);
        if (decodeString("31", 78).equals(s_phoneType1)) {
            // StringBuilder.append gives the decimal text of the cached boxed phone type.
            s_phoneType1 = new StringBuilder().append(getCached(CACHE_KEYS[8], new ValueSupplier() {
                @Override
                public final Object get() {
                    return telephonyManager.getPhoneType();
                }
            })).toString();
        }
        String s_phoneType2 = invokeForString(api_msc, msc, KEYS[10], new Class[]{int.class}, simCard2Id);
        map.put(KEYS[10], joinValues(s_phoneType1, s_phoneType2));

        String s_networkType1 = invokeForString(api_msc, msc, KEYS[11], new Class[]{int.class}, simCard1Id);
        if (decodeString("31", 86).equals(s_networkType1)) {
            s_networkType1 = new StringBuilder().append(getCached(CACHE_KEYS[9], new ValueSupplier() {
                @Override
                public final Object get() {
                    return telephonyManager.getNetworkType();
                }
            })).toString();
        }
        String s_networkType2 = invokeForString(api_msc, msc, KEYS[11], new Class[]{int.class}, simCard2Id);
        map.put(KEYS[11], joinValues(s_networkType1, s_networkType2));
        return map;
    }

    /**
     * Returns the call's string form. On a null result, or on any Throwable (missing method, null
     * receiver, access error), it returns the fallback string. getDeclaredMethod finds only
     * methods declared directly on api_class, so an inherited method also leads to the fallback.
     */
    private static String invokeForString(Object api, Class<?> api_class, String name, Class<?>[] params, Object... args) {
        try {
            Method method = api_class.getDeclaredMethod(name, params);
            Object ret = method.invoke(api, args);
            // An empty result stays "", which the caller's fallback check does not match.
            // joinValues later turns it into the fallback string.
            return ret == null ? decodeString("31", 15) : ret.toString().isEmpty() ? "" : ret.toString();
        } catch (Throwable e) {
            return decodeString("31", 87);
        }
    }

    /**
     * The api argument is ignored. The method is always invoked with a null receiver, so only a
     * static, no-arg method can succeed. Otherwise the result is null.
     */
    private static Object invokeStatic(Object api, Class<?> api_class, String name) {
        try {
            Method method = api_class.getDeclaredMethod(name);
            return method.invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A null or empty side becomes the fallback string, so both sides are always non-empty. For
     * example, ("a", null) gives "a", then the separator, then the fallback. One-byte decodes
     * ignore the key, so the separator is the same every time.
     */
    private static String joinValues(String val1, String val2) {
        if (val1 == null || ("".equals(val1))) {
            val1 = decodeString("31", 34);
        }
        if (val2 == null || ("".equals(val2))) {
            val2 = decodeString("31", 89);
        }
        return val1 + decodeString("30", 75) + val2;
    }

    /**
     * Returns the cached value for the key, or computes it and caches it when not null.
     */
    private static Object getCached(final String key, ValueSupplier supplier) {
        boolean cacheContainsKey = cache.containsKey(key);
        // An empty key never counts as cached, so its supplier runs on every call. The result is
        // still stored under that key.
        if (cacheContainsKey && !TextUtils.isEmpty(key)) {
            return cache.get(key);
        } else {
            Object value = supplier.get();
            // A null result is not stored, so the supplier runs again next time. Callers that
            // unbox the result as an Integer need it to be non-null.
            if (value != null) {
                cache.put(key, value);
            }
            return value;
        }
    }

    /**
     * The next collection calls the TelephonyManager getters again.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * Warm-up: calling it initialises this class, whose static initialiser builds the key tables
     * before the first collection.
     */
    public static void prepare() {
    }

    /**
     * Returns the first provider row matching slotId as a SimInfo. Returns null if there is no
     * row, the subscription id is 0 or less, a column lookup fails, or the query throws.
     */
    private static SimInfo querySimInfo(int slotId, Context context) {
        SimInfo simInfo = null;
        Cursor cursor = null;
        Uri telecomUri = Uri.parse(decodeString("7f5d504b405a4b1f44510a4058584449565046070d4b5555565958", 117));

        try {
            String[] projection = new String[]{
                    decodeString("43774c", 101),
                    decodeString("6f617f494d76", 95),
                    decodeString("753c360a003b", 18),
                    decodeString("7f49584b50475c667a444743", 111),
                    decodeString("71424c", 104),
                    decodeString("715658", 113),
            };
            // slotId, written as decimal text, is the only selection argument. No sort order is
            // given, so the "first" row is whatever order the provider returns.
            cursor = context.getContentResolver().query(telecomUri, projection, decodeString("6f2f310703387128282a", 17), new String[]{String.valueOf(slotId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 for an absent column. The read then throws, and the
                // catch makes this method return null.
                int subId = cursor.getInt(cursor.getColumnIndex(decodeString("43655e", 119)));
                String icc_id = cursor.getString(cursor.getColumnIndex(decodeString("751e14282219", 48)));
                String displayName = cursor.getString(cursor.getColumnIndex(decodeString("7f6372617a6d764c506e6d69", 69)));
                int dataRoaming = cursor.getInt(cursor.getColumnIndex(decodeString("713e30", 20)));
                int simSlotIndex = cursor.getInt(cursor.getColumnIndex(decodeString("716f61", 72)));
                // Locale.US keeps the formatted slot index in ASCII digits whatever the device
                // locale.
                String slotInfo = dataRoaming + String.format(Locale.US, decodeString("390a1d49", 59), simSlotIndex);

                // A row whose subscription id is not positive is treated as no SIM.
                if (subId > 0) {
                    simInfo = new SimInfo(subId, icc_id, displayName, slotInfo);
                }
            }
        } catch (Throwable e) {
            /* ignore */
        } finally {
            // Runs on every path, including after exceptions, so the cursor is always closed.
            if (cursor != null) cursor.close();
        }

        return simInfo;
    }


}
