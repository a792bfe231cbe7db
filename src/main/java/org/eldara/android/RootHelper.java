package org.eldara.android;

import android.os.HandlerThread;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A persistent elevated process speaking line-delimited JSON over its stdio.
 *
 * <p>Binder calls are first made as package "root"; calls that answer with a
 * SecurityException are retried as "com.android.shell" under the shell uid.
 *
 * <p>Commands                     reply
 * <ul>
 *   <li>{@code info}               {sub,imsi,msisdn,imei,pani or pani_error}</li>
 *   <li>{@code aka <app> <rand> <autn>} the parsed AKA response</li>
 *   <li>{@code ims}                {net,iface,mtu,addrs,pcscf} of the IMS network</li>
 *   <li>{@code hold}               {held:true} (IMS network request stays up)</li>
 *   <li>{@code unhold}             {held:false}</li>
 *   <li>{@code cc-set k=v ...}     {sub,overrides} (carrier-config overlay: bool/int)</li>
 *   <li>{@code cc-clear}           {sub,overrides}</li>
 *   <li>{@code methods <class>}    {methods:[non-static methods]}</li>
 *   <li>{@code res <type> <name>}  {value} of an android system resource</li>
 *   <li>{@code quit}               exits</li>
 * </ul>
 */
public final class RootHelper {

    private static final int APPTYPE_USIM = 2, APPTYPE_ISIM = 5, AUTHTYPE_EAP_AKA = 0x81;

    private static PrintStream out;
    private static HandlerThread cbThread;
    private static android.net.ConnectivityManager cmHeld;
    private static android.net.ConnectivityManager.NetworkCallback cbHeld;

