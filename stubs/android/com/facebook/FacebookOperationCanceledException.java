/*
 * Stand-in for the Facebook SDK 3.x FacebookOperationCanceledException (com.facebook): what the
 * session callback gets when the sign-in is cancelled (see Session).
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
