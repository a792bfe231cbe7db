package org.eldara.android;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridge between native libnekoims on a worker thread and Java ConnectionService objects on the main thread.
 */
final class Calls {
    static final String ACCOUNT_ID = "ims";
    static final String EXTRA_CALL_ID = "org.eldara.CALL_ID";
    static final String EXTRA_PEER = "org.eldara.PEER";
    /**
     * SIP domain for resolving bare numbers.
     */
    static volatile String domain;
    private static final String TAG = "EldaRa.Calls";
    /**
     * Native events are reposted to this main-looper Handler, so byId lookups and Telecom calls in
     * dispatch run on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A plain HashMap keyed by native call id; dispatch reads it only on the main thread.
     */
    private static final Map<String, NekoConnection> byId = new HashMap<>();

    static PhoneAccountHandle handle(Context ctx) {
        return new PhoneAccountHandle(new ComponentName(ctx, NekoConnectionService.class), ACCOUNT_ID);
    }

    /**
     * Register (or refresh) the call provider account and, with system or root privilege, enable it.
     */
    static void registerAccount(Context ctx, String msisdn, String label) {
        TelecomManager tm = ctx.getSystemService(TelecomManager.class);
        PhoneAccountHandle h = handle(ctx);
        PhoneAccount.Builder b = PhoneAccount.builder(h, label).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setShortDescription("EldaRa")
                .addSupportedUriScheme("tel")
                .addSupportedUriScheme("sip");
        if (msisdn != null)
            b.setAddress(Uri.fromParts("tel", msisdn, null));
        tm.registerPhoneAccount(b.build());
        // Registered means disabled.  Turning it on takes a system permission or the telecom shell command.
        Privilege p = Privilege.get();
        if (p == Privilege.SYSTEM) {
            try {
                // enablePhoneAccount is reached by reflection. Any failure is only logged, and the
                // account stays registered but disabled.
                TelecomManager.class.getMethod("enablePhoneAccount", PhoneAccountHandle.class, boolean.class).invoke(tm, h, true);
            } catch (Exception e) {
                Log.w(TAG, "enablePhoneAccount", e);
            }
        } else if (p == Privilege.ROOT) {
            ComponentName c = h.getComponentName();
            // The last argument is the user id, taken from this process's user handle.
            p.shell().run("telecom", "set-phone-account-enabled", c.flattenToString(), ACCOUNT_ID,
                    String.valueOf(android.os.Process.myUserHandle().hashCode()));
        }
    }

    static void unregisterAccount(Context ctx) {
        ctx.getSystemService(TelecomManager.class).unregisterPhoneAccount(handle(ctx));
    }

    /**
     * Turn what Telecom hands us into the SIP-URI the core expects: bare number, tel: or sip:user@.
     */
    static String sipUri(Uri address) {
        String s = address.getSchemeSpecificPart();
        if ("sip".equals(address.getScheme()))
            return s.contains("@") ? "sip:" + s : "sip:" + s + "@" + domain;
        // Telecom may hand over a national number; NANP numbers are dialled as E.164.
        String n = s.replaceAll("[^\\d+*#]", "");
        // Digits, +, * and # survive the strip. Example: "(555) 123-4567" becomes 5551234567, then
        // sip:+15551234567@domain;user=phone.
        if (n.matches("\\d{10}"))
            n = "+1" + n;
        else if (n.matches("1\\d{10}"))
            n = "+" + n;
        return "sip:" + n + "@" + domain + ";user=phone";
    }

    static void put(String id, NekoConnection c) {
        byId.put(id, c);
    }

    static void remove(String id) {
        byId.remove(id);
    }

    /**
     * Called from JNI, off the main thread.
     */
    static void onEvent(Context ctx, int ev, String id, String peer, String name, String text) {
        main.post(() -> dispatch(ctx, ev, id, peer, name, text));
    }

    private static void dispatch(Context ctx, int ev, String id, String peer, String name, String text) {
        NekoConnection c = byId.get(id);
        switch (ev) {
        case Native.EV_INCOMING:
            if (c != null)  // already known; Telecom has the connection
                return;
            Bundle extras = new Bundle();
            extras.putString(EXTRA_CALL_ID, id);
            extras.putString(EXTRA_PEER, peer);
            // The caller's name is metadata for the UI, never the number.
            extras.putString("name", name);
            try {
                ctx.getSystemService(TelecomManager.class).addNewIncomingCall(handle(ctx), extras);
            } catch (SecurityException e) {
                // Disabled account: nobody is ringing, don't pick up a phantom call.
                Log.w(TAG, "incoming call " + peer + " but the calling account is off", e);
                // Telecom will never create a connection for this call, so the native call is
                // ended with SIP status 480.
                Native.hangup(id, 480);
            }
            return;
        default:
            if (c != null)
                c.onNativeEvent(ev, text);
            return;
        }
    }

    /**
     * Map stack cause strings to something Telecom shows.
     */
    static DisconnectCause cause(String text, boolean local, boolean answered, boolean incoming) {
        String t = text == null ? "" : text.trim();
        // Order matters. A local hangup wins over any code, and busy is checked before missed, so
        // an unanswered incoming 486 shows as busy.
        if (local)
            return new DisconnectCause(DisconnectCause.LOCAL);
        // Only a leading 3-digit status from 100 to 699, ending at a word boundary, counts: "486
        // Busy Here" gives 486, and plain "hangup" gives 0.
        int code = t.matches("^[1-6]\\d\\d\\b.*") ? Integer.parseInt(t.substring(0, 3)) : 0;
        if (code == 486 || code == 600)
            return new DisconnectCause(DisconnectCause.BUSY, t);
        if (incoming && !answered)
            return new DisconnectCause(DisconnectCause.MISSED);
        if (!answered && code >= 400)
            return new DisconnectCause(DisconnectCause.ERROR, t);
        return new DisconnectCause(DisconnectCause.REMOTE);
    }
}
