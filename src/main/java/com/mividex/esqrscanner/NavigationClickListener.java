/*
 * Finishes the scanner with RESULT_CANCELED and no data when the platform Toolbar's navigation
 * icon is clicked.
 */
package com.mividex.esqrscanner;

import android.app.Activity;
import android.view.View;

final class NavigationClickListener implements View.OnClickListener {
    private QRScannerActivity activity;

    NavigationClickListener(QRScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
