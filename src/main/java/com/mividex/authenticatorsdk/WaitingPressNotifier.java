/*
 * Runnable that calls onWaitingPress on the single process listener it holds, and skips the call
 * when that listener is null.
 */
package com.mividex.authenticatorsdk;

final class WaitingPressNotifier implements Runnable {

    private ESFIDOKeyImpl keyImpl;
    private ESProcessListener listener;

    WaitingPressNotifier(ESFIDOKeyImpl keyImpl, ESProcessListener listener) {
        this.keyImpl = keyImpl;
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener != null) {
            this.listener.onWaitingPress();
        }
    }

}
