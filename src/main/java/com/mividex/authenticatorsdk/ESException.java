/*
 * Checked exception that carries one of the ESFIDOKey.ErrorCode values. Implementing that
 * interface lets code write ESException.COMMUNICATION_ERROR and similar names directly.
 */
package com.mividex.authenticatorsdk;

public class ESException extends Exception implements ESFIDOKey.ErrorCode {
    private int errorCode;

    // 用于SDK自行产生的异常
    public ESException(int errorCode) {
        super(ESException.getDefaultMessage(errorCode));
        this.errorCode = errorCode;
    }

    // 用于SDK告诉用户更详细的异常情况
    public ESException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private static String getDefaultMessage(int code) {
        // Only the three known codes get text. Any other code falls through to an empty message.
        switch (code) {
            case ESFIDOKey.ErrorCode.OPERATION_FAILED:
                return "Operation failed";
            case ESFIDOKey.ErrorCode.INVALID_PARAMETER:
                return "Invalid parameter!";
            case ESFIDOKey.ErrorCode.COMMUNICATION_ERROR:
                return "Communication error!";
        }
        return "";
    }
}
