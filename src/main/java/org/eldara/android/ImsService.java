/*
 * Runs the IMS stack inside a foreground service. Each start command ensures there is a single
 * worker thread. The worker picks a backend by privilege (ModemManager, a root helper or the
 * telephony service), gathers the device identity and the IMSI, acquires the IMS network lease and
 * writes the carrier config, then blocks in the native client, which calls back through
 * Native.Host for SIM queries, registration and call events. Status lives in static volatile
 * fields and a capped log that other classes read without holding the service. When the native
 * client returns or a step fails, the worker tears everything down in a fixed order and stops the
 * service.
 */
package org.eldara.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// Foreground service that brings up the IMS network, writes the carrier
// config and runs the native IMS client until it is stopped.
public final class ImsService extends Service implements Native.Host {
    private static final String TAG = "EldaRa";
    private static final String CHANNEL = "ims";

    interface Listener { void onStatus(); }
    static final String ACTION_STOP = "org.eldara.STOP";

    /**
     * These are static so other components can read the state without a service reference, and
     * volatile because the worker writes them while other threads read them.
     */
    private static volatile boolean registered;
    private static volatile boolean running;
    private static volatile String summary = "stopped";
    /**
     * log and listeners are guarded by the ImsService.class lock, the same lock taken by the
     * static synchronized methods.
     */
    private static final List<String> log = new ArrayList<>();
    private static final List<Listener> listeners = new ArrayList<>();

    /**
     * Set on every start command and cleared on destroy only while it still points at this
     * instance, so callStarting reaches the live service.
     */
    private static volatile ImsService instance;
    /**
     * Reset only when a new worker is created, so the body of shutdown runs at most once per
     * worker however many stop commands arrive.
     */
    private volatile boolean stopping;
    /**
     * worker and lastStart are guarded by the service's lock; lastStart is the latest command's
     * start id.
     */
    private Thread worker;
    private int lastStart;
    private ImsNetwork net;
    private SimAuth sim;
    private PowerManager.WakeLock wake;
    private RootClient root;
    private Notification current;

    static boolean registered() {
        return registered;
    }

    static boolean running() {
        return running;
    }

    static String summary() {
        return summary;
    }

    static synchronized List<String> log() {
        // Returns a copy so callers can iterate over it while the worker keeps appending.
        return new ArrayList<>(log);
    }

    // Listeners are called outside the lock.
    private static void status(String line) {
        Log.i(TAG, line);
        List<Listener> ls;
        synchronized (ImsService.class) {
            log.add(line);
            // Keeps the newest 200 lines; adding a 201st line drops the oldest one.
            while (log.size() > 200)
                log.remove(0);
            // The snapshot is taken under the lock, so a listener that calls listen from onStatus
            // cannot disturb this loop.
            ls = new ArrayList<>(listeners);
        }
        for (Listener l : ls)
            l.onStatus();
    }

    static synchronized void listen(Listener l, boolean on) {
        if (on)
            listeners.add(l);
        else
            listeners.remove(l);
    }

    static void start(Context ctx) {
        ctx.startForegroundService(new Intent(ctx, ImsService.class));
    }

    static void stop(Context ctx) {
        ctx.startService(new Intent(ctx, ImsService.class).setAction(ACTION_STOP));
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        lastStart = startId;
        // Every command, stop included, calls startForeground, as is required of a service started
        // through startForegroundService.
        foreground(notification("Starting"));
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            shutdown();
            return START_NOT_STICKY;
        }
        // There is at most one worker at a time; a start command that arrives while one is running
        // only updates lastStart.
        if (worker == null) {
            stopping = false;
            worker = new Thread(this::runIms, "eldara");
            worker.start();
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        if (instance == this)
            instance = null;
        shutdown();
        super.onDestroy();
    }

    private void shutdown() {
        // Only the first call after a worker starts does anything; later calls, including the one
        // from onDestroy, return at once.
        if (stopping)
            return;
        stopping = true;
        status("stopping");
        // While the native client runs, stopping the service is left to the worker's finally block
        // after Native.stop; when there is no worker, the service stops itself here.
        if (running)
            Native.stop();
        else if (worker == null)
            stopSelf(lastStart);
    }

