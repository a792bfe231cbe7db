package org.eldara.android;

import android.telephony.TelephonyManager;
import android.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stand-in for the phone's SIM behind TelephonyManager (a Robolectric shadow, named in
 * robolectric.properties): answers AKA challenges (EAP-AKA getIccAuthentication) with RES, CK and
 * IK derived from the RAND and AUTN it is given. The IMSI and number are ShadowTelephonyManager's.
 */
@Implements(TelephonyManager.class)
public class SimCard extends ShadowTelephonyManager {
    /** Whether the ISIM answers; without it only the USIM does. */
    static volatile boolean isim = true;
    /** Whether the SIM answers AKA challenges at all. */
    static volatile boolean answers = true;

    @Implementation
    @Override
    protected String getIccAuthentication(int appType, int authType, String data) {
        if (!answers || (appType == TelephonyManager.APPTYPE_ISIM && !isim))
            return null;
        return answer(appType, data);
    }

    /** The SIM application's answer to a base64 challenge. */
    static String answer(int appType, String data) {
        // In: [16] RAND [16] AUTN. Out: DB [8] RES [16] CK [16] IK.
        byte[] in = Base64.decode(data, Base64.DEFAULT);
        byte[] out = new byte[44];
        out[0] = (byte) 0xDB;
        out[1] = 8;
        out[10] = 16;
        out[27] = 16;
        for (int i = 0; i < 16; i++) {
            byte rand = in[1 + i], autn = in[18 + i];
            if (i < 8)
                out[2 + i] = (byte) (rand ^ autn ^ appType);
            out[11 + i] = (byte) (rand ^ 0x36);
            out[28 + i] = (byte) (autn ^ 0x5C);
        }
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
