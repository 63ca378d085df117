/*
 * Runnable that reports an operation timeout to the single process listener it was built with, and
 * does nothing when that listener is null.
 */
package com.mividex.authenticatorsdk;

final class OperationTimeoutNotifier implements Runnable {

    private ESFIDOKeyImpl keyImpl;
    private ESProcessListener listener;

    OperationTimeoutNotifier(ESFIDOKeyImpl keyImpl, ESProcessListener listener) {
        this.keyImpl = keyImpl;
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener != null) {
            this.listener.onOperationTimeout();
        }
    }

}
