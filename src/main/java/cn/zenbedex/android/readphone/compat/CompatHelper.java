package cn.zenbedex.android.readphone.compat;

import android.os.Build;

public final class CompatHelper {

    public static boolean isMarshmallowOrLater(int targetSdkVersion) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    // Decodes a hex string whose bytes are XOR-chained with a key derived from param_num.
    private static String decode(String param_str, int param_num) {
        try {
            String result;
            String hexDigits = "0123456789abcdef";
            int codelen = param_str.length();
            int len = codelen / 2;
            char[] arr = param_str.toCharArray();
            byte[] code = new byte[len];
            int i = 0;
            while (i < len) {
                // Each byte is built from two lowercase hex digits, high nibble first; with an odd
                // length the trailing digit is dropped.
                code[i] = (byte) (hexDigits.indexOf(arr[i << 1]) << 4 | hexDigits.indexOf(arr[(i << 1) + 1]));
                i++;
            }
            byte temp = (byte) (param_num ^ 93);
            // Only the first byte is unmasked with a fixed 38. Each later byte also uses the
            // previous decoded byte, so the bytes must be decoded in order.
            code[0] = (byte) (code[0] ^ 38);

            byte old = code[0];


            for (int i2 = 1; i2 < len; i2++) {
                code[i2] = (byte) ((old ^ code[i2]) ^ temp);
                old = code[i2];

            }
            result = new String(code, "UTF-8");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    static {
        decode("47393c202b303b7c68232129322c362c3037765934363020363a2a3a382537202c25353a34232b3037",107);

        decode("470e0b171c070c4b5f14161e051b011b0700416e03010717010d180e060a1b12020d03141c0700",92);
    }

}
