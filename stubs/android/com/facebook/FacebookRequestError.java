/*
 * Stand-in for the Facebook SDK 3.x FacebookRequestError (com.facebook): the error of a failed
 * stand-in Request.
 */
package com.facebook;

public final class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
