package com.mividex.es_authenticator;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.KeyHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends KeyTestSupport {

    @Test
    public void nfcKeyListsItsAccounts() {
        key.put(true, false, 30, 6, false, "Example", "alice@example.com", "12345678901234567890".getBytes());
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Accounts", activity.toolbar.getTitle().toString());
        KeyHost.tapNfc(key);
        final RecyclerView list = activity.findViewById(R.id.rv_accounts);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView code = list.getChildAt(0).findViewById(R.id.tv_code);
        System.out.println("code " + code.getText());
    }
}
