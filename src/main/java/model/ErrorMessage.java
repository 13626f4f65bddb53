/*
 * Carries an error code and message, with a severity label derived from a byte.
 */
package model;

import java.util.Observable;

public class ErrorMessage extends Observable {

    private String mSeverity;
    private int mErrorCode;
    private String mMessage;


    public ErrorMessage(byte severity, int code, String msg) {

        // Severity 0 maps to Warning, 1 to Error and any other value to an empty label, so the
        // severity is never null.
        if (severity == 0) {
            mSeverity = "Warning";
        } else if (severity == 1) {
            mSeverity = "Error";
        } else {
            mSeverity = "";
        }

        mErrorCode = code;
        mMessage = msg;


    }

    public String getSeverity() {
        return mSeverity;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
