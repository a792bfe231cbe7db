package org.eldara.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The core's SIM queries each way, the ModemManager path's included.
@RunWith(RobolectricTestRunner.class)
public class SimAuthTest {
    private static final String RAND = "00112233445566778899aabbccddeeff";
    private static final String AUTN = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
    private static final String AKA = "type=rand-autn&app=%s&rand=" + RAND + "&autn=" + AUTN;

    private final ModemManager mm = new ModemManager(new Shell(false));

    @Test
    public void telephonyAnswersTheImsiAndAkaFallingBackToTheUsim() throws Exception {
        PhoneHost host = new PhoneHost();
        host.sim();
        SimAuth sim = new SimAuth.ViaTelephony(host.app);
        assertArrayEquals(new String[] {"ok", "{\"imsi\":\"001010123456789\"}"}, sim.query("type=imsi"));
        SimCard.answers = true;
        SimCard.isim = true;
        String[] isim = sim.query(String.format(AKA, "isim"));
        assertEquals("ok", isim[0]);
        assertEquals(16, new JSONObject(isim[1]).getString("res").length());
        SimCard.isim = false;
        String[] usim = sim.query(String.format(AKA, "isim"));
        assertEquals("ok", usim[0]);
        assertNotEquals(isim[1], usim[1]);
        SimCard.answers = false;
        assertArrayEquals(new String[] {"err", "getIccAuthentication failed"}, sim.query(String.format(AKA, "usim")));
        SimCard.answers = true;
    }

    @Test
    public void badQueriesAreAnsweredWithAnError() {
        SimAuth sim = new SimAuth.ViaTelephony(RuntimeEnvironment.getApplication());
        assertArrayEquals(new String[] {"err", "unsupported query type=sms"}, sim.query("type=sms"));
        assertEquals("err", sim.query("type=rand-autn&rand=0g&autn=00")[0]);
        assertEquals("err", sim.query("type=rand-autn&autn=00")[0]);
    }

    @Test
    public void akaAnswers() throws Exception {
        JSONObject ok = new JSONObject(SimAuth.akaJson(ModemManager.hexBytes("DB02AABB0101" + "0102")));
        assertEquals("aabb", ok.getString("res"));
        assertEquals("01", ok.getString("ck"));
        assertEquals("02", ok.getString("ik"));
        JSONObject sync = new JSONObject(SimAuth.akaJson(ModemManager.hexBytes("DC03010203")));
        assertEquals("010203", sync.getString("auts"));
        assertTrue(sync.isNull("ck"));
        Exception e = assertThrows(Exception.class, () -> SimAuth.akaJson(ModemManager.hexBytes("9862")));
        assertEquals("unexpected AUTHENTICATE response 9862", e.getMessage());
        assertThrows(Exception.class, () -> SimAuth.akaJson(ModemManager.hexBytes("DB08AABB")));
        assertThrows(Exception.class, () -> SimAuth.akaJson(new byte[1]));
    }

    @Test
    public void modemManagerGivesTheIdentityAndAkaFromTheIsimAndUsim() throws Exception {
        assertTrue(mm.available());
        assertEquals("353490069873319", mm.imei());
        assertEquals("+15550100123", mm.ownNumbers().get(0));
        assertEquals("3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=001011A2B0012345", mm.eutranPani());
        assertEquals(0, mm.modemIms());
        SimAuth sim = new SimAuth.ViaModemManager(mm);
        assertEquals("{\"imsi\":\"001010123456789\"}", sim.query("type=imsi")[1]);
        String[] isim = sim.query(String.format(AKA, "isim"));
        String[] usim = sim.query(String.format(AKA, "usim"));
        assertEquals("ok", isim[0]);
        assertEquals(32, new JSONObject(usim[1]).getString("ik").length());
        assertNotEquals(new JSONObject(isim[1]).getString("res"), new JSONObject(usim[1]).getString("res"));
    }

    @Test
    public void modemManagerBringsTheImsNetworkUpAndDown() throws Exception {
        Path log = Path.of(System.getenv("ELDARA_TOOL_LOG"));
        Files.deleteIfExists(log);
        ImsNetwork net = new ImsNetwork.ViaModemManager(RuntimeEnvironment.getApplication(), Privilege.NONE, mm);
        ImsNetwork.Lease l = net.acquire();
        assertEquals(1400, l.mtu);
        assertEquals("[fd00:976a::9, fd00:976a::10]", l.pcscf.toString());
        String tools = Files.readString(log);
        assertTrue(tools, tools.contains("ndc interface setcfg " + l.iface + " up"));
        assertTrue(tools.contains("ip -6 rule add to fd00:976a::10 lookup 1777 prio 9000"));
        net.release();
        assertTrue(new Shell(false).run("mmcli", "-K", "-m", "any").out.contains("bearers.length : 0"));
        assertTrue(Files.readString(log).contains("ip -6 route flush table 1777"));
    }
}
