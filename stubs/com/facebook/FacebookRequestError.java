package com.facebook;

/** Stand-in for the Facebook SDK 3.x API (see FacebookStandIn): why a Graph request failed. */
public final class FacebookRequestError {
    private final String mMessage;
    private final Exception mException;

    public FacebookRequestError(String message) {
        mMessage = message;
        mException = new Exception(message);
    }

    public String getErrorMessage() {
        return mMessage;
    }

    /**
     * Wraps the message in a plain Exception here, where the SDK gives a FacebookException.
     */
    public Exception getException() {
        return mException;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{" + mMessage + "}";
    }
}
