package org.eldara.android;

/**
 * JNI bridge to the native IMS core, libnekoims.
 *
 * <p>The core reports calls through {@link Host#onCall} with these event numbers: 0 an incoming
 * call (peer and name set), 1 the remote side is ringing, 2 the call is answered, 3 the call has
 * ended (text: the SIP status text, such as "486 Busy Here"). It sets up its IPsec associations
 * through {@link Ipsec} (install, apply, remove, nullSupported).
 */
final class Native {
    static final int EV_INCOMING = 0;
    static final int EV_RINGING = 1;
    static final int EV_ANSWERED = 2;
    static final int EV_ENDED = 3;

    /** What the core calls back while {@link #run} blocks; may be called from any thread. */
    interface Host {
        /** Answers a SIM query with {"ok", json} or {"err", message}, as SimAuth.query does. */
        String[] simQuery(String query);

        void onRegistration(boolean up, String why);

        void onCall(int ev, String id, String peer, String name, String text);

        void onStarted();

        void onStopped();
    }

    /** Read by the core on each callback; null while nothing runs. */
    static volatile Host host;

    static {
        System.loadLibrary("nekoims");
    }

    private Native() {
    }

    /** Runs the core with its command line (-c config, -v, -t) until stop(); returns its exit code. */
    static native int run(String[] args);

    static native void stop();

    /** Places a call to a SIP URI; returns the core's call id, or null when it can't. */
    static native String call(String uri);

    static native void answer(String id);

    /** Ends or declines a call with a SIP status. */
    static native void hangup(String id, int sipStatus);
}
