/*
 * Obtains a lease on the IMS data network in one of three ways: from a root helper, as a
 * ModemManager bearer, or by asking Android connectivity for an IMS network. Each acquire() fills
 * a Lease with interface, local address, P-CSCF list and MTU, and release() undoes what that
 * acquire set up. When no system network agent carries the traffic, route() runs a shell script
 * that points a private routing table at the interface and adds policy rules, so packets from the
 * lease's addresses and to its P-CSCFs use that table; unroute() removes them. ViaRoot also polls
 * in a daemon thread and re-routes when the interface name changes, sharing a lock with release().
 */
package org.eldara.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get hold of the IMS network: its interface, local address and P-CSCF servers, pinned by policy routing rules where needed.
 */
abstract class ImsNetwork {
    /**
     * Rules are deleted by priority alone, so any rule at PRIO is treated as one of these,
     * whatever table it points to.
     */
    static final int TABLE = 1777;
    static final int PRIO = 9000;
    private static final String TAG = "EldaRa.Net";

    static void route(Shell sh, Lease l) throws Exception {
        // The family follows the local address; P-CSCFs of the other family get no rule.
        String fam = l.local instanceof Inet6Address ? "-6" : "-4";
        StringBuilder sc = new StringBuilder();
        // "|| exit 1" stops the script when the default route can't be set, so no rules are added
        // that would point into an empty table, and the failed result becomes an exception below.
        sc.append("ip ").append(fam).append(" route replace default dev ").append(l.iface).append(" table ").append(TABLE).append(" || exit 1\n");
        // Old rules are drained before new ones are added, so repeated calls from the watcher
        // don't stack duplicates.
        sc.append(unrouteScript());
        // Adds a rule for every global address on the interface plus the lease's local address;
        // errors from duplicate adds are discarded.
        sc.append("for a in $(ip ").append(fam).append(" -o addr show dev ").append(l.iface).append(" scope global | awk '{print $4}' | cut -d/ -f1) ")
                .append(l.local.getHostAddress()).append("; do ip ").append(fam).append(" rule add from $a lookup ").append(TABLE)
                .append(" prio ").append(PRIO).append(" 2>/dev/null; done\n");
        for (String p : l.pcscf)
            if (p.contains(":") == fam.equals("-6"))
                sc.append("ip ").append(fam).append(" rule add to ").append(p).append(" lookup ").append(TABLE).append(" prio ").append(PRIO).append("\n");
        Shell.Result r = sh.run("sh", "-c", sc.toString());
        if (!r.ok())
            throw new Exception("routing onto " + l.iface + ": " + r);
    }

    /**
     * Idempotent: an earlier crash can leave several stacked rules, so drain first.
     */
    private static String unrouteScript() {
        // For each family, rules at PRIO are deleted until a delete fails, stopping after at most
        // 64.
        return "for f in -6 -4; do i=0; while [ $i -lt 64 ] && ip $f rule del prio " + PRIO + " 2>/dev/null; do i=$((i+1)); done; done\n";
    }

    /**
     * Undoes route(): its rules, then the routes in the table, in both families.
     */
    static void unroute(Shell sh) {
        // The results of all three commands are ignored, so unroute() runs to the end even when
        // nothing is installed.
        sh.run("sh", "-c", unrouteScript());
        sh.run("ip", "-6", "route", "flush", "table", String.valueOf(TABLE));
        sh.run("ip", "-4", "route", "flush", "table", String.valueOf(TABLE));
    }

