/*
 * Stand-in for the Facebook SDK 3.x Response (com.facebook): what a stand-in Request answers
 * besides its user(s); getError() is null on success.
 */
package com.facebook;

public class Response {

    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
