// Stand-in for the phone's social network client library (com.htc.socialnetwork): its error.
package com.htc.socialnetwork;

public class SocialNetworkException extends Exception {
    private final int mErrorCode;

    public SocialNetworkException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + mErrorCode + ")";
    }
}
