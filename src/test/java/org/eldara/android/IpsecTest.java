package org.eldara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.IIpSecService;
import android.net.IpSecSpiResponse;
import android.net.IpSecTransformResponse;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The core's IPsec associations, through a fake IpSecService.
@RunWith(RobolectricTestRunner.class)
public class IpsecTest {
    private int next = 100;
    private final PhoneServices ipsec = new PhoneServices("ipsec", IIpSecService.class, Map.<String, Function<Object[], Object>>of(
        "allocateSecurityParameterIndex", a -> new IpSecSpiResponse(0, next++, (int) a[1]),
        "createTransform", a -> new IpSecTransformResponse(0, next++)));

    private int count(String call) {
        return Collections.frequency(ipsec.calls, call);
    }

    // Robolectric's ParcelFileDescriptor can't duplicate a raw descriptor, so the sockets that
    // install and apply protect are left out here.
    @Test
    public void installsAndRemovesAssociations() {
        Ipsec.init(RuntimeEnvironment.getApplication());
        String[] why = new String[1];
        byte[] ik = new byte[16], ck = new byte[16];
        int h = Ipsec.install("fd00::2", "fd00::9", 5060, 5062, 5064, 5066, 1001, 1002, 2001, 2002,
            "hmac-sha-1-96", "aes-cbc", ck, ik, new int[0], new int[0], why);
        assertTrue(why[0], h > 0);
        assertEquals(4, count("allocateSecurityParameterIndex"));
        assertEquals(4, count("createTransform"));
        int h2 = Ipsec.install("10.0.0.2", "10.0.0.9", 1, 2, 3, 4, 5, 6, 7, 8, "hmac-md5-96", "aes-cbc",
            ck, ik, new int[0], new int[0], why);
        assertTrue(why[0], h2 > h);
        Ipsec.remove(h);
        assertEquals(4, count("deleteTransform"));
        assertEquals(4, count("releaseSecurityParameterIndex"));
        assertFalse(Ipsec.apply(h, 0, true));
        Ipsec.remove(h);
        assertEquals(4, count("deleteTransform"));
        Ipsec.removeAll();
        assertEquals(8, count("deleteTransform"));
        assertFalse(Ipsec.apply(h2, 0, true));
    }

    @Test
    public void aFailedInstallFreesWhatItTookAndSaysWhy() throws Exception {
        Ipsec.init(RuntimeEnvironment.getApplication());
        String[] why = new String[1];
        // An integrity key longer than HMAC-SHA1's 20 bytes.
        int h = Ipsec.install("fd00::2", "fd00::9", 1, 2, 3, 4, 5, 6, 7, 8, "hmac-sha-1-96", "null",
            new byte[0], new byte[21], new int[0], new int[0], why);
        assertEquals(0, h);
        assertTrue(why[0].contains("ArrayIndexOutOfBounds"));
        assertEquals(0, count("allocateSecurityParameterIndex"));
    }
}
