/*
 * Adapts the USB transport's waiting-press callback: each time the transport signals a wait for a
 * press, the key dispatches that event to the stored process listener.
 */
package com.mividex.authenticatorsdk;

import com.mividex.authenticatorsdk.transport.usb.UsbTransport;

final class WaitingPressLogDispatcher implements UsbTransport.TransportListener {

    private ESFIDOKeyImpl keyImpl;
    private ESProcessListener listener;

    WaitingPressLogDispatcher(ESFIDOKeyImpl keyImpl, ESProcessListener listener) {
        this.keyImpl = keyImpl;
        this.listener = listener;
    }

    @Override
    public final void onWaitingPress() {
        keyImpl.dispatchWaitingPressEvent(listener);
    }

}
