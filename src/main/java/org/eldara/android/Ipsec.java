/*
 * Sets up transport-mode IPsec for the IMS client and server ports. install resolves both
 * addresses, picks the integrity and cipher algorithms, allocates four SPIs and builds four
 * transforms (out and in for each port). It applies them to the given socket descriptors and
 * stores everything as a Set under a new positive handle. apply(handle, ...) protects TCP sockets
 * opened later, remove closes one set and removeAll closes them all. init must run first, because
 * sets and transforms are built from the stored application context.
 */
package org.eldara.android;

import android.content.Context;
import android.net.IpSecAlgorithm;
import android.net.IpSecManager;
import android.net.IpSecTransform;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

// Transport-mode IPsec security associations for the IMS sockets, set up
// through IpSecManager and kept in numbered sets.
final class Ipsec {
    private static final String TAG = "EldaRa.IPsec";

    private static final String CRYPT_NULL = "ecb(cipher_null)";

    /**
     * Owns every SPI, transform and descriptor duplicate created for one install, so closing it
     * frees whatever a partly finished install managed to create.
     */
    private static final class Set implements Closeable {
        // [out, in] for each port
        IpSecTransform[] client;
        IpSecTransform[] server;
        final List<IpSecManager.SecurityParameterIndex> spis = new ArrayList<>();
        final List<IpSecTransform> transforms = new ArrayList<>();
        final List<ParcelFileDescriptor> sockets = new ArrayList<>();

        /**
         * Transforms are detached from each socket before its descriptor is closed; the transforms
         * are closed next and the SPIs last.
         */
        @Override public void close() {
            IpSecManager ipsec = ctx.getSystemService(IpSecManager.class);
            for (ParcelFileDescriptor p : sockets) {
                try {
                    ipsec.removeTransportModeTransforms(p.getFileDescriptor());
                } catch (IOException e) {
                    Log.w(TAG, "removing transforms", e);
                }
                try {
                    p.close();
                } catch (IOException ignore) { }
            }
            for (IpSecTransform t : transforms)
                t.close();
            for (IpSecManager.SecurityParameterIndex s : spis)
                s.close();
        }
    }

    private static Context ctx;
    /**
     * sets and next are read and changed only inside the class's synchronized methods.
     */
    private static final SparseArray<Set> sets = new SparseArray<>();
    /**
     * Handles start at 1 and only grow, so 0 can signal failure and a removed handle is not handed
     * out again.
     */
    private static int next = 1;

    static void init(Context c) {
        ctx = c.getApplicationContext();
    }

