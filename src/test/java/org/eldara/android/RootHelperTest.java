package org.eldara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.IConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PersistableBundle;
import android.util.Base64;

import com.android.internal.telephony.ICarrierConfigLoader;
import com.android.internal.telephony.IPhoneSubInfo;
import com.android.internal.telephony.ISub;
import com.android.internal.telephony.ITelephony;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowNetwork;

// Job 15: the root helper's commands against the phone's services.
@RunWith(RobolectricTestRunner.class)
public class RootHelperTest {
    private PersistableBundle overridden;

    private static Object run(String command, Object... args) throws Throwable {
        for (Method m : RootHelper.class.getDeclaredMethods())
            if (m.getName().equals(command) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        throw new AssertionError(command);
    }

    private void phone() {
        new FakeService("isub", ISub.class, Map.<String, Function<Object[], Object>>of(
            "getDefaultVoiceSubId", a -> 1, "getSlotIndex", a -> 0));
        new FakeService("iphonesubinfo", IPhoneSubInfo.class, Map.<String, Function<Object[], Object>>of(
            "getSubscriberIdForSubscriber", a -> "001010123456789",
            "getLine1NumberForSubscriber", a -> "+15550100123",
            // DB 01 <RES> 01 <CK> 01 <IK>, from the challenge's first RAND byte.
            "getIccSimChallengeResponse", a -> Base64.encodeToString(new byte[] {(byte) 0xDB, 1,
                Base64.decode((String) a[3], 0)[1], 1, (byte) (int) a[1], 1, 7}, Base64.NO_WRAP)));
        new FakeService("phone", ITelephony.class, Map.<String, Function<Object[], Object>>of(
            "getImeiForSlot", a -> "353490069873319",
            "getAllCellInfo", a -> List.of(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("001").setMnc("01")
                    .setTac(0x1A2B).setCi(0x12345).build()).build())));
        new FakeService("carrier_config", ICarrierConfigLoader.class, Map.<String, Function<Object[], Object>>of(
            "overrideConfig", a -> {
                overridden = (PersistableBundle) a[1];
                return null;
            }));
    }

    @Test
    public void infoAndAkaComeFromThePhoneServices() throws Throwable {
        phone();
        JSONObject info = (JSONObject) run("info");
        assertEquals("001010123456789", info.getString("imsi"));
        assertEquals("+15550100123", info.getString("msisdn"));
        assertEquals("353490069873319", info.getString("imei"));
        assertEquals("3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=001011A2B0012345", info.getString("pani"));
        JSONObject isim = (JSONObject) run("aka", "isim", "aa" + "00".repeat(15), "bb".repeat(16));
        assertEquals("{\"res\":\"aa\",\"ck\":\"05\",\"ik\":\"07\"}", isim.toString());
        assertEquals("02", ((JSONObject) run("aka", "usim", "aa", "bb")).getString("ck"));
    }

    @Test
    public void imsReportsTheCellularImsNetwork() throws Throwable {
        Network internet = ShadowNetwork.newInstance(1), ims = ShadowNetwork.newInstance(2);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("rmnet1");
        lp.addLinkAddress(new LinkAddress("fd00::2/64"));
        lp.setPcscfServers(List.of(InetAddress.getByName("fd00::9")));
        new FakeService("connectivity", IConnectivityManager.class, Map.<String, Function<Object[], Object>>of(
            "getAllNetworks", a -> new Network[] {internet, ims},
            "getNetworkCapabilities", a -> new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(a[0] == ims ? NetworkCapabilities.NET_CAPABILITY_IMS : NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            "getLinkProperties", a -> a[0] == ims ? lp : null));
        JSONObject r = (JSONObject) run("ims");
        assertEquals("rmnet1", r.getString("iface"));
        assertEquals("[\"fd00:0:0:0:0:0:0:2\"]", r.getJSONArray("addrs").toString());
        assertEquals("[\"fd00:0:0:0:0:0:0:9\"]", r.getJSONArray("pcscf").toString());
    }

    @Test
    public void carrierConfigOverridesResourcesAndMethods() throws Throwable {
        phone();
        JSONObject set = (JSONObject) run("ccSet", (Object) new String[] {"cc-set", "vonr_enabled_bool=true", "n_int=3"});
        assertEquals(2, set.getInt("overrides"));
        assertTrue(overridden.getBoolean("vonr_enabled_bool"));
        assertEquals(3, overridden.getInt("n_int"));
        assertEquals(0, ((JSONObject) run("ccOverride", (Object) null)).getInt("overrides"));
        assertThrows(NumberFormatException.class, () -> run("ccSet", (Object) new String[] {"cc-set", "a=b"}));
        assertThrows(Exception.class, () -> run("ccSet", (Object) new String[] {"cc-set", "nokey"}));

        assertEquals(200, ((JSONObject) run("res", "integer", "config_shortAnimTime")).getInt("value"));
        assertThrows(Exception.class, () -> run("res", "bool", "no_such_resource"));
        assertEquals("[\"public abstract void java.lang.Runnable.run()\"]",
            ((JSONObject) run("methods", "java.lang.Runnable")).getJSONArray("methods").toString());
    }
}