    /**
     * A global address on an interface, IPv6 preferred.
     */
    static InetAddress globalAddress(String iface) {
        // Any failure, including a missing interface, yields null, which callers treat as "no
        // address yet".
        try {
            NetworkInterface ni = NetworkInterface.getByName(iface);
            if (ni == null)
                return null;
            InetAddress best = null;
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a.isLinkLocalAddress() || a.isLoopbackAddress())
                    continue;
                // prefer v6
                if (best == null || (a instanceof Inet6Address && !(best instanceof Inet6Address)))
                    best = a;
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same preference as globalAddress but over LinkProperties addresses, and only link-local ones
     * are skipped.
     */
    static InetAddress pickAddress(List<LinkAddress> la) {
        InetAddress best = null;
        for (LinkAddress l : la) {
            InetAddress a = l.getAddress();
            if (a.isLinkLocalAddress())
                continue;
            if (best == null || (a instanceof Inet6Address && !(best instanceof Inet6Address)))
                best = a;
        }
        return best;
    }

    /**
     * LinkProperties#getPcscfServers, looked up by reflection; empty when it can't be called.
     */
    static List<InetAddress> pcscfServers(LinkProperties lp) {
        try {
            Method m = LinkProperties.class.getMethod("getPcscfServers");
            // The unchecked cast relies on the method returning a list of InetAddress.
            return (List<InetAddress>)m.invoke(lp);
        } catch (Exception e) {
            return new ArrayList<InetAddress>();
        }
    }

    abstract Lease acquire() throws Exception;

    abstract void release();

    abstract String describe();

    static final class Lease {
        Network network;
        /**
         * Interface name; may change while the lease is held.
         */
        String iface;
        /**
         * P-CSCF addresses are kept as strings; CarrierConfig hands only the first one to the
         * core.
         */
        final List<String> pcscf = new ArrayList<>();
        InetAddress local;
        /**
         * Zero means the MTU is unknown; ViaModemManager only applies values above zero.
         */
        int mtu;

        @Override
        public String toString() {
            return iface + " " + (local == null ? "?" : local.getHostAddress()) + (network != null ? " (" + network + ")" : "") + ", P-CSCF " + pcscf;
        }
    }

    /**
     * The IMS PDN as reported by the root helper's "ims" request, routed by policy rules.
     */
    static final class ViaRoot extends ImsNetwork {
        private final RootClient root;
        private final Shell sh;
        /**
         * Volatile because the watcher thread reads it without holding the lock.
         */
        private volatile Lease lease;
        private Thread watcher;

        ViaRoot(RootClient root, Shell sh) {
            this.root = root;
            this.sh = sh;
        }

        @Override
        Lease acquire() throws Exception {
            // The hold is sent before polling; release() sends the matching unhold.
            root.request("hold");
            JSONObject r = null;
            Exception last = null;
            // Up to 30 tries with a one-second pause after each failure; if none succeeds, the
            // last failure is rethrown.
            for (int i = 0; i < 30 && r == null; i++) {
                try {
                    r = root.request("ims");
                } catch (Exception e) {
                    last = e;
                    Thread.sleep(1000);
                }
            }
            if (r == null)
                throw last;
            Lease l = new Lease();
            l.iface = r.getString("iface");
            l.mtu = r.optInt("mtu");
            List<InetAddress> addrs = new ArrayList<>();
            JSONArray a = r.getJSONArray("addrs");
            for (int i = 0; i < a.length(); i++)
                addrs.add(InetAddress.getByName(a.getString(i)));
            // The first non-link-local IPv6 address is preferred; otherwise the first listed
            // address is taken, whatever its kind.
            for (InetAddress x : addrs)
                if (x instanceof Inet6Address && !x.isLinkLocalAddress()) {
                    l.local = x;
                    break;
                }
            if (l.local == null && !addrs.isEmpty())
                l.local = addrs.get(0);
            if (l.local == null)
                throw new Exception(l.iface + " has no address");
            JSONArray p = r.getJSONArray("pcscf");
            for (int i = 0; i < p.length(); i++)
                l.pcscf.add(p.getString(i));
            // The lease is published and the watcher started only after routing succeeds.
            route(sh, l);
            lease = l;
            watcher = new Thread(this::watch, "eldara-ims-watch");
            watcher.setDaemon(true);
            watcher.start();
            return l;
        }

        // follow the IMS network to a new interface and re-route it there
        private void watch() {
            // Polls every three seconds, and stops on interrupt or once the lease is cleared.
            while (true) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
                Lease l = lease;
                if (l == null)
                    return;
                try {
                    JSONObject r = root.request("ims");
                    String iface = r.getString("iface");
                    if (!iface.equals(l.iface)) {
                        Log.i(TAG, "IMS network moved: " + l.iface + " -> " + iface);
                        // iface is changed on the shared lease, so holders see the new name; local
                        // and pcscf are kept as they were. Under release()'s lock, and only while the
                        // lease is still held, so no rules outlive it.
                        synchronized (this) {
                            // Stops if release() ran or another lease was published since this one
                            // was read.
                            if (lease != l)
                                return;
                            l.iface = iface;
                            route(sh, l);
                        }
                    }
                } catch (Exception e) {
                    // Failures are logged at debug level and the next poll retries.
                    Log.d(TAG, "IMS network check: " + e.getMessage());
                }
            }
        }

        @Override
        synchronized void release() {
            // unhold is sent even when no lease was published, and its errors are ignored. Rules
            // and tables are torn down only for a published lease. The lock keeps the watcher from
            // re-routing in between.
            if (watcher != null) {
                // The interrupt ends a sleeping watcher; one already inside a check blocks on this
                // lock and then exits on the lease test.
                watcher.interrupt();
                watcher = null;
            }
            try {
                root.request("unhold");
            } catch (Exception e) {
            }
            if (lease == null)
                return;
            unroute(sh);
            lease = null;
        }

        @Override
        String describe() {
            return "the phone's IMS PDN, routed as root";
        }
    }

    /**
     * The IMS PDN brought up as a ModemManager bearer on the "ims" APN.
     */
    static final class ViaModemManager extends ImsNetwork {
        static final String APN = "ims";
        private final Context ctx;
        private final Privilege priv;
        private final ModemManager mm;
        private Lease lease;
        private ImsNetworkAgent agent;

        ViaModemManager(Context ctx, Privilege priv, ModemManager mm) {
            this.ctx = ctx;
            this.priv = priv;
            this.mm = mm;
        }

