/*
 * Runnable that calls onDisconnected on each listener of the owner reached through the given
 * callback, skipping null entries in the collection.
 */
package com.mividex.authenticatorsdk;

final class DisconnectedNotifier implements Runnable {

    private TransportCallback manager;

    DisconnectedNotifier(TransportCallback manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        for (ESFidoKeyListener listener : manager.owner.listeners) {
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

}
