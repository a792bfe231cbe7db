package org.eldara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The root helper's commands against the phone's services.
@RunWith(RobolectricTestRunner.class)
public class RootHelperTest {
    @Before
    public void setUp() {
        PhoneServices.install();
    }

    private static JSONObject run(String command, Object... args) throws Throwable {
        for (Method m : RootHelper.class.getDeclaredMethods())
            if (m.getName().equals(command) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return (JSONObject) m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        throw new AssertionError(command);
    }

    @Test
    public void infoAkaAndImsComeFromThePhoneServices() throws Throwable {
        JSONObject info = run("info");
        assertEquals("001010123456789", info.getString("imsi"));
        assertEquals("+15550100123", info.getString("msisdn"));
        assertEquals("353490069873319", info.getString("imei"));
        assertEquals("3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=001011A2B0012345", info.getString("pani"));
        String rand = "00112233445566778899aabbccddeeff";
        JSONObject isim = run("aka", "isim", rand, rand);
        assertEquals(16, isim.getString("res").length());
        assertNotEquals(isim.getString("res"), run("aka", "usim", rand, rand).getString("res"));
        JSONObject ims = run("ims");
        assertEquals("rmnet_ims0", ims.getString("iface"));
        assertEquals("[\"fd00:976a:0:0:0:0:0:2\"]", ims.getJSONArray("addrs").toString());
        assertEquals("[\"fd00:976a:0:0:0:0:0:9\"]", ims.getJSONArray("pcscf").toString());
    }

    @Test
    public void carrierConfigOverridesResourcesAndMethods() throws Throwable {
        JSONObject set = run("ccSet", (Object) new String[] {"cc-set", "vonr_enabled_bool=true", "n_int=3"});
        assertEquals(2, set.getInt("overrides"));
        assertTrue(PhoneServices.overrides.getBoolean("vonr_enabled_bool"));
        assertEquals(3, PhoneServices.overrides.getInt("n_int"));
        assertEquals(0, run("ccOverride", (Object) null).getInt("overrides"));
        assertThrows(NumberFormatException.class, () -> run("ccSet", (Object) new String[] {"cc-set", "a=b"}));
        assertThrows(Exception.class, () -> run("ccSet", (Object) new String[] {"cc-set", "nokey"}));

        assertEquals(200, run("res", "integer", "config_shortAnimTime").getInt("value"));
        assertThrows(Exception.class, () -> run("res", "bool", "no_such_resource"));
        assertEquals("[\"public abstract void java.lang.Runnable.run()\"]",
            run("methods", "java.lang.Runnable").getJSONArray("methods").toString());
    }
}
