/*
 * Runnable posted by the NFC tag callback that hands the discovered tag to each non-null listener
 * of the key reached through that callback.
 */
package com.mividex.authenticatorsdk;

import android.nfc.Tag;

final class NfcTagNotifier implements Runnable {

    private Tag tag;
    private NfcTagCallback callback;

    NfcTagNotifier(NfcTagCallback callback, Tag tag) {
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public final void run() {
        for (ESFidoKeyListener listener : callback.keyImpl.listeners) {
            if (listener != null) {
                listener.onFidoKeyInNFC(tag);
            }
        }
    }

}