    private void runIms() {
        running = true;
        summary = "starting";
        // The partial wake lock keeps the CPU running for the whole run and is released in the
        // finally block.
        wake = getSystemService(PowerManager.class)
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eldara:ims");
        wake.acquire();
        // This must come before any Ipsec call, because Ipsec builds its sets from the context
        // stored here.
        Ipsec.init(this);
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        boolean bound = false;
        try {
            Privilege priv = Privilege.get();
            status("privilege: " + priv);
            // The backend is chosen as follows. With any privilege and a usable ModemManager, that
            // manager is used. Otherwise ROOT uses the root helper, and every other case, NONE
            // included, uses the telephony service. For example, ROOT with ModemManager
            // unavailable takes the second branch.
            ModemManager mm = priv != Privilege.NONE
                ? new ModemManager(priv.shell()) : null;
            CarrierConfig.Identity id = new CarrierConfig.Identity();
            if (mm != null && mm.available()) {
                net = new ImsNetwork.ViaModemManager(this, priv, mm);
                sim = new SimAuth.ViaModemManager(mm);
                id.imei = mm.imei();
                id.pani = mm.eutranPani();
                List<String> nums = mm.ownNumbers();
                // The first own number becomes the MSISDN; an empty list leaves it null.
                id.msisdn = nums.isEmpty() ? null : nums.get(0);
            } else if (priv == Privilege.ROOT) {
                root = new RootClient(this);
                net = new ImsNetwork.ViaRoot(root, priv.shell());
                sim = new SimAuth.ViaRoot(root);
                JSONObject info = root.request("info");
                // optString with a null default leaves the field null when the helper's reply
                // lacks that key.
                id.imei = info.optString("imei", null);
                id.msisdn = info.optString("msisdn", null);
                id.pani = info.optString("pani", null);
                if (info.has("pani_error"))
                    status("no P-ANI: " + info.optString("pani_error"));
            } else {
                // Neither ModemManager nor root: use the telephony service.
                net = new ImsNetwork.Telephony(this, 20);
                sim = new SimAuth.ViaTelephony(this);
                TelephonyManager tm = getSystemService(TelephonyManager.class);
                try {
                    id.imei = tm.getImei();
                    id.msisdn = tm.getLine1Number();
                } catch (SecurityException e) {
                    status("no IMEI/number from telephony: " + e.getMessage());
                }
            }
            status("IMS network: " + net.describe() + "; SIM: " + sim.describe());
            id.imsi = sim.imsi();
            // Without an IMSI nothing further is attempted; the catch below records the message as
            // the failure summary.
            if (id.imsi == null)
                throw new Exception("no IMSI from " + sim.describe());
            summary = "bringing up the IMS network";
            status(summary);
            ImsNetwork.Lease lease = net.acquire();
            status("IMS network up: " + lease);
            if (lease.pcscf.isEmpty())
                throw new Exception("the network gave no P-CSCF");
            // bound records a successful bind so that the finally block undoes the binding only in
            // that case; a lease without a Network skips binding altogether.
            if (lease.network != null) {
                bound = cm.bindProcessToNetwork(lease.network);
                if (!bound)
                    throw new Exception("cannot bind to the IMS network");
            }
            // No P-ANI on an ipsec interface.
            if (lease.iface != null && lease.iface.startsWith("ipsec"))
                id.pani = null;
            // overrides() returns null when there is no usable overrides.json.
            CarrierConfig cfg = CarrierConfig.build(this, id, lease, overrides());
            File f = cfg.write(this);
            Calls.domain = cfg.domain();
            status("carrier: " + cfg.carrier + ", P-CSCF " + lease.pcscf.get(0)
                + ", config " + f);
            Calls.registerAccount(this, cfg.json.optString("msisdn", null), "EldaRa");

            summary = "registering";
            Native.host = this;
            // With both marker files present, the native client gets -c, the config path, -v and
            // -t.
            List<String> args = new ArrayList<>();
            args.add("-c");
            args.add(f.getPath());
            if (new File(getFilesDir(), "debug").exists())
                args.add("-v");
            if (new File(getFilesDir(), "sip_trace").exists())
                args.add("-t");
            // Blocks this worker until the native client exits; Native.host is set just before so
            // that its callbacks reach this service.
            int rc = Native.run(args.toArray(new String[0]));
            status("EldaRa exited (" + rc + ")");
        } catch (Throwable e) {
            Log.e(TAG, "IMS start failed", e);
            status("failed: " + e.getMessage());
            // The "failed" prefix makes the finally block keep this summary rather than replace it
            // with "stopped".
            summary = "failed: " + e.getMessage();
        } finally {
            Native.host = null;
            // Teardown runs on every exit from the try, in this order: native callbacks detached,
            // calling account removed, IPsec sets closed, process unbound, lease released, root
            // helper closed.
            registered = false;
            // Telecom offers no calling account whose core is gone.
            Calls.unregisterAccount(this);
            Ipsec.removeAll();
            if (bound)
                cm.bindProcessToNetwork(null);
            if (net != null) {
                try {
                    // A release failure is only logged, so the rest of the teardown still runs.
                    net.release();
                } catch (Throwable e) {
                    Log.w(TAG, "release", e);
                }
            }
            if (root != null) {
                root.close();
                root = null;
            }
            running = false;
            if (!summary.startsWith("failed"))
                summary = "stopped";
            status(summary);
            if (wake.isHeld())
                wake.release();
            // Clearing worker lets a later start command run a new worker; stopSelf(lastStart) is
            // refused once a later command has been delivered, so that command's run goes on.
            synchronized (this) {
                worker = null;
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf(lastStart);
            }
        }
    }

