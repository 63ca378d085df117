/*
 * Sends APDU commands over a Transport and returns the parsed ApduResponse. For a command that
 * reports hasResponse, its data is first encrypted by the SecureChannel and prefixed with the
 * app's 64-byte public key. For a command that also provides a timestamp, a response split into
 * parts is collected by repeatedly sending an extended SetDataCommand. setTransport must be called
 * before transmit. Each call to setTransport replaces the secure channel, so the next encrypted
 * command starts a new key agreement.
 */
package com.mividex.authenticatorsdk;

import com.mividex.authenticatorsdk.apdu.ApduCommand;
import com.mividex.authenticatorsdk.apdu.ApduResponse;
import com.mividex.authenticatorsdk.apdu.CommandTransmitter;
import com.mividex.authenticatorsdk.apdu.TimeStampProvider;
import com.mividex.authenticatorsdk.apdu.otp.SetDataCommand;
import com.mividex.authenticatorsdk.transport.Transport;
import com.mividex.authenticatorsdk.util.ByteArrayWriter;

import java.io.IOException;

final class ApduChannel implements CommandTransmitter {
    private Transport transport;

    private SecureChannel secureChannel;

    final void setTransport(Transport transport) {
        this.transport = transport;
        // A new SecureChannel has no session key, so its first encrypt runs the key agreement back
        // through this channel's transmit.
        secureChannel = new SecureChannel(this);
    }

    @Override
    public final ApduResponse transmit(ApduCommand command) throws ESException {
        // A missing or disconnected transport fails before any byte is sent, and the command's
        // data is left unchanged.
        if (transport == null || !transport.isConnected())
            throw new ESException(ESException.COMMUNICATION_ERROR);

        try {
            if (command.hasResponse()) {
                // encrypt may itself transmit the agreement command and create the app key pair,
                // so getPublicKey is only read after this call returns.
                byte[] encrypted = secureChannel.encrypt(command.getData());
                // the app's public key is sent in front of the encrypted data
                byte[] plain = new byte[64 + encrypted.length];
                System.arraycopy(secureChannel.getPublicKey(), 0, plain, 0, 64);
                System.arraycopy(encrypted, 0, plain, 64, encrypted.length);
                command.setData(plain);
            }

            byte[] response = transport.transceive(command.getBytes());

            ApduResponse result = new ApduResponse(response);

            // Only commands carrying a timestamp can be answered in several parts;
            // processChainedResponse rewrites result in place.
            if (command instanceof TimeStampProvider) {
                processChainedResponse((TimeStampProvider) command, result);
            }

            return result;
        } catch (IOException e) {
            throw new ESException(ESException.COMMUNICATION_ERROR, e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new ESException(ESException.OPERATION_FAILED, e.getMessage());
        }
    }

    /**
     * A response longer than two bytes whose first byte has bit 0x80 set means another part
     * follows. Each part's response data is appended, and the last part's status word is added at
     * the end. Example: a first part flagged 0x80 with data A, then a final part with data B and
     * status word S, leaves raw data A+B+S.
     */
    private void processChainedResponse(TimeStampProvider provider, ApduResponse result) throws IOException {
        byte[] responseBytes = result.getRawData();
        // A two-byte response holds only a status word, so it never asks for another part.
        boolean more = responseBytes.length > 2 && (responseBytes[0] & 0x80) == 0x80;
        ByteArrayWriter baWriter = new ByteArrayWriter();
        SetDataCommand cmd = new SetDataCommand(provider.getTimeStamp());
        cmd.setExtended();
        while (more) {
            // The same ApduResponse object is reused to parse each part before its data is
            // appended.
            result.setRawData(responseBytes);
            baWriter.write(result.getResponseData());
            responseBytes = transport.transceive(cmd.getBytes());
            more = responseBytes.length > 2 && (responseBytes[0] & 0x80) == 0x80;
        }
        result.setRawData(responseBytes);

        baWriter.write(result.getResponseData());
        byte[] rspData = baWriter.toByteArray();
        byte[] statusWord = result.getStatusWord();

        byte[] data = new byte[rspData.length + statusWord.length];
        System.arraycopy(rspData, 0, data, 0, rspData.length);
        System.arraycopy(statusWord, 0, data, rspData.length, statusWord.length);
        result.setRawData(data);
    }
}
