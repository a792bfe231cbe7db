package org.eldara.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ModemManager through mmcli, run by a Shell: the modem's identity, the serving cell, the IMS
 * bearer and AKA on the SIM over a logical channel (AT commands need ModemManager's debug mode).
 */
final class ModemManager {
    private static final String MODEM = "any";
    private static final String AID_ISIM = "A0000000871004";
    private static final String AID_USIM = "A0000000871002";
    private static final Pattern BEARER = Pattern.compile("/org/freedesktop/ModemManager1/Bearer/\\d+");

    private final Shell sh;

    ModemManager(Shell sh) {
        this.sh = sh;
    }

    /** A bearer brought up on an APN. */
    static final class Pdn {
        String iface;
        final List<String> pcscf = new ArrayList<>();
        int mtu;
    }

    /** Runs mmcli with key-value output and reads it into a map; empty when mmcli fails. */
    private Map<String, String> values(String... args) {
        String[] argv = new String[args.length + 2];
        argv[0] = "mmcli";
        argv[1] = "-K";
        System.arraycopy(args, 0, argv, 2, args.length);
        Map<String, String> m = new HashMap<>();
        Shell.Result r = sh.run(argv);
        if (!r.ok())
            return m;
        for (String line : r.out.split("\n")) {
            int c = line.indexOf(" : ");
            String v = c < 0 ? "" : line.substring(c + 3).trim();
            // mmcli shows a missing value as "--".
            if (c > 0 && !v.isEmpty() && !v.equals("--"))
                m.put(line.substring(0, c).trim(), v);
        }
        return m;
    }

    private List<String> list(Map<String, String> m, String key) {
        List<String> l = new ArrayList<>();
        for (int i = 1; m.containsKey(key + ".value[" + i + "]"); i++)
            l.add(m.get(key + ".value[" + i + "]"));
        return l;
    }

    /** The modem's answer to an AT command, without mmcli's "response: '...'" wrapping. */
    private String at(String command) throws Exception {
        Shell.Result r = sh.run("mmcli", "-m", MODEM, "--command=" + command);
        if (!r.ok())
            throw new Exception(command + ": " + r);
        String s = r.out.trim();
        if (s.startsWith("response:"))
            s = s.substring(9).trim();
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'"))
            s = s.substring(1, s.length() - 1);
        return s.trim();
    }

    boolean available() {
        List<String> modems = list(values("-L"), "modem-list");
        return !modems.isEmpty();
    }

    String imei() {
        Map<String, String> m = values("-m", MODEM);
        String imei = m.get("modem.3gpp.imei");
        return imei != null ? imei : m.get("modem.generic.equipment-identifier");
    }

    String imsi() {
        String sim = values("-m", MODEM).get("modem.generic.sim");
        return sim == null ? null : values("-i", sim).get("sim.properties.imsi");
    }

    List<String> ownNumbers() {
        return list(values("-m", MODEM), "modem.generic.own-numbers");
    }

    /** The serving LTE cell as a P-Access-Network-Info value, or null without one. */
    String eutranPani() {
        Map<String, String> m = values("-m", MODEM, "--location-get");
        String mcc = m.get("modem.location.3gpp.mcc"), mnc = m.get("modem.location.3gpp.mnc");
        String tac = m.get("modem.location.3gpp.tac"), cid = m.get("modem.location.3gpp.cid");
        if (mcc == null || mnc == null || tac == null || cid == null)
            return null;
        try {
            // TAC 4 hex digits and cell id 7, as RootHelper gives the E-UTRAN value.
            return String.format("3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=%s%s%04X%07X",
                mcc, mnc, Integer.parseInt(tac, 16), Long.parseLong(cid, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The modem's own IMS setting (AT+QCFG="ims"): 1 when on, -1 when unknown. */
    int modemIms() {
        try {
            Matcher m = Pattern.compile("\"ims\",(\\d+)").matcher(at("AT+QCFG=\"ims\""));
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** AUTHENTICATE (AKA context) on the ISIM or USIM over a logical channel. */
    String aka(String app, String randHex, String autnHex) throws Exception {
        byte[] rand = hexBytes(randHex), autn = hexBytes(autnHex);
        String aid = "usim".equals(app) ? AID_USIM : AID_ISIM;
        Matcher ch = Pattern.compile("(\\d+)\\s*$").matcher(at("AT+CCHO=\"" + aid + "\""));
        if (!ch.find())
            throw new Exception("no logical channel for the " + app);
        int channel = Integer.parseInt(ch.group(1));
        try {
            String data = String.format("%02X", rand.length) + randHex
                + String.format("%02X", autn.length) + autnHex;
            String resp = cgla(channel, String.format("%02X880081%02X%s00", channel & 3,
                data.length() / 2, data));
            String sw = resp.substring(resp.length() - 4);
            // 61xx: the answer waits for a GET RESPONSE of xx bytes.
            if (sw.startsWith("61"))
                resp = cgla(channel, String.format("%02XC00000%s", channel & 3, sw.substring(2)));
            sw = resp.substring(resp.length() - 4);
            if (!sw.equals("9000"))
                throw new Exception("AUTHENTICATE on the " + app + ": status " + sw);
            return SimAuth.akaJson(hexBytes(resp.substring(0, resp.length() - 4)));
        } finally {
            try {
                at("AT+CCHC=" + channel);
            } catch (Exception ignored) {
            }
        }
    }

    /** Sends an APDU on a channel; returns the response with its status word, in hex. */
    private String cgla(int channel, String apdu) throws Exception {
        String r = at("AT+CGLA=" + channel + "," + apdu.length() + ",\"" + apdu + "\"");
        Matcher m = Pattern.compile("\\+CGLA:\\s*\\d+,\"?([0-9A-Fa-f]{4,})\"?").matcher(r);
        if (!m.find())
            throw new Exception("bad AT+CGLA answer: " + r);
        return m.group(1).toUpperCase();
    }

    private String bearer(String apn) {
        for (String b : list(values("-m", MODEM), "modem.generic.bearers"))
            if (apn.equals(values("-b", b).get("bearer.properties.apn")))
                return b;
        return null;
    }

    /** Brings up (or reuses) the bearer on an APN: its interface, P-CSCF addresses and MTU. */
    Pdn pdnUp(String apn) throws Exception {
        String b = bearer(apn);
        if (b == null) {
            Shell.Result r = sh.run("mmcli", "-m", MODEM,
                "--create-bearer=apn=" + apn + ",ip-type=ipv4v6");
            Matcher m = BEARER.matcher(r.out);
            if (!r.ok() || !m.find())
                throw new Exception("no bearer on APN " + apn + ": " + r);
            b = m.group();
        }
        Shell.Result c = sh.run(60, "mmcli", "-b", b, "--connect");
        if (!c.ok())
            throw new Exception("connecting the " + apn + " bearer: " + c);
        Map<String, String> v = values("-b", b);
        Pdn pdn = new Pdn();
        pdn.iface = v.get("bearer.status.interface");
        if (pdn.iface == null)
            throw new Exception("the " + apn + " bearer has no interface");
        String mtu = v.getOrDefault("bearer.ipv6-config.mtu", v.get("bearer.ipv4-config.mtu"));
        pdn.mtu = mtu != null && mtu.matches("\\d+") ? Integer.parseInt(mtu) : 0;
        // +CGCONTRDP: cid,bearer,apn,local address,gateway,DNS,DNS,P-CSCF,P-CSCF,...
        for (String line : at("AT+CGCONTRDP").split("\n")) {
            String[] f = line.replaceFirst("^\\+CGCONTRDP:\\s*", "").split(",", -1);
            if (f.length < 9 || !f[2].replace("\"", "").equalsIgnoreCase(apn))
                continue;
            for (int i = 7; i <= 8; i++) {
                String p = f[i].replace("\"", "").trim();
                if (!p.isEmpty() && !pdn.pcscf.contains(p))
                    pdn.pcscf.add(p);
            }
        }
        return pdn;
    }

    /** Disconnects and deletes the bearer on an APN, if there is one. */
    void pdnDown(String apn) {
        String b = bearer(apn);
        if (b == null)
            return;
        sh.run("mmcli", "-b", b, "--disconnect");
        sh.run("mmcli", "-m", MODEM, "--delete-bearer=" + b);
    }

    static byte[] hexBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0)
            throw new IllegalArgumentException("not a hex byte string: " + hex);
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
