package org.eldara.android;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * The calling account's ConnectionService: Telecom asks it for the connection of an incoming call
 * that Calls reported, or of a number the user dialled.
 */
public final class NekoConnectionService extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        Bundle extras = request.getExtras();
        String id = extras.getString(Calls.EXTRA_CALL_ID);
        NekoConnection c = new NekoConnection(id, true);
        c.setAddress(Uri.fromParts("tel", number(extras.getString(Calls.EXTRA_PEER)), null),
            TelecomManager.PRESENTATION_ALLOWED);
        c.setCallerDisplayName(extras.getString("name"), TelecomManager.PRESENTATION_ALLOWED);
        c.setRinging();
        Calls.put(id, c);
        return c;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        // Nobody will answer: the core's call is ended as Calls.dispatch does.
        Native.hangup(request.getExtras().getString(Calls.EXTRA_CALL_ID), 480);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        String id = Native.call(Calls.sipUri(request.getAddress()));
        if (id == null)
            return Connection.createFailedConnection(
                new DisconnectCause(DisconnectCause.ERROR, "IMS is not registered"));
        NekoConnection c = new NekoConnection(id, false);
        c.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        c.setDialing();
        Calls.put(id, c);
        ImsService.callStarting();
        return c;
    }

    /** The user part of a SIP or tel URI: "sip:+15551234567@host;user=phone" gives +15551234567. */
    static String number(String peer) {
        if (peer == null)
            return "";
        return peer.replaceFirst("^(sips?|tel):", "").split("[@;]", 2)[0];
    }
}
