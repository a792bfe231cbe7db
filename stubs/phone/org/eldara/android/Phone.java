package org.eldara.android;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * The start command: the app under Robolectric as its Android host, with this class standing in
 * for the phone's user, its Telecom and the network's side of calls. Arguments: imsi=, number=,
 * pcscf= (comma-separated), iface=, address=. Commands, one a line on standard input:
 * start, stop, dial NUMBER, incoming NUMBER [NAME], answer, reject, hangup (the user);
 * ringing, answered, ended STATUS TEXT (the network's answer to the current call); quit.
 */
public final class Phone {
    public static void main(String[] args) {
        // The session runs in Robolectric's sandbox, which sees system properties, not our fields.
        System.setProperty("eldara.phone.args", String.join("\n", args));
        Result r = new JUnitCore().run(Session.class);
        for (Failure f : r.getFailures())
            System.out.println("host failed: " + f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        private final PhoneHost host = new PhoneHost();
        private View screen;
        private int shown;
        private Connection call;
        private String callId;
        private int incoming;

        @Test
        public void run() throws Exception {
            for (String a : System.getProperty("eldara.phone.args", "").split("\n")) {
                String[] kv = a.split("=", 2);
                if (kv.length == 2)
                    PhoneHost.class.getDeclaredField(kv[0]).set(host, kv[1]);
            }
            host.sim();
            screen = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getWindow().getDecorView();
            show();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split("\\s+", 2);
                String arg = w.length > 1 ? w[1] : "";
                if (w[0].equals("quit"))
                    break;
                if (!w[0].isEmpty()) {
                    System.out.println("> " + line.trim());
                    command(w[0], arg);
                    show();
                }
            }
            if (ImsService.running()) {
                press("Stop");
                host.settle(false);
            }
        }

        private void command(String cmd, String arg) throws Exception {
            TelecomManager tm = host.app.getSystemService(TelecomManager.class);
            ShadowTelecomManager telecom = shadowOf(tm);
            switch (cmd) {
            case "start", "stop" -> {
                press(cmd.equals("start") ? "Start" : "Stop");
                host.settle(cmd.equals("start"));
                return;
            }
            case "dial" -> {
                Bundle extras = new Bundle();
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, Calls.handle(host.app));
                tm.placeCall(Uri.fromParts("tel", arg, null), extras);
                track(telecom.allowOutgoingCall(telecom.getLastOutgoingCall()));
            }
            case "incoming" -> {
                if (Native.host == null) {
                    System.out.println("no call: IMS is not running");
                    return;
                }
                String[] w = arg.split("\\s+", 2);
                String id = "in-" + ++incoming;
                Native.host.onCall(Native.EV_INCOMING, id, "sip:" + w[0] + "@" + Calls.domain,
                    w.length > 1 ? w[1] : null, null);
                host.pump(() -> telecom.getAllIncomingCalls().size() >= incoming, 5);
                track(telecom.allowIncomingCall(telecom.getLastIncomingCall()));
            }
            case "answer" -> call.onAnswer();
            case "reject" -> call.onReject();
            case "hangup" -> call.onDisconnect();
            case "ringing", "answered", "ended" -> {
                int ev = cmd.equals("ringing") ? Native.EV_RINGING
                    : cmd.equals("answered") ? Native.EV_ANSWERED : Native.EV_ENDED;
                if (Native.host != null && callId != null)
                    Native.host.onCall(ev, callId, null, null, arg);
            }
            default -> System.out.println("unknown command " + cmd);
            }
            host.pump(() -> false, 0);
        }

        private void track(Connection c) throws Exception {
            call = c;
            callId = PhoneHost.callId(c);
        }

        private void press(String label) {
            for (View v : PhoneHost.views(screen))
                if (v instanceof Button b && b.getText().toString().equals(label))
                    b.performClick();
        }

        /** Prints what the screen shows, the notification and the current call. */
        private void show() {
            List<String> texts = new ArrayList<>();
            for (View v : PhoneHost.views(screen))
                if (v instanceof TextView t)
                    texts.add(t.getText().toString());
            // The screen: summary, button, status log.
            System.out.println("screen: " + texts.get(0) + "  [" + texts.get(1) + "]");
            String[] log = texts.get(2).isEmpty() ? new String[0] : texts.get(2).split("\n");
            if (log.length < shown)
                shown = 0;
            for (int i = shown; i < log.length; i++)
                System.out.println("  status: " + log[i]);
            shown = log.length;
            System.out.println("notification: " + host.notification());
            if (call != null)
                System.out.println("call: " + Connection.stateToString(call.getState())
                    + (call.isRingbackRequested() ? " (remote ringing)" : "")
                    + (call.getAddress() != null ? " " + call.getAddress().getSchemeSpecificPart() : "")
                    + (call.getCallerDisplayName() != null ? " \"" + call.getCallerDisplayName() + "\"" : "")
                    + (call.getDisconnectCause() != null ? ", ended: " + String.valueOf(call.getDisconnectCause())
                        .replaceAll(".*Code: \\((\\w+)\\).*Reason: \\(([^)]*)\\).*", "$1 $2").trim() : ""));
        }
    }
}
