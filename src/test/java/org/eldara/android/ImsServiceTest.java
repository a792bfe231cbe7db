package org.eldara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.telecom.TelecomManager;
import android.widget.Button;
import android.widget.TextView;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

// The main screen starts and stops IMS on the telephony path, with overrides.json.
@RunWith(RobolectricTestRunner.class)
public class ImsServiceTest {
    private final PhoneHost host = new PhoneHost();
    private MainActivity screen;

    @Before
    public void setUp() {
        SimCard.isim = true;
        SimCard.answers = true;
        host.sim();
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<TextView> texts() {
        List<TextView> l = new ArrayList<>();
        for (View v : PhoneHost.views(screen.getWindow().getDecorView()))
            if (v instanceof TextView t)
                l.add(t);
        return l;
    }

    private Button button() {
        for (TextView t : texts())
            if (t instanceof Button b)
                return b;
        throw new AssertionError("no button");
    }

    private String shown() {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts())
            sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    @Test
    public void startRegistersOnTheTelephonyPathAndStopReleasesEverything() throws Exception {
        assertEquals("Start", button().getText().toString());
        File files = host.app.getFilesDir();
        Files.writeString(new File(files, "overrides.json").toPath(), "{\"transport\":\"tcp\"}");
        button().performClick();
        assertTrue(host.settle(true));

        assertEquals("registered", ImsService.summary());
        assertTrue(ImsService.log().contains("privilege: NONE"));
        assertTrue(shown(), shown().contains("registered\nStop\n"));
        assertTrue(shown().contains("carrier: Test network (MCC 001 / MNC 01)"));
        assertEquals("Registered", host.notification());
        JSONObject cfg = new JSONObject(Files.readString(new File(files, "eldara.json").toPath()));
        assertEquals("fd00:976a:0:0:0:0:0:9", cfg.getString("pcscf"));
        assertEquals("rmnet_ims0", cfg.getString("interface"));
        assertEquals("+15550100123", cfg.getString("msisdn"));
        assertEquals("tcp", cfg.getString("transport"));
        TelecomManager tm = host.app.getSystemService(TelecomManager.class);
        assertEquals(1, shadowOf(tm).getAllPhoneAccounts().size());

        button().performClick();
        assertTrue(host.settle(false));
        assertEquals("stopped", ImsService.summary());
        assertTrue(shown().contains("stopped\nStart\n"));
        assertTrue(shown().contains("EldaRa exited (0)"));
        assertEquals(0, shadowOf(tm).getAllPhoneAccounts().size());
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertFalse(ImsService.running());
    }

    @Test
    public void aSimWithoutAnAkaAnswerLeavesItNotRegistered() throws Exception {
        SimCard.answers = false;
        Files.writeString(new File(host.app.getFilesDir(), "overrides.json").toPath(), "{bad");
        ImsService.start(host.app);
        assertTrue(host.settle(true));
        assertEquals("not registered: getIccAuthentication failed", ImsService.summary());
        assertTrue(ImsService.log().stream().anyMatch(l -> l.startsWith("ignoring overrides.json")));
        assertEquals("Not registered (getIccAuthentication failed)", host.notification());
        ImsService.stop(host.app);
        assertTrue(host.settle(false));
    }

    @Test
    public void withoutAnImsiNothingIsBroughtUp() throws Exception {
        host.imsi = null;
        host.sim();
        ImsService.start(host.app);
        assertTrue(host.settle(true));
        assertEquals("failed: no IMSI from TelephonyManager.getIccAuthentication", ImsService.summary());
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    // With system privilege, ModemManager's bearer and SIM, and the app's own agent.
    @Test
    public void withSystemPrivilegeTheModemManagerPathRegistersThroughItsOwnAgent() throws Exception {
        ShadowProcess.setUid(android.os.Process.SYSTEM_UID);
        ImsService.start(host.app);
        assertTrue(host.settle(true));
        assertEquals("registered", ImsService.summary());
        assertTrue(ImsService.log().contains("privilege: SYSTEM"));
        assertTrue(ImsService.log().contains("IMS network: ModemManager bearer (SYSTEM); SIM: ModemManager (AT+CCHO/CGLA)"));
        assertNotNull(ConnectivityServiceAgents.registered);
        JSONObject cfg = new JSONObject(Files.readString(new File(host.app.getFilesDir(), "eldara.json").toPath()));
        assertEquals("353490069873319", cfg.getString("imei"));
        assertEquals("3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=001011A2B0012345", cfg.getString("p_access_network_info"));
        assertEquals("fd00:976a::9", cfg.getString("pcscf"));
        TelecomManager tm = host.app.getSystemService(TelecomManager.class);
        assertTrue(tm.getPhoneAccount(Calls.handle(host.app)).isEnabled());

        ImsService.stop(host.app);
        assertTrue(host.settle(false));
        assertNull(ConnectivityServiceAgents.registered);
        assertTrue(new Shell(false).run("mmcli", "-K", "-m", "any").out.contains("bearers.length : 0"));
    }
}
