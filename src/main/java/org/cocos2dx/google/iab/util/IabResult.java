package org.cocos2dx.google.iab.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success by
 * calling {@link #isSuccess()}.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    /**
     * An empty or blank message is replaced by the description of the code alone; otherwise the
     * description is appended, e.g. "Canceled (response: ...)".
     */
    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public String getMessage() {
        // Never returns null, so callers can concatenate without checks.
        return mMessage == null ? "" : mMessage;
    }
    public int getResponse() { return mResponse; }
    /**
     * Only response 0 counts as success; every other code, negative ones included, is failure.
     */
    public boolean isSuccess() { return mResponse == 0; }
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
