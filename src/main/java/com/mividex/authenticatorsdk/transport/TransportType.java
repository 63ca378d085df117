/*
 * Names the physical link a Transport reports through getTransportType.
 */
package com.mividex.authenticatorsdk.transport;

public enum TransportType {
  NFC, USB
}
