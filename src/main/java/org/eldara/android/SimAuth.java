package org.eldara.android;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One way of talking to the SIM: as root, through TelephonyManager, or through
 * ModemManager.
 */
abstract class SimAuth {

	private static final String TAG = "EldaRa.SIM";

	/** IMSI of the subscription, or null if there is none. */
	abstract String imsi() throws Exception;

	/** AKA for {@code app} ({@code isim} or {@code usim}); hex RAND/AUTN in, JSON answer out. */
	abstract String aka(String app, String randHex, String autnHex) throws Exception;

	/** One-line human summary of this way of SIM access. */
	abstract String describe();


	/**
	 * Parses a query ("type=imsi" or "type=rand-autn&app=isim&rand=..&autn=..")
	 * and runs it, always answering: {@code {"ok", json}} on success, on failure
	 * {@code {"err", message}} with the exception's message.
	 */
	String[] query(String query) {
		try {
			String type = param(query, "type");
			if ("imsi".equals(type)) {
				String imsi = imsi();
				return imsi != null
						? new String[] { "ok", new JSONObject().put("imsi", imsi).toString() }
						: err("no IMSI");
			}
			if ("rand-autn".equals(type)) {
				String app = param(query, "app");
				// A missing rand or autn is passed on as null.
				return new String[] { "ok", aka(app != null ? app : "isim",
						param(query, "rand"), param(query, "autn")) };
			}
			return err("unsupported query " + query);
		} catch (Exception e) {
			// AKA queries are logged without the query text, so RAND and AUTN never reach the log.
			Log.w(TAG, query.startsWith("type=rand") ? "AKA failed" : query, e);
			// String.valueOf turns a null exception message into "null", so the answer never holds
			// a null.
			return err(String.valueOf(e.getMessage()));
		}
	}

	private static String[] err(String message) {
		return new String[] { "err", message };
	}


	/**
	 * "type=rand-autn&app=isim&rand=...&autn=..." -> the value of {@code name}, or
	 * null if it is missing. No URL-unescaping is done.
	 */
	private static String param(String query, String name) {
		for (String kv : query.split("&")) {
			int eq = kv.indexOf('=');
			// The first matching key wins and keys with an empty name are skipped. The value may
			// be empty.
			if (eq > 0 && kv.substring(0, eq).equals(name))
				return kv.substring(eq + 1);
		}
		return null;
	}


	/**
	 * Parses response data of an AUTHENTICATE in AKA context into the answer
	 * {@code {"res","ck","ik"}} (hex), or after a sync failure (tag 0xDC) into
	 * {@code {"res","ck":null,"ik":null,"auts"}} with res = auts.
	 */
	static String akaJson(byte[] data) throws Exception {
		if (data.length < 2)
			throw new Exception("empty AUTHENTICATE response");
		JSONObject json = new JSONObject();

		int tag = data[0] & 0xFF;
		int at = 1;
		if (tag == 0xDB) {
			// length-prefixed RES, CK, IK
			for (String key : new String[] { "res", "ck", "ik" }) {
				// Each field is one length byte and then that many bytes, e.g. DB 08 <8 RES> 10
				// <16 CK> 10 <16 IK> is 44 bytes. A length byte past the end throws
				// ArrayIndexOutOfBoundsException, and a short field makes hex() throw.
				int len = data[at] & 0xFF;
				json.put(key, hex(data, at + 1, len));
				at += 1 + len;
			}
		} else if (tag == 0xDC) {
			// AUTS starts at offset 2 with length data[1]. It is also put in "res", so callers
			// that read only "res" still get bytes.
			String auts = hex(data, 2, data[1] & 0xFF);
			json.put("res", auts).put("ck", JSONObject.NULL)
					.put("ik", JSONObject.NULL).put("auts", auts);
		} else {
			// Only the first 8 bytes are shown.
			throw new Exception("unexpected AUTHENTICATE response "
					+ hex(data, 0, Math.min(data.length, 8))
					+ (data.length > 8 ? "..." : ""));
		}
		return json.toString();
	}

