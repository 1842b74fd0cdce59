// Stand-in for the Facebook SDK's log categories, a sign-in and ads service that can't be had here.
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
