package com.meldebex.mobile.gps.pipenetwork.util;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an
 * associated IabResult (an error). To get the error that caused this exception, use getResult().
 */
public class IabException extends Exception{
    IabResult mResult;

    public IabException(IabResult r) {
        // Delegates with a null cause, so getCause() returns null for this form.
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        // The message is taken from the result, so r must not be null.
        super(r.getMessage(), cause);
        this.mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}
