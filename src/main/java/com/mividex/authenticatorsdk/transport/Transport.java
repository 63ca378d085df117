/*
 * Common contract for NFC and USB links: open with a connection listener, then exchange raw byte
 * PDUs through transceive.
 */
package com.mividex.authenticatorsdk.transport;

import java.io.IOException;

public interface Transport  {

  void open(TransportListener listener) throws IOException;

  boolean isConnected();

  byte[] transceive(byte[] pdu) throws IOException;

  TransportType getTransportType();

  public static interface TransportListener {

    void onConnected();

    void onDisconnected();

    void onStateChanged();
  }

}
