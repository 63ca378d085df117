/*
 * Runs the app from its manifest launch intent, loads a SecurityKey with accounts parsed from
 * otpauth URIs, presents it or not, and captures the resulting screen. After presenting, it polls
 * the main looper until the tip disappears or changes text, or 10 s pass, so the app's background
 * read has time to land. The window is then measured and laid out at a fixed pixel size before its
 * title, tip and account rows are printed and it is drawn into a bitmap.
 */
package com.mividex.es_authenticator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mividex.authenticatorsdk.ESOTPData;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.HashAlgorithm;
import com.mividex.authenticatorsdk.util.Base32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.KeyHost;
import standin.SecurityKey;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (./start.sh), not a test: the app as Android runs it (MyApplication, then the
 * manifest's launcher activity) on a phone with NFC on, with the stand-in key presented over NFC,
 * USB or not at all (-Dkey=nfc|usb|none) holding the given otpauth:// accounts (-Daccounts).
 * It prints what the screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

    @Test
    public void start() throws Exception {
        KeyHost.phoneWithNfc(true);
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is resolved from the package manager, so whichever activity the
        // manifest marks as launcher is the one started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        SecurityKey key = new SecurityKey();
        // The accounts property is split on whitespace; an empty property yields one empty string,
        // which the isEmpty check skips.
        for (String uri : System.getProperty("accounts", "").trim().split("\\s+")) {
            if (!uri.isEmpty()) {
                ESOTPData d = ESOTPData.createFromUri(uri);
                // Fields of each parsed URI map onto put: TOTP or not, SHA256 or not, period,
                // digits, issuer (null becomes ""), account and the Base32-decoded raw secret.
                key.put(d.getType() == ESOTPType.TOTP, d.getAlgorithm() == HashAlgorithm.SHA256, d.getPeriod(),
                        d.getDigits(), false, d.getIssuer() == null ? "" : d.getIssuer(), d.getAccount(),
                        Base32.decode(d.getSecret()));
            }
        }
        String how = System.getProperty("key", "nfc");
        TextView tips = activity.findViewById(R.id.tv_tips);
        if (!how.equals("none")) {
            String waiting = tips.getText().toString();
            if (how.equals("usb")) {
                KeyHost.plugUsb(key);
            } else {
                KeyHost.tapNfc(key);
            }
            // The text captured before presenting is the reference: polling stops once the tip is
            // hidden or reads differently, or after 10 s.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end
                    && tips.getVisibility() == View.VISIBLE && tips.getText().toString().equals(waiting)) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        // One more idle runs pending work, and is the only idling when the key is not presented at
        // all.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // 540 x 960 px is the configured w360dp-h640dp at hdpi's 1.5 scale: 360 * 1.5 = 540 and
        // 640 * 1.5 = 960.
        window.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 540, 960);
        System.out.println("Title: " + ((BaseActivity) activity).toolbar.getTitle());
        System.out.println("Tip:   " + (tips.getVisibility() == View.VISIBLE ? tips.getText() : "(none)"));
        RecyclerView list = activity.findViewById(R.id.rv_accounts);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView issuer = row.findViewById(R.id.tv_issuer);
            // Children without an issuer view are skipped, so only rows that carry issuer, account
            // and code views are printed.
            if (issuer != null) {
                System.out.println("Row:   " + issuer.getText() + " | "
                        + ((TextView) row.findViewById(R.id.tv_account)).getText() + " | "
                        + ((TextView) row.findViewById(R.id.tv_code)).getText());
            }
        }
        Bitmap picture = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/start.png");
        // The PNG is written relative to the working directory, and try-with-resources closes the
        // stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved: " + png.getPath());
    }
}
