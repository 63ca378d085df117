package com.mividex.authenticatorsdk;

import com.mividex.authenticatorsdk.transport.Transport;
import com.mividex.authenticatorsdk.transport.TransportType;

final class TransportCallback implements Transport.TransportListener {
    final ESFIDOKeyImpl owner;

    TransportCallback(ESFIDOKeyImpl impl) {
        owner = impl;
    }

    @Override
    public final void onConnected()
    {
        //only init the channel when connected
        owner.apduChannel.setTransport(owner.transport);
        if (owner.transport.getTransportType() == TransportType.NFC) {
            owner.selectAID();
        }

        owner.mUIHandler.post(new ConnectedNotifier(this));
    }

    @Override
    public final void onDisconnected()
    {
        owner.mUIHandler.post(new DisconnectedNotifier(this));
    }

    @Override
    public final void onStateChanged()
    {
        // the key was presented again while connected: the channel starts afresh (a new key
        // agreement), and listeners are not told
        owner.apduChannel.setTransport(owner.transport);
    }
}
