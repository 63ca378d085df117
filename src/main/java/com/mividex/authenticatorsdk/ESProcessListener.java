package com.mividex.authenticatorsdk;

public interface ESProcessListener {
    /**
     * Call this to inform the operation timeout, if it takes too much time
     */
    void onOperationTimeout();

    /**
     * Call this to inform user to press the fidokey's button to do next operation.
     */
    void onWaitingPress();
}
