package org.eldara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The core's configuration.
@RunWith(RobolectricTestRunner.class)
public class CarrierConfigTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static CarrierConfig.Identity id(String imsi, String msisdn) {
        CarrierConfig.Identity id = new CarrierConfig.Identity();
        id.imsi = imsi;
        id.msisdn = msisdn;
        return id;
    }

    private static ImsNetwork.Lease lease(String iface, String... pcscf) {
        ImsNetwork.Lease l = new ImsNetwork.Lease();
        l.iface = iface;
        l.pcscf.addAll(Arrays.asList(pcscf));
        return l;
    }

    @Test
    public void aCarrierBundleGivesTheDomainAndItsKeys() throws Exception {
        CarrierConfig.Identity id = id("001010123456789", "+15550100123");
        id.pani = "3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=001011A2B0012345";
        id.imei = "35349006987331";
        CarrierConfig c = CarrierConfig.build(ctx, id, lease("rmnet1", "fd00::9", "fd00::10"), null);
        JSONObject j = c.json;
        assertEquals("Test network (MCC 001 / MNC 01)", c.carrier);
        assertEquals("ims.mnc001.mcc001.3gppnetwork.org", c.domain());
        assertEquals("001010123456789@ims.mnc001.mcc001.3gppnetwork.org", j.getString("impi"));
        assertEquals("isim", j.getString("aka_app"));
        assertEquals(id.pani, j.getString("p_access_network_info"));
        assertFalse("a 14-digit IMEI is left out", j.has("imei"));
        assertEquals("fd00::9", j.getString("pcscf"));
        assertEquals("rmnet1", j.getString("interface"));
        assertEquals(5060, j.getInt("sip_port"));
    }

    @Test
    public void withoutABundleThe3gppDomainIsUsedAndOverridesWin() throws Exception {
        CarrierConfig c = CarrierConfig.build(ctx, id("310260123456789", "(212) 555-0100"),
            lease(null, "10.0.0.9"), new JSONObject("{\"pcscf\":\"10.1.1.1\",\"domain\":\"x.org\"}"));
        assertEquals("MCC 310 / MNC 260 (3GPP)", c.carrier);
        assertEquals("x.org", c.domain());
        assertEquals("310260123456789@ims.mnc260.mcc310.3gppnetwork.org", c.json.getString("impi"));
        assertEquals("+12125550100", c.json.getString("msisdn"));
        assertEquals("10.1.1.1", c.json.getString("pcscf"));
        assertFalse(c.json.has("interface"));

        CarrierConfig eu = CarrierConfig.build(ctx, id("262011234567890", "0151 2345678"), lease("x", "p"), null);
        assertEquals("ims.mnc001.mcc262.3gppnetwork.org", eu.domain());
        assertFalse("national numbers outside NANP are dropped", eu.json.has("msisdn"));
        assertThrows(Exception.class, () -> CarrierConfig.build(ctx, id("00101", null), lease("x", "p"), null));
    }

    @Test
    public void numbersToE164() {
        assertEquals("+442079460000", CarrierConfig.e164("+44 20 7946 0000", "234"));
        assertEquals("+12125550100", CarrierConfig.e164("1 212 555 0100", "310"));
        assertNull(CarrierConfig.e164("+12345", "310"));
        assertNull(CarrierConfig.e164("212555010", "310"));
        assertNull(CarrierConfig.e164(null, "310"));
        assertEquals("+12125550100", CarrierConfig.firstNumber(Arrays.asList("555", "2125550100"), "311"));
    }
}
