// Stand-in for the Facebook SDK's error, a sign-in and ads service that can't be had here.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
