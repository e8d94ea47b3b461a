package cn.zenbedex.android.readphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * Example of a caller, run with: mvn -B test -Dtest=ReadPhoneExample. Robolectric stands in for
 * the phone; the example gives it a few single-SIM readings and prints what the library returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadPhoneExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setNetworkCountryIso("cn");
        shadowOf(telephonyManager).setNetworkOperatorName("Example Mobile");
        shadowOf(telephonyManager).setNetworkOperator("46000");
        shadowOf(telephonyManager).setDeviceSoftwareVersion("01");

        SimCardInfo.warmUp();
        System.out.println("readings: " + SimCardInfo.collectSimInfo(context, new HashMap(), telephonyManager));
        System.out.println("active SIMs: " + SimCardInfo.getActiveSimCount(context));
    }
}
