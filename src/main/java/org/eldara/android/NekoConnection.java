package org.eldara.android;

import android.telecom.Connection;

/** One call of the core, by its call id, as Telecom sees it. */
final class NekoConnection extends Connection {
    private final String id;
    private final boolean incoming;
    private boolean answered;
    /** Ended from this side, so the core's ended event gives LOCAL. */
    private boolean local;

    NekoConnection(String id, boolean incoming) {
        this.id = id;
        this.incoming = incoming;
    }

    /** The core's events for this call (Native's event numbers). */
    void onNativeEvent(int ev, String text) {
        switch (ev) {
        case Native.EV_RINGING:
            setRingbackRequested(true);
            break;
        case Native.EV_ANSWERED:
            answered = true;
            setRingbackRequested(false);
            setActive();
            break;
        case Native.EV_ENDED:
            setDisconnected(Calls.cause(text, local, answered, incoming));
            Calls.remove(id);
            destroy();
            break;
        default:
            break;
        }
    }

    @Override
    public void onAnswer() {
        ImsService.callStarting();
        Native.answer(id);
    }

    @Override
    public void onReject() {
        local = true;
        Native.hangup(id, 603);
    }

    @Override
    public void onDisconnect() {
        local = true;
        // BYE for an answered call, CANCEL for one still being set up.
        Native.hangup(id, answered ? 200 : 487);
    }

    @Override
    public void onAbort() {
        onDisconnect();
    }
}