	/** Bytes {@code start}..+{@code len} of {@code data} as lowercase hex. */
	static String hex(byte[] data, int start, int len) {
		if (start + len > data.length)
			throw new IllegalArgumentException("short response");
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < start + len; i++)
			sb.append(String.format("%02x", data[i] & 0xFF));
		return sb.toString();
	}

	/** Parses a JSON answer. */
	static JSONObject parse(String answer) throws JSONException {
		return new JSONObject(answer);
	}


	/** SIM access as root over the phone service. */
	static final class ViaRoot extends SimAuth {

		private final RootClient root;
		private String imsi;

		ViaRoot(RootClient root) { this.root = root; }

		@Override
		String imsi() throws Exception {
			// Only a non-null IMSI is cached, so a null answer is asked for again on the next
			// call.
			if (imsi == null)
				imsi = root.request("info").optString("imsi", null);
			return imsi;
		}

		@Override
		String aka(String app, String randHex, String autnHex) throws Exception {
			JSONObject result = root.request("aka " + app + " " + randHex + " " + autnHex);
			// The root reply's "ok" flag is dropped because query() adds its own status.
			result.remove("ok");
			return result.toString();
		}

		@Override
		String describe() {
			return "phone service as root (getIccSimChallengeResponse)";
		}
	}


	/** SIM access through the default subscription's TelephonyManager. */
	static final class ViaTelephony extends SimAuth {

		private final TelephonyManager tm;

		ViaTelephony(Context ctx) {
			tm = ctx.getSystemService(TelephonyManager.class);
		}

		@Override
		String imsi() {
			return tm.getSubscriberId();
		}

		@Override
		String aka(String app, String randHex, String autnHex) throws Exception {
			byte[] rand = ModemManager.hexBytes(randHex);
			byte[] autn = ModemManager.hexBytes(autnHex);
			// length-prefixed RAND, then length-prefixed AUTN
			byte[] body = new byte[2 + rand.length + autn.length];
			// Each length is a single byte, so lengths over 255 wrap. With 16-byte RAND and AUTN
			// the body is 34 bytes.
			body[0] = (byte) rand.length;
			System.arraycopy(rand, 0, body, 1, rand.length);
			body[1 + rand.length] = (byte) autn.length;
			System.arraycopy(autn, 0, body, 2 + rand.length, autn.length);

			int appType = "usim".equals(app) ? TelephonyManager.APPTYPE_USIM
					: TelephonyManager.APPTYPE_ISIM;
			// falls back to the USIM if the ISIM gives no answer
			String response = tm.getIccAuthentication(appType,
					TelephonyManager.AUTHTYPE_EAP_AKA, Base64.encodeToString(body, Base64.NO_WRAP));
			// Only an ISIM request falls back to the USIM.
			if (response == null && appType == TelephonyManager.APPTYPE_ISIM)
				response = tm.getIccAuthentication(TelephonyManager.APPTYPE_USIM,
						TelephonyManager.AUTHTYPE_EAP_AKA, Base64.encodeToString(body, Base64.NO_WRAP));
			if (response == null)
				throw new Exception("getIccAuthentication failed");
			return akaJson(Base64.decode(response, Base64.DEFAULT));
		}

		@Override
		String describe() {
			return "TelephonyManager.getIccAuthentication";
		}
	}


	/** SIM access through ModemManager (AT+CCHO/CGLA). */
	static final class ViaModemManager extends SimAuth {

		private final ModemManager mm;

		ViaModemManager(ModemManager mm) { this.mm = mm; }

		@Override
		String imsi() { return mm.imsi(); }

		@Override
		String aka(String app, String randHex, String autnHex) throws Exception {
			return mm.aka(app, randHex, autnHex);
		}

		@Override
		String describe() {
			return "ModemManager (AT+CCHO/CGLA)";
		}
	}
}
