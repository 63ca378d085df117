/*
 * Runnable that tells each non-null listener of the owner, reached through the given callback,
 * that a connection was made, passing the transport type read from the owner's transport at run
 * time.
 */
package com.mividex.authenticatorsdk;

import com.mividex.authenticatorsdk.transport.TransportType;

final class ConnectedNotifier implements Runnable {

    private TransportCallback manager;

    ConnectedNotifier(TransportCallback manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        for (ESFidoKeyListener listener : manager.owner.listeners) {
            if (listener != null) {
                TransportType comm = manager.owner.transport.getTransportType();
                listener.onConnected(comm);
            }
        }
    }
}
