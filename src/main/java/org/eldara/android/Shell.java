package org.eldara.android;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs commands either directly or through su, so the root mode and the
 * rootless mode share one code path. When the GloDroid D-Bus system socket is
 * present, commands get its address set.
 */
final class Shell {

    /** The D-Bus system bus socket on GloDroid. */
    private static final String GLODROID_DBUS = "/mnt/var/run/dbus/system_bus_socket";

    private static final String TAG = "EldaRa.Shell";

    private final boolean root;

    Shell(boolean root) {
        this.root = root;
    }

    boolean isRoot() {
        return root;
    }

    /**
     * 30-second default timeout.
     */
    Result run(String... argv) {
        return run(30, argv);
    }

    Result run(int timeoutSec, String... argv) {
        List<String> cmd = new ArrayList<>();
        if (root) {
            cmd.add("su");
            cmd.add("-c");
            // Under su the bus address has to be passed on the command line.
            cmd.add(envPrefix() + join(argv));
        } else {
            cmd.addAll(Arrays.asList(argv));
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // An address already in the environment is kept.
        if (!root && new File(GLODROID_DBUS).exists()) {
            Map<String, String> env = pb.environment();
            if (!env.containsKey("DBUS_SYSTEM_BUS_ADDRESS")) {
                env.put("DBUS_SYSTEM_BUS_ADDRESS", "unix:path=" + GLODROID_DBUS);
            }
        }
        try {
            Process p = pb.start();
            // Closing stdin gives commands that read input EOF instead of leaving them waiting.
            p.getOutputStream().close();
            // Drain both pipes concurrently so a chatty process can't block us.
            Drain out = new Drain(p.getInputStream());
            Drain err = new Drain(p.getErrorStream());
            out.start();
            err.start();
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                Log.w(TAG, "timed out: " + join(argv));
                // A timeout returns exit -1 with whatever stdout was read so far and "timed out"
                // as stderr.
                return new Result(-1, out.text(), "timed out");
            }
            // The waits are bounded at one second, so output still buffered in an open pipe may be
            // missing.
            out.join(1000);
            err.join(1000);
            return new Result(p.exitValue(), out.text(), err.text());
        } catch (IOException | InterruptedException e) {
            // Start or wait failures also report -1, so ok() is false.
            return new Result(-1, "", e.toString());
        }
    }

    private static String envPrefix() {
        return new File(GLODROID_DBUS).exists()
                ? "DBUS_SYSTEM_BUS_ADDRESS=unix:path=" + GLODROID_DBUS + " " : "";
    }

    static String join(String... argv) {
        StringBuilder sb = new StringBuilder();
        for (String a : argv) {
            if (sb.length() > 0) sb.append(' ');
            // Single-quote each argument for the shell.
            sb.append('\'').append(a.replace("'", "'\\''")).append('\'');
        }
        return sb.toString();
    }

    static final class Result {
        final int exit;
        final String out;
        final String err;

        Result(int exit, String out, String err) {
            this.exit = exit;
            this.out = out;
            this.err = err;
        }

        boolean ok() {
            return exit == 0;
        }

        @Override
        public String toString() {
            return "exit " + exit + (err.isEmpty() ? "" : ": " + err.trim());
        }
    }

    private static final class Drain extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Drain(InputStream in) {
            this.in = in;
        }

        @Override
        public void run() {
            byte[] b = new byte[4096];
            try {
                int n;
                // read returns -1 at EOF; it returns 0 only for an empty buffer, which never
                // happens here.
                while ((n = in.read(b)) > 0) {
                    // text() may run on another thread while this one is still writing.
                    synchronized (buf) {
                        buf.write(b, 0, n);
                    }
                }
            } catch (IOException ignored) {
            }
        }

        String text() {
            synchronized (buf) {
                return buf.toString();
            }
        }
    }
}