    // overrides.json, if present, is handed to CarrierConfig.build.
    private JSONObject overrides() {
        // A missing file quietly yields null; an unreadable file or invalid JSON is reported in
        // the status log and also yields null.
        File f = new File(getFilesDir(), "overrides.json");
        if (!f.exists())
            return null;
        try {
            return new JSONObject(
                new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            status("ignoring overrides.json: " + e.getMessage());
            return null;
        }
    }

    // Native.Host
    @Override public String[] simQuery(String query) {
        // Called by the native client during Native.run, by which time sim has been set.
        return sim.query(query);
    }

    @Override public void onRegistration(boolean up, String why) {
        registered = up;
        summary = up ? "registered" : "not registered: " + why;
        status(summary);
        // Posting with id 1, the same id that startForeground uses, replaces the ongoing
        // notification. Storing it in current lets callStarting re-promote the service with the
        // latest text.
        Notification n = notification(up ? "Registered" : "Not registered (" + why + ")");
        current = n;
        getSystemService(NotificationManager.class).notify(1, n);
    }

    @Override public void onCall(int ev, String id, String peer, String name,
                                 String text) {
        Calls.onEvent(this, ev, id, peer, name, text);
    }

    @Override public void onStarted() {
        status("EldaRa started");
    }

    @Override public void onStopped() {
        status("EldaRa stopping");
    }

    // The microphone type may be refused; callStarting() applies it again.
    private void foreground(Notification n) {
        current = n;
        try {
            startForeground(1, n,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } catch (RuntimeException e) {
            Log.w(TAG, "no microphone service type yet: " + e.getMessage());
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
    }

    static void callStarting() {
        // instance is read once into a local, so a concurrent onDestroy that clears it cannot take
        // effect between the check and the call.
        ImsService s = instance;
        if (s != null && s.current != null)
            s.foreground(s.current);
    }

    private Notification notification(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is registered on every call, so it exists before any notification is built.
        nm.createNotificationChannel(
            new NotificationChannel(CHANNEL, "IMS registration",
                                    NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(
            this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("EldaRa")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build();
    }
}
