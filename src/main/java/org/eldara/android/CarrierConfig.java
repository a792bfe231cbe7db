/*
 * Builds the configuration the IMS core reads by merging the SIM identity, an optional asset
 * bundle chosen by IMSI prefix and the network lease into one JSON object, which write() then
 * saves. The order of puts in build() sets precedence: domain, msisdn and impi are fixed first,
 * bundle keys only fill what is still unset, identity and lease values come next, and caller
 * overrides replace anything. Without a bundle the 3GPP home domain is derived from MCC and MNC.
 * e164() and firstNumber() normalise subscriber numbers, accepting ones without a plus only for
 * the listed NANP MCCs.
 */
package org.eldara.android;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON configuration for the IMS core from the SIM identity, a per-carrier asset bundle and the IMS network lease.
 */
final class CarrierConfig {
    private static final String TAG = "EldaRa.Config";
    // keys passed through from a carrier bundle
    private static final String[] CONFIG_KEYS = {"domain", "transport", "pcscf_port", "p_access_network_info",
            "contact_features", "expires", "user_agent", "sms", "sec_agree", "aka_app", "audio_codecs"};
    private static final String[] NANP_MCCS = {"302", "310", "311", "312", "313", "314", "315", "316"};
    /**
     * The whole config that write() serialises; domain() and describeCodecs() read back from it.
     */
    final JSONObject json = new JSONObject();
    /**
     * Human label for the UI / notification.
     */
    String carrier = "?";

    /**
     * The IMSI must have at least six digits because bundle lookup and the fallback MNC take up to
     * six. The lease must carry at least one P-CSCF, since only the first one is read and get(0)
     * throws on an empty list.
     */
    static CarrierConfig build(Context ctx, Identity id, ImsNetwork.Lease lease, JSONObject overrides) throws Exception {
        if (id.imsi == null || id.imsi.length() < 6)
            throw new Exception("no IMSI");
        CarrierConfig c = new CarrierConfig();
        String mcc = id.imsi.substring(0, 3);
        JSONObject bundle = bundle(ctx, id.imsi);
        String domain;
        if (bundle != null) {
            c.carrier = bundle.optString("name", id.imsi.substring(0, 6));
            domain = bundle.getString("domain");
        } else {
            // no bundle: the 3GPP home network domain from MCC and MNC
            String mnc = id.imsi.substring(3, isNanp(mcc) ? 6 : 5);
            c.carrier = "MCC " + mcc + " / MNC " + mnc + " (3GPP)";
            domain = "ims.mnc" + pad3(mnc) + ".mcc" + mcc + ".3gppnetwork.org";
            // An empty bundle lets the optString and has calls below fall back to their defaults.
            bundle = new JSONObject();
        }
        JSONObject j = c.json;
        j.put("domain", domain);
        String msisdn = e164(id.msisdn, mcc);
        if (msisdn != null)
            j.put("msisdn", msisdn);
        // The private identity uses the bundle's impi_domain if it has one, otherwise the home
        // domain.
        j.put("impi", id.imsi + "@" + bundle.optString("impi_domain", domain));
        if ("isim".equals(bundle.optString("identity")))
            j.put("impu", "sip:" + id.imsi + "@" + domain);
        // The has check keeps values already set: a bundle's own "domain" is skipped here because
        // the one chosen above is already in place.
        for (String k : CONFIG_KEYS)
            if (bundle.has(k) && !j.has(k))
                j.put(k, bundle.get(k));
        // Written after the bundle keys, so the SIM's value replaces a bundle's
        // p_access_network_info.
        if (id.pani != null)
            j.put("p_access_network_info", id.pani);
        if (id.imei != null && id.imei.matches("\\d{15}"))
            j.put("imei", id.imei);
        j.put("simcard_server", "android:");
        j.put("pcscf", lease.pcscf.get(0));
        if (lease.iface != null)
            j.put("interface", lease.iface);
        j.put("sip_port", 5060);
        j.put("sip_port_s", 5062);
        // Applied last, so an override wins over every key set above, domain included.
        if (overrides != null) {
            for (Iterator<String> it = overrides.keys(); it.hasNext();) {
                String k = it.next();
                j.put(k, overrides.get(k));
            }
        }
        return c;
    }

    private static boolean isNanp(String mcc) {
        for (String m : NANP_MCCS)
            if (m.equals(mcc))
                return true;
        return false;
    }

    /**
     * Overwrites the same file on every call; toString(2) indents with two spaces.
     */
    File write(Context ctx) throws Exception {
        File f = new File(ctx.getFilesDir(), "eldara.json");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /**
     * Carrier bundle from the assets, keyed by a 6- then 5-digit IMSI prefix; null if there is none.
     */
    private static JSONObject bundle(Context ctx, String imsi) {
        // The six-digit file is tried first, so a more specific bundle wins. A missing file
        // quietly moves on to the next length, and a broken one is logged before the five-digit
        // file is tried.
        for (int n : new int[]{6, 5}) {
            try (InputStream in = ctx.getAssets().open(imsi.substring(0, n) + ".json")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int r;
                while ((r = in.read(buf)) > 0)
                    b.write(buf, 0, r);
                return new JSONObject(b.toString("UTF-8"));
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                Log.w(TAG, "bad bundle for " + imsi.substring(0, n), e);
            }
        }
        return null;
    }

    static final class Identity {
        String imsi, msisdn, imei;
        /**
         * P-Access-Network-Info value.
         */
        String pani;
    }

    /**
     * Three-digit MNC for the 3GPP domain name.
     */
    private static String pad3(String mnc) {
        return mnc.length() == 2 ? "0" + mnc : mnc;
    }

    /**
     * Normalise a number to E.164.  Numbers without + are only accepted for NANP MCCs.
     */
    static String e164(String number, String mcc) {
        if (number == null)
            return null;
        // Spaces, dashes and brackets are dropped, so "(202) 555-0100" under MCC 310 becomes
        // 2025550100 and then +12025550100.
        String d = number.replaceAll("[^\\d+]", "");
        if (d.matches("\\+\\d{6,15}"))
            return d;
        // A plus with the wrong digit count is rejected here rather than being tried against the
        // NANP rules.
        if (d.startsWith("+"))
            return null;
        if (isNanp(mcc)) {
            if (d.length() == 10)
                return "+1" + d;
            if (d.length() == 11 && d.startsWith("1"))
                return "+" + d;
        }
        return null;
    }

    /**
     * First number in the list that normalises to E.164.
     */
    static String firstNumber(List<String> numbers, String mcc) {
        // List order decides: the first entry that normalises wins, and null is returned if none
        // does.
        for (String n : numbers) {
            String e = e164(n, mcc);
            if (e != null)
                return e;
        }
        return null;
    }

    String domain() {
        return json.optString("domain");
    }

    String describeCodecs() {
        return json.optString("audio_codecs", "default");
    }

    static JSONArray strings(String... s) {
        JSONArray a = new JSONArray();
        for (String x : s)
            a.put(x);
        return a;
    }
}
