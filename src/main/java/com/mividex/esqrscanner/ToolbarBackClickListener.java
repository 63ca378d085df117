/*
 * Gives the back button of the hand-built pre-Lollipop title bar the same behaviour: finish with
 * RESULT_CANCELED and no data.
 */
package com.mividex.esqrscanner;

import android.app.Activity;
import android.view.View;

final class ToolbarBackClickListener implements View.OnClickListener {
    private QRScannerActivity activity;

    ToolbarBackClickListener(QRScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
