package org.eldara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

// Calls through Telecom, the core and Calls' rules.
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final PhoneHost host = new PhoneHost();
    private final TelecomManager tm = host.app.getSystemService(TelecomManager.class);
    private final ShadowTelecomManager telecom = shadowOf(tm);

    private void register() throws Exception {
        SimCard.isim = true;
        SimCard.answers = true;
        host.sim();
        ImsService.start(host.app);
        assertTrue(host.settle(true));
        assertEquals("registered", ImsService.summary());
    }

    @After
    public void tearDown() throws Exception {
        ImsService.stop(host.app);
        host.settle(false);
    }

    private Connection incoming(String id) throws Exception {
        Native.host.onCall(Native.EV_INCOMING, id, "sip:+15557654321@" + Calls.domain + ";user=phone", "Alice", null);
        assertTrue(host.pump(() -> telecom.getLastIncomingCall() != null, 5));
        return telecom.allowIncomingCall(telecom.getLastIncomingCall());
    }

    private Connection dial(String number) {
        Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, Calls.handle(host.app));
        tm.placeCall(Uri.fromParts("tel", number, null), extras);
        return telecom.allowOutgoingCall(telecom.getLastOutgoingCall());
    }

    private void network(int ev, String id, String text) {
        Native.host.onCall(ev, id, null, null, text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int cause(Connection c) {
        return c.getDisconnectCause().getCode();
    }

    @Test
    public void anIncomingCallRingsIsAnsweredAndHungUp() throws Exception {
        register();
        Connection c = incoming("in-1");
        assertEquals(Connection.STATE_RINGING, c.getState());
        assertEquals("+15557654321", c.getAddress().getSchemeSpecificPart());
        assertEquals("Alice", c.getCallerDisplayName());
        c.onAnswer();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Connection.STATE_ACTIVE, c.getState());
        c.onDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Connection.STATE_DISCONNECTED, c.getState());
        assertEquals(DisconnectCause.LOCAL, cause(c));
    }

    @Test
    public void anIncomingCallIsRejected() throws Exception {
        register();
        Connection c = incoming("in-2");
        c.onReject();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DisconnectCause.LOCAL, cause(c));
        // A later event for the ended call is dropped.
        network(Native.EV_ANSWERED, "in-2", null);
        assertEquals(Connection.STATE_DISCONNECTED, c.getState());
    }

    @Test
    public void aDialledCallRingsIsAnsweredThenEndsRemotely() throws Exception {
        register();
        Connection c = dial("(555) 123-4567");
        assertEquals(Connection.STATE_DIALING, c.getState());
        String id = PhoneHost.callId(c);
        network(Native.EV_RINGING, id, null);
        assertTrue(c.isRingbackRequested());
        network(Native.EV_ANSWERED, id, null);
        assertEquals(Connection.STATE_ACTIVE, c.getState());
        network(Native.EV_ENDED, id, "BYE");
        assertEquals(DisconnectCause.REMOTE, cause(c));
    }

    @Test
    public void aDialledCallEndsBusyOrIsHungUpWhileDialling() throws Exception {
        register();
        Connection busy = dial("5551112222");
        network(Native.EV_ENDED, PhoneHost.callId(busy), "486 Busy Here");
        assertEquals(DisconnectCause.BUSY, cause(busy));
        Connection c = dial("5551113333");
        c.onDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DisconnectCause.LOCAL, cause(c));
    }

    @Test
    public void dialingWhileNotRegisteredFails() {
        Connection c = dial("5551234567");
        assertEquals(Connection.STATE_DISCONNECTED, c.getState());
        assertEquals(DisconnectCause.ERROR, cause(c));
    }

    @Test
    public void sipUriOfADialledAddress() {
        Calls.domain = "ims.example.org";
        assertEquals("sip:+15551234567@ims.example.org;user=phone", Calls.sipUri(Uri.parse("tel:(555) 123-4567")));
        assertEquals("sip:+15551234567@ims.example.org;user=phone", Calls.sipUri(Uri.parse("tel:1-555-123-4567")));
        assertEquals("sip:+442079460000@ims.example.org;user=phone", Calls.sipUri(Uri.parse("tel:+44 20 7946 0000")));
        assertEquals("sip:*86@ims.example.org;user=phone", Calls.sipUri(Uri.fromParts("tel", "*86", null)));
        assertEquals("sip:alice@example.com", Calls.sipUri(Uri.parse("sip:alice@example.com")));
        assertEquals("sip:alice@ims.example.org", Calls.sipUri(Uri.parse("sip:alice")));
    }

    @Test
    public void causeOfAnEndedCall() {
        assertEquals(DisconnectCause.LOCAL, Calls.cause("486 Busy Here", true, false, true).getCode());
        assertEquals(DisconnectCause.BUSY, Calls.cause("486 Busy Here", false, false, true).getCode());
        assertEquals(DisconnectCause.BUSY, Calls.cause("600 Busy Everywhere", false, false, false).getCode());
        assertEquals(DisconnectCause.MISSED, Calls.cause("487 Request Terminated", false, false, true).getCode());
        assertEquals(DisconnectCause.ERROR, Calls.cause("404 Not Found", false, false, false).getCode());
        assertEquals(DisconnectCause.REMOTE, Calls.cause("404 Not Found", false, true, false).getCode());
        assertEquals(DisconnectCause.REMOTE, Calls.cause("4860 odd", false, false, false).getCode());
        assertEquals(DisconnectCause.REMOTE, Calls.cause(null, false, false, false).getCode());
        assertEquals(DisconnectCause.BUSY, Calls.cause(" 486 ", false, false, false).getCode());
    }
}
