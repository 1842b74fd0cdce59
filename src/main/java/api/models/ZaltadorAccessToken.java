/*
 * Holds a token response: the access and refresh tokens plus expiry, scope and type, with
 * getFields listing those five field names as one comma-separated string. toString yields the bare
 * access token, so concatenating the object into a string inserts the token itself.
 */
package api.models;

public class ZaltadorAccessToken extends ZaltadorBaseModel {

    String access_token;
    int expires_in;
    String refresh_token;
    String scope;
    String token_type;

    //=======================
    //
    // Construct
    //
    //=======================
    public ZaltadorAccessToken() {

    }

    //=======================
    //
    // Methods
    //
    //=======================
    @Override
    public String toString() {
        return access_token;
    }

    public String getAccessToken() {
        return access_token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public static String getFields() {
        return "access_token,expires_in,token_type,scope,refresh_token";
    }

}
