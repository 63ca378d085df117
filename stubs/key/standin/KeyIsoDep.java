/*
 * Stand-in (with SecurityKey) for the hardware key over NFC: a shadow of IsoDep that hands the
 * app's APDUs to the key being held to the phone; taking the key away ends the connection.
 */
package standin;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class KeyIsoDep extends ShadowIsoDep {
    private SecurityKey key;
    private boolean connected;

    @Implementation
    @Override
    protected void connect() throws IOException {
        key = SecurityKey.current;
        if (key == null || !key.present) {
            throw new TagLostException();
        }
        connected = true;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        // a tag once lost stays lost, even when the key comes back
        connected &= key.present;
        return connected;
    }

    @Implementation
    @Override
    protected void close() {
        connected = false;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new TagLostException();
        }
        return key.process(data);
    }
}
