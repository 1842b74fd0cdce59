// Stand-in for the Facebook SDK's Graph API response, a sign-in and ads service that can't be had here: the code only receives it.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
