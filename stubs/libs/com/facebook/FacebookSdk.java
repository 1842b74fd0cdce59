// Stand-in for the Facebook SDK, a sign-in and ads service that can't be had here: the stand-in needs no set-up and always logs.
package com.facebook;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }

    public static void fullyInitialize() {
    }
}