        @Override
        Lease acquire() throws Exception {
            // Only a warning: acquisition continues even when the modem's own IMS stack is on.
            if (mm.modemIms() == 1)
                Log.w(TAG, "the modem's own IMS stack is on (AT+QCFG=\"ims\"): it may hold the IMS PDN and register this SIM itself");
            ModemManager.Pdn pdn = mm.pdnUp(APN);
            Shell sh = priv.shell();
            // wipe any stale address from a previous session so the core can't pick it up
            sh.run("ndc", "interface", "clearaddrs", pdn.iface);
            sh.run("ndc", "interface", "ipv6", pdn.iface, "disable");
            sh.run("ndc", "interface", "ipv6", pdn.iface, "enable");
            sh.run("ndc", "interface", "setcfg", pdn.iface, "up");
            Lease l = new Lease();
            l.iface = pdn.iface;
            l.pcscf.addAll(pdn.pcscf);
            // address configuration takes a moment
            for (int i = 0; i < 40 && l.local == null; i++) {
                l.local = globalAddress(pdn.iface);
                if (l.local == null)
                    Thread.sleep(250);
            }
            if (l.local == null)
                throw new Exception(pdn.iface + " got no address from the network");
            NetworkInterface ni = NetworkInterface.getByName(pdn.iface);
            // Takes the bearer's MTU, else the interface's current one, else zero.
            l.mtu = pdn.mtu > 0 ? pdn.mtu : (ni != null ? ni.getMTU() : 0);
            if (priv != Privilege.SYSTEM && l.mtu > 0)
                sh.run("ip", "link", "set", pdn.iface, "mtu", String.valueOf(l.mtu));
            // With system privilege a network agent exposes the interface as an Android Network;
            // otherwise the policy table carries the traffic.
            if (priv == Privilege.SYSTEM) {
                agent = ImsNetworkAgent.register(ctx, l);
                l.network = agent.network();
            } else
                // Without our own agent, reach the P-CSCF via a policy table pinned to the interface.
                route(sh, l);
            lease = l;
            Log.i(TAG, "IMS network: " + l);
            return l;
        }

        @Override
        void release() {
            // Teardown order: agent, policy rules when not system, bearer, then stale addresses if
            // a lease was published.
            if (agent != null) {
                agent.close();
                agent = null;
            }
            Shell sh = priv.shell();
            if (priv != Privilege.SYSTEM) {
                unroute(sh);
            }
            mm.pdnDown(APN);
            if (lease != null)
                sh.run("ndc", "interface", "clearaddrs", lease.iface);
            lease = null;
        }

        @Override
        String describe() {
            return "ModemManager bearer (" + priv + ")";
        }
    }

    /**
     * The IMS network requested from Android telephony.
     */
    static final class Telephony extends ImsNetwork {
        private final ConnectivityManager cm;
        private final int timeoutSec;
        private ConnectivityManager.NetworkCallback cb;

        Telephony(Context ctx, int timeoutSec) {
            cm = ctx.getSystemService(ConnectivityManager.class);
            this.timeoutSec = timeoutSec;
        }

        @Override
        Lease acquire() throws Exception {
            // Removing NOT_RESTRICTED lets the request match the IMS network, which is restricted.
            NetworkRequest req = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_IMS)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).build();
            Lease l = new Lease();
            CountDownLatch up = new CountDownLatch(1);
            // The callback stays registered after acquire returns, so later link changes keep
            // overwriting the same lease; the latch opens once a non-link-local address is known.
            cb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLinkPropertiesChanged(Network n, LinkProperties lp) {
                    synchronized (l) {
                        l.network = n;
                        l.iface = lp.getInterfaceName();
                        l.mtu = lp.getMtu();
                        l.local = pickAddress(lp.getLinkAddresses());
                        l.pcscf.clear();
                        for (InetAddress a : pcscfServers(lp))
                            l.pcscf.add(a.getHostAddress());
                    }
                    if (l.local != null)
                        up.countDown();
                }
            };
            // Callbacks come on the main looper, so calling acquire() on the main thread would
            // block their delivery and run into the timeout.
            cm.requestNetwork(req, cb, new Handler(Looper.getMainLooper()));
            // On timeout the request is withdrawn before the exception is thrown.
            if (!up.await(timeoutSec, TimeUnit.SECONDS)) {
                release();
                throw new Exception("no IMS network from telephony in " + timeoutSec + " s");
            }
            // Taking the lock waits for any callback still writing and makes the fields it wrote
            // visible to this thread.
            synchronized (l) {
            }
            return l;
        }

        @Override
        void release() {
            if (cb != null) {
                // Exceptions from unregistering are ignored so that release() can be called more
                // than once.
                try {
                    cm.unregisterNetworkCallback(cb);
                } catch (RuntimeException e) {
                }
                cb = null;
            }
        }

        @Override
        String describe() {
            return "Android telephony (NET_CAPABILITY_IMS)";
        }
    }
}
