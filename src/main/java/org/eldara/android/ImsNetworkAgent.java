/*
 * Publishes an already established IMS interface to ConnectivityService as a restricted cellular
 * network with the IMS capability and the legacy MOBILE_IMS type. register builds link properties
 * from the lease (one address, a gateway-less default route, the MTU and the P-CSCF servers) and
 * builds the capabilities by reflection. It then registers the agent, marks it connected, files a
 * matching NetworkRequest and blocks until the platform reports this network as satisfying it. The
 * held request and the agent are both released by close, which the owner calls when the lease
 * ends.
 */
package org.eldara.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkAgent;
import android.net.NetworkAgentConfig;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkScore;
import android.net.RouteInfo;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Registers the IMS interface with ConnectivityService as a cellular IMS
// network.  The NetworkAgent API is a system API.
@SuppressWarnings("NewApi")
final class ImsNetworkAgent extends NetworkAgent {
    private static final String TAG = "EldaRa.Agent";
    /**
     * Used only as the legacy network type, paired with the legacy type name "MOBILE_IMS".
     */
    private static final int TYPE_MOBILE_IMS = 11;
    /**
     * Set in register from agent.register() before holdAndWait runs, because the request callback
     * compares each satisfying network against it.
     */
    private Network network;
    private ConnectivityManager cm;
    /**
     * cm and hold are both set in holdAndWait, so a non-null hold implies cm is set, which close
     * relies on.
     */
    private ConnectivityManager.NetworkCallback hold;

    private ImsNetworkAgent(Context ctx, NetworkCapabilities nc,
                            LinkProperties lp,
                            NetworkScore score, NetworkAgentConfig config) {
        // Agent callbacks such as onNetworkUnwanted run on the main looper; the final null
        // argument is the network provider.
        super(ctx, Looper.getMainLooper(), TAG, nc, lp, score, config, null);
    }

    static ImsNetworkAgent register(Context ctx, ImsNetwork.Lease l)
        throws Exception {
        LinkProperties lp = linkProperties(l);
        NetworkCapabilities nc = capabilities();
        NetworkAgentConfig config = new NetworkAgentConfig.Builder()
            .setLegacyType(TYPE_MOBILE_IMS)
            .setLegacyTypeName("MOBILE_IMS")
            .build();
        ImsNetworkAgent agent = new ImsNetworkAgent(
            ctx, nc, lp, new NetworkScore.Builder().build(), config);
        // register() has to come before markConnected(), and the returned Network is stored first
        // so the callback in holdAndWait can recognise it.
        agent.network = agent.register();
        agent.markConnected();
        Log.i(TAG, "registered " + agent.network + ": " + lp);
        try {
            // If filing the request throws or the wait times out, the agent is closed here so no
            // registered network outlives the failed call, and the exception is passed on.
            agent.holdAndWait(ctx, nc);
        } catch (Exception e) {
            agent.close();
            throw e;
        }
        return agent;
    }

    // Keeps a request open that our network satisfies, so that it stays up,
    // and waits until ConnectivityService has matched the request to it.
    private void holdAndWait(Context ctx, NetworkCapabilities nc)
        throws Exception {
        cm = ctx.getSystemService(ConnectivityManager.class);
        // NetworkRequest.Builder starts with default capabilities such as INTERNET and
        // NOT_RESTRICTED. Removing them, along with TRUSTED and NOT_VPN, leaves a request that
        // needs only cellular transport and IMS, which this restricted, non-internet network can
        // satisfy.
        NetworkRequest req =
            new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_IMS)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build();
        CountDownLatch up = new CountDownLatch(1);
        hold = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network satisfied) {
                    Log.i(TAG, "request satisfied by " + satisfied);
                    // Another cellular IMS network may satisfy the request; only this agent's own
                    // Network releases the latch.
                    if (satisfied.equals(network))
                        up.countDown();
                }
            };
        cm.requestNetwork(req, hold);
        // Blocks the calling thread for up to 15 seconds; on timeout the exception makes register
        // close the agent.
        if (!up.await(15, TimeUnit.SECONDS))
            throw new Exception("ConnectivityService did not bring up " + network);
    }

    Network network() {
        return network;
    }

    void close() {
        // hold is cleared, so a second close skips the callback step; the agent's own unregister
        // still runs every time, and a failure there is only logged.
        if (hold != null) {
            try {
                cm.unregisterNetworkCallback(hold);
            } catch (RuntimeException ignore) { }
            hold = null;
        }
        try {
            unregister();
        } catch (RuntimeException e) {
            Log.w(TAG, "unregister", e);
        }
    }

    // Only logged; the held request keeps the network.
    @Override public void onNetworkUnwanted() {
        Log.i(TAG, "network unwanted");
    }

    // NetworkCapabilities.Builder is reached through reflection.
    private static NetworkCapabilities capabilities() throws Exception {
        Class<?> builderClass =
            Class.forName("android.net.NetworkCapabilities$Builder");
        Object builder = builderClass.getConstructor().newInstance();
        Method addT = builderClass.getMethod("addTransportType", int.class);
        Method addC = builderClass.getMethod("addCapability", int.class);
        Method rmC = builderClass.getMethod("removeCapability", int.class);
        addT.invoke(builder, NetworkCapabilities.TRANSPORT_CELLULAR);
        // Each capability is added through the reflected method. NOT_RESTRICTED and INTERNET are
        // removed afterwards, whatever the builder started with, so the result is a restricted
        // cellular network that claims no internet access.
        int[] caps = {
            NetworkCapabilities.NET_CAPABILITY_IMS,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
            NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
        };
        for (int c : caps)
            addC.invoke(builder, c);
        rmC.invoke(builder, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        rmC.invoke(builder, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return (NetworkCapabilities) builderClass.getMethod("build").invoke(builder);
    }

    @SuppressWarnings("NewApi")
    private static LinkProperties linkProperties(ImsNetwork.Lease lease)
        throws Exception {
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(lease.iface);
        int prefix = lease.local instanceof Inet6Address ? 64 : 32;
        // The LinkAddress, IpPrefix and RouteInfo constructors used here are
        // hidden, hence reflection.
        Constructor<LinkAddress> lac =
            LinkAddress.class.getConstructor(InetAddress.class, int.class);
        List<LinkAddress> addrs = new ArrayList<>();
        addrs.add(lac.newInstance(lease.local, prefix));
        lp.setLinkAddresses(addrs);
        // Default route through the interface, without a gateway.
        String any = lease.local instanceof Inet6Address ? "::" : "0.0.0.0";
        lp.addRoute(
            RouteInfo.class.getConstructor(IpPrefix.class, InetAddress.class, String.class, int.class)
            .newInstance(
                IpPrefix.class.getConstructor(InetAddress.class, int.class).newInstance(
                    InetAddress.getByName(any), 0),
                null, lease.iface, RouteInfo.RTN_UNICAST));
        // An MTU of zero or less leaves the LinkProperties default in place.
        if (lease.mtu > 0)
            lp.setMtu(lease.mtu);
        // setPcscfServers is hidden and may be missing.
        try {
            List<InetAddress> pcscf = new ArrayList<>();
            // A failure while resolving any one address drops the whole P-CSCF list, as a missing
            // method does, but the other properties are still returned. An empty lease list sets
            // an empty collection.
            for (String p : lease.pcscf)
                pcscf.add(InetAddress.getByName(p));
            LinkProperties.class.getMethod("setPcscfServers", Collection.class)
                .invoke(lp, pcscf);
        } catch (Exception e) {
            Log.d(TAG, "no setPcscfServers", e);
        }
        return lp;
    }
}
