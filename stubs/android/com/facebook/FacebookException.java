/*
 * Stand-in for the Facebook SDK 3.x FacebookException (com.facebook): what a failed sign-in or
 * request reports.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
