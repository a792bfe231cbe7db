package org.eldara.android;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkAgent;
import android.net.NetworkAgentConfig;
import android.net.NetworkCapabilities;
import android.net.NetworkScore;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in for ConnectivityService's side of a NetworkAgent (a Robolectric shadow, named in
 * robolectric.properties): registering gives the agent a network, which PhoneHost then offers to
 * the requests it satisfies. Robolectric itself can't build a NetworkAgent.
 */
@Implements(NetworkAgent.class)
public class ConnectivityServiceAgents {
    /** The network of the agent registered last, while it is registered; else null. */
    static volatile Network registered;
    static volatile LinkProperties linkProperties;
    private static int nextId = 500;
    private Network network;

    // The public constructors hand on to this one, with a legacy NetworkInfo that Robolectric
    // can't build.
    @Implementation
    protected static android.net.NetworkInfo getLegacyNetworkInfo(NetworkAgentConfig config) {
        return null;
    }

    @Implementation
    protected void __constructor__(Looper looper, Context context, String logTag, NetworkCapabilities nc,
                                   LinkProperties lp, android.net.connectivity.android.net.LocalNetworkConfig local,
                                   NetworkScore score, NetworkAgentConfig config, int providerId,
                                   android.net.NetworkInfo ni) {
        linkProperties = lp;
    }

    @Implementation
    protected Network register() {
        network = ShadowNetwork.newInstance(nextId++);
        registered = network;
        return network;
    }

    @Implementation
    protected void markConnected() {
    }

    @Implementation
    protected void unregister() {
        if (network != null && network.equals(registered))
            registered = null;
    }
}
