/*
 * Sends one command and returns its parsed response; failures surface as ESException.
 */
package com.mividex.authenticatorsdk.apdu;

import com.mividex.authenticatorsdk.ESException;

public interface CommandTransmitter {
    ApduResponse transmit(ApduCommand command) throws ESException;
}
