package org.eldara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The root path, run by its own surefire execution: a working su (src/test/bin) and no modem.
@RunWith(RobolectricTestRunner.class)
public class RootPathTest {
    @Test
    public void theRootPathRegistersFollowsTheNetworkAndStops() throws Exception {
        Path log = Path.of(System.getenv("ELDARA_TOOL_LOG"));
        Files.deleteIfExists(log);
        Files.createDirectories(PhoneServices.STATE);
        Files.deleteIfExists(PhoneServices.STATE.resolve("ims_iface"));
        PhoneHost host = new PhoneHost();
        ImsService.start(host.app);
        assertTrue(host.settle(true));
        assertEquals("registered", ImsService.summary());
        assertTrue(ImsService.log().contains("privilege: ROOT"));
        assertTrue(Files.readString(log).contains("ip -6 rule add to fd00:976a:0:0:0:0:0:9 lookup 1777 prio 9000"));

        Files.writeString(PhoneServices.STATE.resolve("ims_iface"), "rmnet_ims1");
        assertTrue(host.pump(() -> read(log).contains("route replace default dev rmnet_ims1"), 20));

        ImsService.stop(host.app);
        assertTrue(host.settle(false));
        assertEquals("stopped", ImsService.summary());
        assertTrue(read(log).endsWith("ip -6 route flush table 1777\nip -4 route flush table 1777\n"));
    }

    private static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (Exception e) {
            return "";
        }
    }
}
