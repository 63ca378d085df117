/*
 * Gives access to the timestamp bytes a command was built with.
 */
package com.mividex.authenticatorsdk.apdu;

public interface TimeStampProvider {
    byte[] getTimeStamp();
}
