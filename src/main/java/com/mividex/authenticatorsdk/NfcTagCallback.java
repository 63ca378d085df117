/*
 * Handles NFC tag discovery: a key that is already connected only reports a state change, while
 * otherwise, if a listener collection exists, a notifier carrying the tag is posted to the UI
 * handler.
 */
package com.mividex.authenticatorsdk;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

final class NfcTagCallback implements NfcAdapter.ReaderCallback {

    final ESFIDOKeyImpl keyImpl;

    NfcTagCallback(ESFIDOKeyImpl keyImpl) {
        this.keyImpl = keyImpl;
    }

    @Override
    public final void onTagDiscovered(Tag tag) {
        if (keyImpl.isConnected()) {
            keyImpl.stateChangeListener.onStateChanged();
        } else if (keyImpl.listeners == null) {
            return;
        } else {
            keyImpl.mUIHandler.post(new NfcTagNotifier(this, tag));
        }
    }

}
