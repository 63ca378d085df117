package com.mividex.es_authenticator;

import android.os.Looper;

import com.mividex.authenticatorsdk.ESFIDOKeyImpl;

import org.junit.Before;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.concurrent.Callable;

import standin.KeyHost;
import standin.SecurityKey;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a new SDK singleton, a phone with NFC on and a fresh stand-in key.
 */
public abstract class KeyTestSupport {
    protected SecurityKey key;

    @Before
    public void newKey() {
        ReflectionHelpers.setStaticField(ESFIDOKeyImpl.class, "instance", null);
        key = new SecurityKey();
        SecurityKey.current = key;
        KeyHost.phoneWithNfc(true);
        // a phone that has been up for a while, as animations expect
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
    }

    /** A key that refuses the key agreement that an add starts with. */
    protected static SecurityKey refusingKeyAgreement() {
        return new SecurityKey() {
            @Override
            public synchronized byte[] process(byte[] apdu) {
                return apdu[2] == 1 ? new byte[]{0x69, (byte) 0x85} : super.process(apdu);
            }
        };
    }

    /** Runs the main looper until the app's background work has made the condition true. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }
}
