/*
 * Watches an NFC connection on its own thread, which each successful NfcTransport.open starts. It
 * polls isConnected every 500 ms, then closes the IsoDep and, if a listener is set, calls
 * onDisconnected even when closing failed. Close errors whose message reports a permission denial
 * for an out-of-date tag are not printed.
 */
package com.mividex.authenticatorsdk.transport.nfc;

final class NfcConnectionMonitor implements Runnable {

    private NfcTransport transport;

    NfcConnectionMonitor(NfcTransport transport) {
        this.transport = transport;
    }

    @Override
    public final void run() {
        try {
            while (transport.isConnected()) {
                try {
                    // An interrupt is ignored, so the thread keeps polling until the link drops.
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
            if (transport.isoDep != null) {
                transport.isoDep.close();
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("Permission Denial") && e.getMessage().contains("out of date")) {
                // a tag that went out of date: the connection ended as usual, nothing to report
            } else {
                e.printStackTrace();
            }
        }
        if (transport.listener != null) {
            transport.listener.onDisconnected();
        }
    }
}
