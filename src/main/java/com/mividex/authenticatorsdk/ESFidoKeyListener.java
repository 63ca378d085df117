/*
 * Callbacks for key arrival over USB or NFC, and for transport connect and disconnect.
 */
package com.mividex.authenticatorsdk;

import android.nfc.Tag;

import com.mividex.authenticatorsdk.transport.TransportType;

public interface ESFidoKeyListener {
    void onFidoKeyInUSB();

    void onFidoKeyInNFC(Tag nfcTag);

    void onConnected(TransportType transportType);

    void onDisconnected();
}
