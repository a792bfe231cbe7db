package org.eldara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Looper;
import android.telecom.Connection;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stand-in for the phone around the app, doing only what Robolectric leaves to its caller:
 * starting the service that the app asked for, the telephony IMS network appearing with its
 * interface, address and P-CSCF (or the app's own NetworkAgent's network, which
 * ConnectivityServiceAgents registers), and the SIM's IMSI and number (its AKA answers: SimCard).
 */
final class PhoneHost {
    String imsi = "001010123456789";
    String number = "+15550100123";
    String iface = "rmnet_ims0";
    String address = "fd00:976a::2";
    String pcscf = "fd00:976a::9";

    final Application app = RuntimeEnvironment.getApplication();
    private final Network network = ShadowNetwork.newInstance(100);
    private final Set<ConnectivityManager.NetworkCallback> answered = new HashSet<>();
    private ServiceController<ImsService> service;
    private int startId;

    /** Puts the SIM's identity in place; called again after a change. */
    void sim() {
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setSubscriberId(imsi);
        tm.setLine1Number(number);
        tm.setImei("353490069873319");
    }

    /** Plays the phone until done holds or the seconds have passed; returns done. */
    boolean pump(BooleanSupplier done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null)
                if (i.getComponent().getClassName().equals(ImsService.class.getName())) {
                    if (service == null)
                        service = Robolectric.buildService(ImsService.class, i).create();
                    service.withIntent(i).startCommand(0, ++startId);
                }
            // As Android does, stopSelf(id) stops the service only when id is its latest start.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()
                    && shadowOf(service.get()).getStopSelfId() == startId) {
                service.destroy();
                service = null;
            }
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            // The app's own agent's network (system path), else telephony's IMS network.
            Network agent = ConnectivityServiceAgents.registered;
            for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
                if (answered.add(cb)) {
                    cb.onAvailable(agent != null ? agent : network);
                    cb.onLinkPropertiesChanged(agent != null ? agent : network,
                        agent != null ? ConnectivityServiceAgents.linkProperties : linkProperties());
                }
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
    }

    /**
     * Plays the phone until IMS has settled: with up, registered or not (or stopped after a
     * failure); else stopped, with the service gone.
     */
    boolean settle(boolean up) throws Exception {
        return pump(() -> service == null ? !ImsService.running()
            : up && ImsService.running()
                && (ImsService.registered() || ImsService.summary().startsWith("not registered")), 30);
    }

    private LinkProperties linkProperties() throws Exception {
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(iface);
        lp.addLinkAddress(new LinkAddress(address + "/64"));
        List<InetAddress> p = new ArrayList<>();
        for (String a : pcscf.split(","))
            p.add(InetAddress.getByName(a.trim()));
        lp.setPcscfServers(p);
        return lp;
    }

    /** The text of the app's latest notification, or null. */
    String notification() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(1);
        if (n == null && service != null)
            n = shadowOf(service.get()).getLastForegroundNotification();
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A view and all below it, in layout order. */
    static List<View> views(View v) {
        List<View> l = new ArrayList<>();
        l.add(v);
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++)
                l.addAll(views(g.getChildAt(i)));
        return l;
    }

    /** The core's call id of the app's connection, as the network knows the call; else null. */
    static String callId(Connection c) throws Exception {
        if (!(c instanceof NekoConnection))
            return null;
        Field f = NekoConnection.class.getDeclaredField("id");
        f.setAccessible(true);
        return (String) f.get(c);
    }
}
