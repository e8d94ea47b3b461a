package cn.zenbedex.android.readphone;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cn.zenbedex.android.readphone.phoneinfo.PhoneInfoCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取设备的 Sim 卡信息
 */

public class SimCardInfo {
    public static Map collectSimInfo(Context context, HashMap cardInfoKeyMap, TelephonyManager telephonyManager) {
        return PhoneInfoCollector.collectPhoneInfo(context, telephonyManager);
    }

    public static String getActiveSimCount(Context context) {
        int simCount = 0;
        // SubscriptionManager.from exists only from API 22, so on older platforms the count stays
        // 0, the same as having no active SIM.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            simCount = SubscriptionManager.from(context).getActiveSubscriptionInfoCount();
        }
        return String.valueOf(simCount);
    }

    public static void warmUp() {
        PhoneInfoCollector.prepare();
    }
}
