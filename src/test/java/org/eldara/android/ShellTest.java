package org.eldara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

// Shell, Privilege and the policy routing that the root and ModemManager paths rest on.
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void runsCommandsWithTheirExitOutputAndTimeout() {
        Shell.Result r = new Shell(false).run("sh", "-c", "echo out; echo err >&2; exit 3");
        assertEquals(3, r.exit);
        assertEquals("out\n", r.out);
        assertEquals("exit 3: err", r.toString());
        Shell.Result slow = new Shell(false).run(1, "sh", "-c", "echo early; sleep 5");
        assertEquals(-1, slow.exit);
        assertEquals("timed out", slow.err);
        assertFalse(new Shell(false).run("no-such-command-here").ok());
        assertEquals("'a b' 'it'\\''s'", Shell.join("a b", "it's"));
    }

    @Test
    public void privilegeFollowsTheUidAndSu() {
        // The stand-in phone's su refuses.
        assertFalse(new Shell(true).run("true").ok());
        assertEquals(Privilege.NONE, Privilege.get());
        assertFalse(Privilege.NONE.shell().isRoot());
        assertTrue(Privilege.ROOT.shell().isRoot());
        ShadowProcess.setUid(android.os.Process.SYSTEM_UID);
        assertEquals(Privilege.SYSTEM, Privilege.get());
    }

    @Test
    public void routingPinsTheLeaseFamilyOnly() throws Exception {
        Path log = Path.of(System.getenv("ELDARA_TOOL_LOG"));
        Files.deleteIfExists(log);
        ImsNetwork.Lease l = new ImsNetwork.Lease();
        l.iface = "rmnet2";
        l.local = InetAddress.getByName("10.20.30.40");
        l.pcscf.add("fd00::9");
        l.pcscf.add("10.0.0.9");
        ImsNetwork.route(new Shell(false), l);
        String tools = Files.readString(log);
        assertTrue(tools, tools.startsWith("ip -4 route replace default dev rmnet2 table 1777\n"));
        assertTrue(tools.contains("ip -4 rule add from 10.20.30.40 lookup 1777 prio 9000"));
        assertTrue(tools.contains("ip -4 rule add to 10.0.0.9 lookup 1777 prio 9000"));
        assertFalse(tools.contains("fd00::9"));
        // The drain stops at the first failed delete in each family.
        assertEquals(2, tools.split("rule del prio 9000", -1).length - 1);
    }
}
