package org.eldara.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app side of the root helper: a child process spawned through su that
 * runs {@link RootHelper}, spoken to as line-delimited JSON over its stdio.
 */
final class RootClient implements AutoCloseable {

    private static final String TAG = "EldaRa.Root";

    private final Process proc;
    private final BufferedReader in;
    private final Writer out;

    RootClient(Context ctx) throws Exception {
        String apk = ctx.getApplicationInfo().sourceDir;
        // The APK path is single-quoted so the shell does not split it, and exec replaces the su
        // shell with app_process instead of leaving it as a child.
        String cmd = "CLASSPATH='" + apk + "' exec app_process /system/bin "
                + "--nice-name=eldara-root " + RootHelper.class.getName();
        proc = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(false).start();
        in = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(proc.getOutputStream(), StandardCharsets.UTF_8);
        // Forward the helper's stderr to the log.
        Thread err = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    proc.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) Log.d(TAG, "helper: " + line);
            } catch (IOException ignored) {}
        }, "eldara-root-err");
        // Daemon, so this reader never keeps the app's process alive on its own.
        err.setDaemon(true);
        err.start();
        // The helper's first line is {"ok":true,"ready":true}; null means su exited before the
        // helper started.
        JSONObject hello = read();
        if (hello == null || !hello.optBoolean("ready"))
            throw new Exception("the root helper did not start (su denied?)");
        Log.i(TAG, "root helper up");
    }

    private JSONObject read() throws Exception {
        String line = in.readLine();
        return line == null ? null : new JSONObject(line);
    }

    /**
     * Replies carry no id, so a request is written and its reply read under one lock; two
     * unsynchronized callers could read each other's reply.
     */
    synchronized JSONObject request(String cmd) throws Exception {
        out.write(cmd);
        out.write('\n');
        out.flush();
        JSONObject r = read();
        if (r == null) throw new Exception("the root helper exited");
        // Helper failures come back as ok:false with the error text.
        if (!r.optBoolean("ok")) throw new Exception(r.optString("error", "failed"));
        return r;
    }

    @Override public void close() {
        try {
            // Taken under the same lock so "quit" cannot interleave with a request in flight;
            // destroy() follows anyway in case the helper never reads it.
            synchronized (this) { out.write("quit\n"); out.flush(); }
        } catch (IOException ignored) {}
        proc.destroy();
    }
}
