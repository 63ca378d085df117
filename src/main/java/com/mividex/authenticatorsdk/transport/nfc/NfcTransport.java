package com.mividex.authenticatorsdk.transport.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.mividex.authenticatorsdk.transport.Transport;
import com.mividex.authenticatorsdk.transport.TransportType;

import java.io.IOException;

/**
 * Transport interface over NFC for APDU exchange with a smart card
 */
public class NfcTransport implements Transport {
  private final Runnable monitor = new NfcConnectionMonitor(this);


  /**
   * Connected tag
   */
  IsoDep isoDep;
  TransportListener listener;
  private int failedConnects;

  /**
   * Wraps the given tag as {@link IsoDep}.
   *
   * @param tag The tag need to be converted to {@link IsoDep}
   * @throws IllegalArgumentException if the tag does not support {@link IsoDep}
   */
  public NfcTransport(Tag tag) {
    isoDep = IsoDep.get(tag);
    if (isoDep == null) {
      throw new IllegalArgumentException("Failed to get an instance of IsoDep for the given tag");
    }
  }

  /**
   * Establish connection with smart card
   *
   * @throws IOException if the connection fails
   */
  @Override
  public final void open(TransportListener listener) throws IOException {
    this.listener = listener;
    try {
      isoDep.connect();
      failedConnects = 0;
      if (this.listener != null) {
        this.listener.onConnected();
      }
      isoDep.setTimeout(10000);
      new Thread(monitor).start();
    } catch (IOException e) {
      failedConnects++;
      throw e;
    }
  }

  @Override
  public final boolean isConnected() {
    if (isoDep == null) {
      return false;
    }
    try {
      return isoDep.isConnected();
    } catch (SecurityException e) {
      return false;
    }
  }

  @Override
  public final TransportType getTransportType() {
    return TransportType.NFC;
  }

  @Override
  public final byte[] transceive(byte[] pdu) throws IOException {
    return isoDep.transceive(pdu);
  }

}