    // Whether the platform accepts the NULL cipher.
    @SuppressWarnings("deprecation")
    static boolean nullSupported() {
        try {
            // A RuntimeException from the constructor means the platform rejects the NULL cipher.
            new IpSecAlgorithm(CRYPT_NULL, new byte[0]);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Returns the handle of the new set, or 0 with the error in why[0].
    static synchronized int install(String local, String remote, int portC,
                                    int portS, int serverPortC, int serverPortS,
                                    int spiC, int spiS, int serverSpiC,
                                    int serverSpiS, String alg, String ealg,
                                    byte[] ck, byte[] ik, int[] fdsC, int[] fdsS,
                                    String[] why) {
        // Created before the try so the catch can close whatever was allocated before a failure.
        Set set = new Set();
        try {
            IpSecManager ipsec = ctx.getSystemService(IpSecManager.class);
            InetAddress localAddr = InetAddress.getByName(local);
            InetAddress remoteAddr = InetAddress.getByName(remote);
            IpSecAlgorithm auth;
            if ("hmac-sha-1-96".equals(alg)) {
                // The IK is zero-padded into a 20-byte key, so a 16-byte IK gets four trailing
                // zero bytes; an IK longer than 20 bytes throws, and install then returns 0.
                byte[] k = new byte[20];
                System.arraycopy(ik, 0, k, 0, ik.length);
                auth = new IpSecAlgorithm("hmac(sha1)", k, 96);
            } else {
                // Any other integrity name falls back to HMAC-MD5, using the IK as given and also
                // truncated to 96 bits.
                auth = new IpSecAlgorithm("hmac(md5)", ik, 96);
            }
            @SuppressWarnings("deprecation")
            IpSecAlgorithm crypt = "aes-cbc".equals(ealg)
                ? new IpSecAlgorithm("cbc(aes)", ck)
                : new IpSecAlgorithm(CRYPT_NULL, new byte[0]);

            // Outbound transforms use the server's SPIs, inbound ones ours.
            IpSecTransform outC = transform(ipsec, set, auth, crypt,
                                            localAddr, remoteAddr, serverSpiS);
            IpSecTransform inC = transform(ipsec, set, auth, crypt,
                                           remoteAddr, localAddr, spiC);
            // The client port sends to the server's server port, so its outbound SPI is
            // serverSpiS; the server port sends to the server's client port, so it uses
            // serverSpiC.
            IpSecTransform outS = transform(ipsec, set, auth, crypt,
                                            localAddr, remoteAddr, serverSpiC);
            IpSecTransform inS = transform(ipsec, set, auth, crypt,
                                           remoteAddr, localAddr, spiS);
            set.client = new IpSecTransform[]{outC, inC};
            set.server = new IpSecTransform[]{outS, inS};
            // Each descriptor in fdsC gets the client-port pair and each one in fdsS the
            // server-port pair.
            apply(ipsec, set, fdsC, outC, inC);
            apply(ipsec, set, fdsS, outS, inS);
            if (BuildConfig.DEBUG &&
                new File(ctx.getFilesDir(), "debug").exists())
                Log.d(TAG, "keys ck=" + SimAuth.hex(ck, 0, ck.length)
                      + " ik=" + SimAuth.hex(ik, 0, ik.length));
            // The handle is taken only after every step has succeeded, so a failed install uses up
            // no handle.
            int h = next++;
            sets.put(h, set);
            Log.i(TAG, String.format(
                      "set %d: %s/%s, %s:%d/%d <-> %s:%d/%d, %d+%d sockets",
                      h, alg, ealg, local, portC, portS, remote, serverPortS,
                      serverPortC, fdsC.length, fdsS.length));
            return h;
        } catch (Exception e) {
            Log.w(TAG, "install failed", e);
            // The caller gets the exception text in why[0], so why must have at least one slot.
            why[0] = e.toString();
            set.close();
            return 0;
        }
    }

    private static IpSecTransform transform(IpSecManager ipsec, Set set,
                                            IpSecAlgorithm auth,
                                            IpSecAlgorithm crypt,
                                            InetAddress src, InetAddress dst,
                                            int spi) throws Exception {
        IpSecManager.SecurityParameterIndex spiHandle =
            ipsec.allocateSecurityParameterIndex(dst, spi);
        // The SPI is recorded before the transform is built, so it is still closed if building
        // fails.
        set.spis.add(spiHandle);
        IpSecTransform transform = new IpSecTransform.Builder(ctx)
            .setAuthentication(auth)
            .setEncryption(crypt)
            .buildTransportModeTransform(src, spiHandle);
        set.transforms.add(transform);
        return transform;
    }

    private static void apply(IpSecManager ipsec, Set set, int[] fds,
                              IpSecTransform out, IpSecTransform in)
        throws IOException {
        for (int fd : fds) {
            // fromFd duplicates the descriptor, so closing p later leaves the caller's descriptor
            // open. p is recorded before the transforms are applied, so it is closed even when
            // applying fails.
            ParcelFileDescriptor p = ParcelFileDescriptor.fromFd(fd);
            set.sockets.add(p);
            ipsec.applyTransportModeTransform(p.getFileDescriptor(),
                                              IpSecManager.DIRECTION_OUT, out);
            ipsec.applyTransportModeTransform(p.getFileDescriptor(),
                                              IpSecManager.DIRECTION_IN, in);
        }
    }

    // Protects a TCP socket opened later on the set's client or server port.
    static synchronized boolean apply(int handle, int fd, boolean clientPort) {
        Set set = sets.get(handle);
        // An unknown handle, such as 0 from a failed install or a removed set, returns false.
        if (set == null)
            return false;
        // Index 0 holds the outbound transform and index 1 the inbound one, as install stored
        // them.
        IpSecTransform[] t = clientPort ? set.client : set.server;
        IpSecManager ipsec = ctx.getSystemService(IpSecManager.class);
        // The duplicate is closed straight away; the transforms stay on the underlying socket,
        // which the caller's descriptor still refers to.
        try (ParcelFileDescriptor p = ParcelFileDescriptor.fromFd(fd)) {
            ipsec.applyTransportModeTransform(p.getFileDescriptor(),
                                              IpSecManager.DIRECTION_OUT, t[0]);
            ipsec.applyTransportModeTransform(p.getFileDescriptor(),
                                              IpSecManager.DIRECTION_IN, t[1]);
            Log.i(TAG, "set " + handle + ": TCP socket from the "
                  + (clientPort ? "client" : "server") + " port protected");
            return true;
        } catch (IOException e) {
            Log.w(TAG, "protecting a TCP socket", e);
            return false;
        }
    }

    static synchronized void remove(int handle) {
        Set set = sets.get(handle);
        // An unknown or already removed handle is ignored.
        if (set == null)
            return;
        sets.remove(handle);
        set.close();
        Log.i(TAG, "set " + handle + " removed");
    }

    static synchronized void removeAll() {
        // Each set is closed before the map is emptied; the handle counter keeps counting from its
        // current value.
        for (int i = 0; i < sets.size(); i++)
            sets.valueAt(i).close();
        sets.clear();
    }
}