    public static void main(String[] args) throws Exception {
        // The main thread of a bare app_process has no Looper, and framework objects built on it
        // may need one.
        if (Looper.myLooper() == null) Looper.prepare();
        // Protocol on the original stdout; everything else logs to stderr.
        out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true);
        // Any stray println from framework code now goes to stderr, so only reply() writes to the
        // protocol stream.
        System.setOut(System.err);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The ready line RootClient waits for before sending anything.
        reply(new JSONObject().put("ok", true).put("ready", true));
        String line;
        while ((line = in.readLine()) != null) {
            // Arguments are whitespace-separated and cannot contain spaces; a blank line splits to
            // [""] and is skipped.
            String[] cmd = line.trim().split("\\s+");
            if (cmd.length == 0 || cmd[0].isEmpty()) continue;
            JSONObject r;
            try {
                switch (cmd[0]) {
                    case "info"     -> r = info();
                    // Missing arguments throw ArrayIndexOutOfBoundsException, which comes back as
                    // an ok:false reply.
                    case "aka"      -> r = aka(cmd[1], cmd[2], cmd[3]);
                    case "ims"      -> r = ims();
                    case "hold"     -> r = hold();
                    case "unhold"   -> r = unhold();
                    case "cc-set"   -> r = ccSet(cmd);
                    case "cc-clear" -> r = ccOverride(null);
                    case "methods"  -> r = methods(cmd[1]);
                    case "res"      -> r = res(cmd[1], cmd[2]);
                    // Exits without a reply.
                    case "quit"     -> { System.exit(0); return; }
                    default -> throw new Exception("unknown command " + cmd[0]);
                }
                r.put("ok", true);
            } catch (Throwable e) {
                // Reflective calls wrap the real failure in InvocationTargetException; the cause
                // is reported instead.
                Throwable c = e instanceof InvocationTargetException && e.getCause() != null
                        ? e.getCause() : e;
                r = new JSONObject().put("ok", false).put("error", String.valueOf(c));
            }
            reply(r);
        }
        // EOF on stdin means the client is gone, so the helper ends.
        System.exit(0);
    }

    private static void reply(JSONObject j) { out.println(j.toString()); }

    interface Call { Object run(String pkg) throws Exception; }

    /**
     * ServiceManager is not public API, hence reflection; Stub.asInterface turns the raw binder
     * into the interface proxy.
     */
    private static Object service(String name, String iface) throws Exception {
        android.os.IBinder b = (android.os.IBinder) Class
                .forName("android.os.ServiceManager").getMethod("getService", String.class)
                .invoke(null, name);
        if (b == null) throw new Exception("no service " + name);
        return Class.forName(iface + "$Stub").getMethod("asInterface", android.os.IBinder.class)
                .invoke(null, b);
    }

    /**
     * Interfaces are searched first so the Method comes from the public interface rather than the
     * proxy class, which is not public.
     */
    private static java.lang.reflect.Method method(Object o, String name, Class<?>... params)
            throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Class<?> i : c.getInterfaces()) {
                try { return i.getMethod(name, params); } catch (NoSuchMethodException ignored) {}
            }
        return o.getClass().getMethod(name, params);
    }

    /**
     * Only a SecurityException triggers the retry; any failure of the retry propagates. The euid
     * goes back to 0 in finally so later calls start as root again.
     */
    private static Object call(Call c) throws Exception {
        try {
            return c.run("root");
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof SecurityException)) throw e;
            android.system.Os.seteuid(android.os.Process.SHELL_UID);
            try { return c.run("com.android.shell"); }
            finally { android.system.Os.seteuid(android.os.Process.ROOT_UID); }
        }
    }

    private static Object phoneSubInfo() throws Exception {
        return service("iphonesubinfo", "com.android.internal.telephony.IPhoneSubInfo");
    }

    private static Object telephony() throws Exception {
        return service("phone", "com.android.internal.telephony.ITelephony");
    }

    /**
     * The voice subscription is tried first; a missing method or a negative id falls through to
     * the next name. Other exceptions propagate.
     */
    private static int subId() throws Exception {
        Object isub = service("isub", "com.android.internal.telephony.ISub");
        for (String name : new String[] {"getDefaultVoiceSubId", "getDefaultSubId"})
            try {
                int s = (int) method(isub, name).invoke(isub);
                if (s >= 0) return s;
            } catch (NoSuchMethodException ignored) {}
        throw new Exception("no active subscription");
    }

    private static JSONObject info() throws Exception {
        int sub = subId();
        Object spi = phoneSubInfo();
        JSONObject j = new JSONObject().put("sub", sub);
        j.put("imsi", call(pkg -> method(spi, "getSubscriberIdForSubscriber",
                int.class, String.class, String.class).invoke(spi, sub, pkg, null)));
        j.put("msisdn", call(pkg -> method(spi, "getLine1NumberForSubscriber",
                int.class, String.class, String.class).invoke(spi, sub, pkg, null)));
        Object tel = telephony();
        // Slot 0 is used when the slot lookup fails; slot is a final copy because the lambda
        // cannot capture the reassigned slot0.
        int slot0 = 0;
        try {
            Object isub = service("isub", "com.android.internal.telephony.ISub");
            slot0 = (int) method(isub, "getSlotIndex", int.class).invoke(isub, sub);
        } catch (Exception ignored) {}
        int slot = slot0;
        j.put("imei", call(pkg -> method(tel, "getImeiForSlot",
                int.class, String.class, String.class).invoke(tel, slot, pkg, null)));
        // A PANI failure never fails "info"; it is reported as pani_error instead.
        try {
            String pani = pani(tel);
            if (pani != null) j.put("pani", pani);
        } catch (Exception e) { j.put("pani_error", String.valueOf(e)); }
        return j;
    }

    /**
     * Uses the first registered cell that has both MCC and MNC; returns null when there is none,
     * or when the registered cells are neither NR nor LTE.
     */
    private static String pani(Object tel) throws Exception {
        @SuppressWarnings("unchecked")
        List<Object> cells = (List<Object>) call(pkg -> method(tel, "getAllCellInfo",
                String.class, String.class).invoke(tel, pkg, null));
        if (cells == null) return null;
        for (Object cell : cells) {
            if (!(boolean) cell.getClass().getMethod("isRegistered").invoke(cell)) continue;
            Object id = cell.getClass().getMethod("getCellIdentity").invoke(cell);
            String cls = id.getClass().getSimpleName();
            String mcc = (String) id.getClass().getMethod("getMccString").invoke(id);
            String mnc = (String) id.getClass().getMethod("getMncString").invoke(id);
            if (mcc == null || mnc == null) continue;
            if (cls.equals("CellIdentityNr")) {
                int tac = (int) id.getClass().getMethod("getTac").invoke(id);
                long nci = (long) id.getClass().getMethod("getNci").invoke(id);
                int[] bands = (int[]) id.getClass().getMethod("getBands").invoke(id);
                // An empty band list counts as FDD.
                String dup = bands.length > 0 && isTddNr(bands[0]) ? "TDD" : "FDD";
                // TAC is 6 hex digits and NCI 9, for example MCC "001", MNC "01", TAC 0x1234, NCI
                // 0x123456789 give 3GPP-NR-FDD;utran-cell-id-3gpp=00101001234123456789.
                return String.format("3GPP-NR-%s;utran-cell-id-3gpp=%s%s%06X%09X",
                        dup, mcc, mnc, tac, nci);
            }
            if (cls.equals("CellIdentityLte")) {
                int tac = (int) id.getClass().getMethod("getTac").invoke(id);
                int ci = (int) id.getClass().getMethod("getCi").invoke(id);
                // TAC is 4 hex digits and CI 7, for example TAC 0x1A2B, CI 0x12345 give
                // ...=001011A2B0012345.
                return String.format("3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=%s%s%04X%07X",
                        mcc, mnc, tac, ci);
            }
        }
        return null;
    }

    private static boolean isTddNr(int band) {
        return switch (band) {
            case 34, 38, 39, 40, 41, 46, 47, 48, 50, 51, 53,
                    77, 78, 79, 90, 96, 101, 102, 104,
                    257, 258, 259, 260, 261, 262, 263 -> true;
            default -> false;
        };
    }

    private static JSONObject aka(String app, String rand, String autn) throws Exception {
        byte[] r = ModemManager.hexBytes(rand), a = ModemManager.hexBytes(autn);
        // Layout: [len RAND][RAND][len AUTN][AUTN]; a 16-byte RAND and a 16-byte AUTN make 34
        // bytes. Each length is cast to one byte, so lengths above 255 wrap.
        byte[] pkt = new byte[1 + r.length + 1 + a.length];
        pkt[0] = (byte) r.length;
        System.arraycopy(r, 0, pkt, 1, r.length);
        pkt[1 + r.length] = (byte) a.length;
        System.arraycopy(a, 0, pkt, 2 + r.length, a.length);
        String data = android.util.Base64.encodeToString(pkt, android.util.Base64.NO_WRAP);
        int sub = subId();
        Object spi = phoneSubInfo();
        // Any app name other than "isim" selects the USIM.
        int type = "isim".equals(app) ? APPTYPE_ISIM : APPTYPE_USIM;
        java.lang.reflect.Method m = method(spi, "getIccSimChallengeResponse",
                int.class, int.class, int.class, String.class, String.class, String.class);
        String resp = (String) call(pkg -> m.invoke(spi, sub, type, AUTHTYPE_EAP_AKA,
                data, pkg, null));
        if (resp == null) throw new Exception("no AKA response from the " + app);
        return new JSONObject(SimAuth.akaJson(android.util.Base64.decode(resp, android.util.Base64.DEFAULT)));
    }

    private static JSONObject ims() throws Exception {
        Object cm = service("connectivity", "android.net.IConnectivityManager");
        android.net.Network[] nets = (android.net.Network[])
                method(cm, "getAllNetworks").invoke(cm);
        // The overload is picked by name; when it takes three parameters it is called as (network,
        // package, null), otherwise as (network).
        java.lang.reflect.Method caps = null;
        for (java.lang.reflect.Method m : cm.getClass().getMethods())
            if (m.getName().equals("getNetworkCapabilities")) caps = m;
        for (android.net.Network n : nets) {
            android.net.NetworkCapabilities nc = (android.net.NetworkCapabilities)
                    (caps.getParameterCount() == 3 ? caps.invoke(cm, n, "root", null)
                                                   : caps.invoke(cm, n));
            // Only cellular networks with the IMS capability count, and the first one that has
            // link properties is returned.
            if (nc == null || !nc.hasCapability(
                    android.net.NetworkCapabilities.NET_CAPABILITY_IMS)
                    || !nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR))
                continue;
            android.net.LinkProperties lp = (android.net.LinkProperties)
                    method(cm, "getLinkProperties", android.net.Network.class).invoke(cm, n);
            if (lp == null) continue;
            JSONObject j = new JSONObject();
            j.put("net", n.toString());
            j.put("iface", lp.getInterfaceName());
            j.put("mtu", lp.getMtu());
            org.json.JSONArray addrs = new org.json.JSONArray();
            for (android.net.LinkAddress a : lp.getLinkAddresses())
                addrs.put(a.getAddress().getHostAddress());
            j.put("addrs", addrs);
            org.json.JSONArray pcscf = new org.json.JSONArray();
            // getPcscfServers is called reflectively; if that fails, pcscf stays an empty array.
            try {
                @SuppressWarnings("unchecked")
                java.util.Collection<java.net.InetAddress> ps = (java.util.Collection)
                        android.net.LinkProperties.class.getMethod("getPcscfServers").invoke(lp);
                for (java.net.InetAddress ia : ps) pcscf.put(ia.getHostAddress());
            } catch (Exception ignored) {}
            j.put("pcscf", pcscf);
            return j;
        }
        throw new Exception("no IMS network is up");
    }

    /**
     * getSystemContext is called on the current ActivityThread, which must first exist as the
     * current one.
     */
    private static android.content.Context systemContext() throws Exception {
        Class<?> at = Class.forName("android.app.ActivityThread");
        Object thread = at.getMethod("currentActivityThread").invoke(null);
        if (thread == null) {
            // A bare app_process has no activity thread: create one and
            // install it as the current one.
            java.lang.reflect.Constructor<?> c = at.getDeclaredConstructor();
            c.setAccessible(true);
            thread = c.newInstance();
            java.lang.reflect.Field f = at.getDeclaredField("sCurrentActivityThread");
            f.setAccessible(true);
            f.set(null, thread);
        }
        java.lang.reflect.Method m = at.getDeclaredMethod("getSystemContext");
        m.setAccessible(true);
        return (android.content.Context) m.invoke(thread);
    }

    private static JSONObject hold() throws Exception {
        // A second hold is a no-op while a request is held.
        if (cbHeld != null) return new JSONObject().put("held", true);
        if (cbThread == null) {
            cbThread = new HandlerThread("ims-request");
            cbThread.start();
        }
        // Request the IMS network as the system uid, through the system context.
        android.system.Os.seteuid(android.os.Process.SYSTEM_UID);
        try {
            android.net.ConnectivityManager cm = systemContext()
                    .getSystemService(android.net.ConnectivityManager.class);
            android.net.NetworkRequest req = new android.net.NetworkRequest.Builder()
                    .addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_IMS)
                    .removeCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                    .removeCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            android.net.ConnectivityManager.NetworkCallback cb = new android.net.ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(android.net.Network n) {
                    System.err.println("IMS network available: " + n);
                }
                @Override public void onLost(android.net.Network n) {
                    System.err.println("IMS network lost: " + n);
                }
            };
            // Callbacks run on their own thread because the main thread is blocked in readLine.
            cm.requestNetwork(req, cb, new android.os.Handler(cbThread.getLooper()));
            // Stored only after requestNetwork returns, so a failed request leaves nothing held.
            cmHeld = cm;
            cbHeld = cb;
        } finally {
            android.system.Os.seteuid(android.os.Process.ROOT_UID);
        }
        return new JSONObject().put("held", true);
    }

    private static JSONObject unhold() throws Exception {
        if (cbHeld != null) {
            android.system.Os.seteuid(android.os.Process.SYSTEM_UID);
            try { cmHeld.unregisterNetworkCallback(cbHeld); }
            finally { android.system.Os.seteuid(android.os.Process.ROOT_UID); }
            // Cleared only after unregistering succeeds; cmHeld and cbThread stay for the next
            // hold.
            cbHeld = null;
        }
        return new JSONObject().put("held", false);
    }

    private static JSONObject ccSet(String[] cmd) throws Exception {
        android.os.PersistableBundle b = new android.os.PersistableBundle();
        for (int i = 1; i < cmd.length; i++) {
            String[] kv = cmd[i].split("=", 2);
            if (kv.length != 2) throw new Exception("want key=value: " + cmd[i]);
            String v = kv[1];
            // "true"/"false" become booleans and anything else must parse as an int, otherwise the
            // whole command fails before any override is applied.
            if (v.equals("true") || v.equals("false")) b.putBoolean(kv[0], Boolean.parseBoolean(v));
            else b.putInt(kv[0], Integer.parseInt(v));
        }
        return ccOverride(b);
    }

    private static JSONObject ccOverride(android.os.PersistableBundle b) throws Exception {
        int sub = subId();
        Object ccl = service("carrier_config",
                "com.android.internal.telephony.ICarrierConfigLoader");
        java.lang.reflect.Method m = method(ccl, "overrideConfig",
                int.class, android.os.PersistableBundle.class, boolean.class);
        try {
            // A null bundle is what "cc-clear" passes; a cc-set with no pairs sends an empty
            // bundle and reports 0 overrides.
            m.invoke(ccl, sub, b, false);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof SecurityException)) throw e;
            // Retry as the system uid.
            android.system.Os.seteuid(android.os.Process.SYSTEM_UID);
            try { m.invoke(ccl, sub, b, false); }
            finally { android.system.Os.seteuid(android.os.Process.ROOT_UID); }
        }
        return new JSONObject().put("sub", sub).put("overrides",
                b != null ? b.size() : 0);
    }

    private static JSONObject res(String type, String name) throws Exception {
        android.content.res.Resources sys = android.content.res.Resources.getSystem();
        int id = sys.getIdentifier(name, type, "android");
        if (id == 0) throw new Exception("no resource " + type + "/" + name);
        JSONObject j = new JSONObject();
        // Types other than bool and array are read as an integer.
        switch (type) {
            case "bool" -> j.put("value", sys.getBoolean(id));
            case "array" -> j.put("value", new org.json.JSONArray(sys.getIntArray(id)));
            default -> j.put("value", sys.getInteger(id));
        }
        return j;
    }

    private static JSONObject methods(String cls) throws Exception {
        // Non-static methods, as java.lang.reflect renders them.
        List<String> names = new ArrayList<>();
        for (java.lang.reflect.Method m : Class.forName(cls).getMethods())
            if (!java.lang.reflect.Modifier.isStatic(m.getModifiers()))
                names.add(m.toString());
        return new JSONObject().put("methods", new org.json.JSONArray(names));
    }
}
