/*
 * Wraps a food-ordering server's HTTP API for an Android app. Each public request method builds
 * form parameters, picks an endpoint through buildUrl, and sends the call through the shared
 * static OkHttp client using get, post, patch or delete. Calls are enqueued, so results arrive
 * later through an anonymous ZaltadorJsonHttpResponseHandler. That handler copies its status code
 * onto the caller's ZaltadorApiResponseHandler and then either turns the JSON into a model with
 * the shared Gson instance or forwards the failure. getBaseParams adds the platform, app version
 * and stored access token, read from Data at call time, to the requests built here, except the
 * place-details lookup. API_URL holds the base domain and is set by the constructors, setDomain
 * and setDomainDefault; every URL is built from whatever it holds when the method runs.
 */
package api;

import android.os.Handler;
import android.text.TextUtils;

import api.models.ZaltadorAccessToken;
import api.models.ZaltadorAddress;
import api.models.ZaltadorDeliveryPerson;
import api.models.ZaltadorDishEnvelope;
import api.models.ZaltadorGooglePlaceDetails;
import api.models.ZaltadorInvoiceData;
import api.models.ZaltadorMapsAutocompleteResult;
import api.models.ZaltadorOfferResponse;
import api.models.ZaltadorOrder;
import api.models.ZaltadorOrderInputDish;
import api.models.ZaltadorPaymentCreditCardsResponse;
import api.models.ZaltadorPaymentResponse;
import api.models.ZaltadorPaymentToken;
import api.models.ZaltadorPromoValidationResponse;
import api.models.ZaltadorReferralData;
import api.models.ZaltadorTimeslot;
import api.models.ZaltadorTimeslotResponse;
import api.models.ZaltadorUser;
import api.models.YellowsResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import fragments.orderutils.YellowsOrderData;

import global.Data;
import global.ZaltadorLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Non-final, with protected constructors, URL fields and request helpers, so a subclass can swap
 * the endpoints or reuse get, post, patch and delete with its own parameters.
 */
public class ZaltadorApi {
    /**
     * One OkHttpClient serves every instance: each request method enqueues or executes its call on
     * it, so its configuration applies to all endpoints alike.
     */
    private static OkHttpClient client = new OkHttpClient();
    private static final String TAG = "ZALTADOR_ZaltadorApi";
    /**
     * Scheme and host with no trailing slash, prefixed to every URL built here. A later setDomain
     * redirects all later requests of this instance; calls already enqueued keep the URL they were
     * built with.
     */
    private String API_URL = "https://www.food-service.example";

    /**
     * These two flags decide the domain, both in the constructor and in setDomainDefault.
     */
    boolean isDevel = false;
    boolean isLocal = false;

    /**
     * Only the devel, non-local pair changes the domain here. A local devel instance keeps the
     * production value of API_URL until setDomainDefault picks the emulator address.
     */
    protected ZaltadorApi(boolean isDevel, boolean isLocal) {
        super();
        this.isDevel = isDevel;
        this.isLocal = isLocal;

        if (this.isDevel && !this.isLocal) {
            this.setDomain("https://devel.food-service.example");
        }
    }

    protected ZaltadorApi(boolean isDevel) {
        this(isDevel, false);
    }

    /**
     * Accepts only a value that starts with "http", which lets both http and https through, and
     * does not end with "/", because every appended path begins with "/" and would double it. A
     * rejected value leaves API_URL unchanged and returns null instead of this, so a chained call
     * on the result throws NullPointerException. A null argument fails at startsWith.
     */
    public ZaltadorApi setDomain(String domainUrl) {

        if (!domainUrl.startsWith("http")) {
            return null;
        }

        if (domainUrl.endsWith("/")) {
            return null;
        }

        ZaltadorLog.d(TAG, "setdomain "+ domainUrl);
        this.API_URL = domainUrl;
        return this;
    }

    /**
     * Devel instances get the emulator or devel host. Production instances get the production host
     * and also schedule a one-off switch to the delivery person's polygon host. Unlike setDomain,
     * this method always returns this.
     */
    public ZaltadorApi setDomainDefault() {
        ZaltadorLog.d(TAG, "setdomain setting default domain");
        if (isDevel) {
            if (isLocal) {
                // Android emulator's ip for local host
                setDomain("http://10.0.3.2/app_dev.php");
            } else {
                setDomain("https://devel.food-service.example");
            }
        } else {
            setDomain("https://www.food-service.example");

            // new Handler() binds to the calling thread's Looper, so this method needs a thread
            // that has one, such as the main thread; otherwise the constructor throws. The
            // runnable later runs on that same thread after 1000 × 60 × 10 = 600000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Read when the timer fires, not when it is scheduled, so a delivery person
                    // stored during the wait is picked up. With none stored, or with a null or
                    // empty host, the production domain stays.
                    ZaltadorDeliveryPerson deliveryPerson = Data.getDeliveryPerson();

                    if (deliveryPerson != null) {
                        if (deliveryPerson.getDeliveryPolygonHost() != null && !deliveryPerson.getDeliveryPolygonHost().isEmpty()) {
                            ZaltadorLog.d(TAG, "setdomain resetting driver domain");
                            // Goes through setDomain's checks, so a host without an http prefix or
                            // with a trailing slash is ignored and the production domain remains.
                            setDomain(deliveryPerson.getDeliveryPolygonHost());
                        }
                    }
                }
            }, 1000 * 60 * 10); // 10 minutes
        }

        return this;
    }

    /**
     * client is static, so constructing with a client replaces it for every ZaltadorApi instance,
     * including ones already built.
     */
    public ZaltadorApi(OkHttpClient client, boolean isDevel, boolean isLocal) {
        this(isDevel, isLocal);
        ZaltadorApi.client = client;
    }

    public ZaltadorApi(OkHttpClient client, boolean isDevel) {
        this(client, isDevel, false);
    }

    /**
     * Production settings: neither devel nor local, so the initial value of API_URL is kept.
     */
    public ZaltadorApi(OkHttpClient client) {
        this(client, false);
    }

    /**
     * Shared by every response callback to turn JSON text into models. Date fields in responses
     * are parsed with this pattern, so a server date in another shape makes fromJson throw.
     */
    protected Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:m:ssz").create();
    /**
     * concatenateUrl joins url_prefix, the endpoint path and url_postfix, and concatenateUrlV3
     * uses url_prefix_v3 instead. All three are instance fields read on every call.
     */
    protected String url_prefix = "/api/v2/";
    protected String url_prefix_v3 = "/api/v3/";
    String url_postfix = ".json";

    /**
     * Starts from the base parameters. Email, name and password are always added, even when null
     * or empty; phone and the three social-login fields are added only when non-empty. acceptTerms
     * is sent as the literal "true" on every registration.
     */
    protected ZaltadorApiRequestParameters getUserRegistrationParams(String email, String name, String phone, String password, String fbId, String fbEmail, String fbToken) {
        ZaltadorApiRequestParameters rp = this.getBaseParams();
        rp.add("fos_user_registration_form[email]", email);
        rp.add("fos_user_registration_form[name]", name);
        rp.add("fos_user_registration_form[plainPassword]", password);
        if (!TextUtils.isEmpty(phone)) {
            rp.add("fos_user_registration_form[tel]", phone);
        }
        if (!TextUtils.isEmpty(fbId)) {
            rp.add("fos_user_registration_form[fbId]", fbId);
        }
        if (!TextUtils.isEmpty(fbEmail)) {
            rp.add("fos_user_registration_form[fbEmail]", fbEmail);
        }
        if (!TextUtils.isEmpty(fbToken)) {
            rp.add("fos_user_registration_form[fbAccessToken]", fbToken);
        }
        rp.add("fos_user_registration_form[acceptTerms]", "true");
        return rp;
    }

    /**
     * Maps the user's default address, when there is one, to nested defaultAddress form fields,
     * each only when non-empty. It then hands off to the protected postUser, which adds
     * attribution data and sends the request.
     */
    public void postUser(ZaltadorUser user, String password, String fbId, String fbEmail, String fbToken, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters rp = this.getUserRegistrationParams(user.getEmail(), user.getName(), user.getPhone(), password, fbId, fbEmail, fbToken);

        if (user.getDefaultAddress() != null) {
            if (!TextUtils.isEmpty(user.getDefaultAddress().getStreet())) {
                rp.add("fos_user_registration_form[defaultAddress][address]", user.getDefaultAddress().getStreet());
            }
            if (!TextUtils.isEmpty(user.getDefaultAddress().getStreetNumber())) {
                rp.add("fos_user_registration_form[defaultAddress][addrNum]", user.getDefaultAddress().getStreetNumber());
            }
            if (!TextUtils.isEmpty(user.getDefaultAddress().getCity())) {
                rp.add("fos_user_registration_form[defaultAddress][town]", user.getDefaultAddress().getCity());
            }
            if (!TextUtils.isEmpty(user.getDefaultAddress().getPostcode())) {
                rp.add("fos_user_registration_form[defaultAddress][zipCode]", user.getDefaultAddress().getPostcode());
            }
            if (!TextUtils.isEmpty(user.getDefaultAddress().getBell())) {
                rp.add("fos_user_registration_form[defaultAddress][bell]", user.getDefaultAddress().getBell());
            }
            if (!TextUtils.isEmpty(user.getDefaultAddress().getFlat())) {
                rp.add("fos_user_registration_form[defaultAddress][flat]", user.getDefaultAddress().getFlat());
            }
            if (!TextUtils.isEmpty(user.getDefaultAddress().getComments())) {
                rp.add("fos_user_registration_form[defaultAddress][comments]", user.getDefaultAddress().getComments());
            }
            // Latitude and longitude come from the address's point, so both are skipped when there
            // is no point. Each is checked on its own, so one can be sent without the other.
            if (user.getDefaultAddress().getPoint() != null && !TextUtils.isEmpty(user.getDefaultAddress().getPoint().getLatitude())) {
                rp.add("fos_user_registration_form[defaultAddress][latitude]", user.getDefaultAddress().getPoint().getLatitude());
            }
            if (user.getDefaultAddress().getPoint() != null && !TextUtils.isEmpty(user.getDefaultAddress().getPoint().getLongitude())) {
                rp.add("fos_user_registration_form[defaultAddress][longitude]", user.getDefaultAddress().getPoint().getLongitude());
            }

        }

        this.postUser(rp, responseHandler);
    }


    /**
     * Adds the advertising id and the fields of the last stored referral data under originator
     * keys, each only when non-empty, then posts the whole set to the users endpoint. A success
     * object is parsed as a ZaltadorUser.
     */
    protected void postUser(ZaltadorApiRequestParameters params, final ZaltadorApiResponseHandler responseHandler) {
        Data.getFirstReferralData();
        ZaltadorReferralData refDataLast = Data.getLastReferralData();

        if (!TextUtils.isEmpty(Data.getAdvertisingId())) {
            params.add("fos_user_registration_form[originator][id]", Data.getAdvertisingId());
        }

        if (refDataLast != null) {

            if (!TextUtils.isEmpty(refDataLast.getUtmSource())) {
                params.add("fos_user_registration_form[originator][utm_source]", refDataLast.getUtmSource());
            }
            if (!TextUtils.isEmpty(refDataLast.getUtmMedium())) {
                params.add("fos_user_registration_form[originator][utm_medium]", refDataLast.getUtmMedium());
            }
            if (!TextUtils.isEmpty(refDataLast.getUtmCampaign())) {
                params.add("fos_user_registration_form[originator][utm_campaign]", refDataLast.getUtmCampaign());
            }
            if (!TextUtils.isEmpty(refDataLast.getfSource())) {
                params.add("fos_user_registration_form[originator][fsource]", refDataLast.getfSource());
            }
            if (!TextUtils.isEmpty(refDataLast.getfMedium())) {
                params.add("fos_user_registration_form[originator][fmedium]", refDataLast.getfMedium());
            }
            if (!TextUtils.isEmpty(refDataLast.getfCampaign())) {
                params.add("fos_user_registration_form[originator][fcampaign]", refDataLast.getfCampaign());
            }
            if (!TextUtils.isEmpty(refDataLast.getReferrer())) {
                params.add("fos_user_registration_form[originator][referer]", refDataLast.getReferrer());
            }
        }

        // Pattern used by most callbacks in this class. setStatusCode copies the inner handler's
        // status code onto the caller's handler and returns it for the next call in the chain. The
        // body is then converted with gson; on failure, the error text is logged and forwarded
        // unchanged with the throwable.
        this.post(buildUrl("USERS"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorUser.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "postUser: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Builds its fields directly rather than through getUserRegistrationParams. tel is always
     * sent, even when null, and no acceptTerms, address or originator fields are added.
     */
    public void postUserFake(ZaltadorUser user, String password, String fbId, String fbEmail, String fbToken, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        params.add("fos_user_registration_form[email]", user.getEmail());
        params.add("fos_user_registration_form[name]", user.getName());
        params.add("fos_user_registration_form[plainPassword]", password);
        params.add("fos_user_registration_form[tel]", user.getPhone());

        if (!TextUtils.isEmpty(fbId)) {
            params.add("fos_user_registration_form[fbId]", fbId);
        }
        if (!TextUtils.isEmpty(fbEmail)) {
            params.add("fos_user_registration_form[fbEmail]", fbEmail);
        }
        if (!TextUtils.isEmpty(fbToken)) {
            params.add("fos_user_registration_form[fbAccessToken]", fbToken);
        }
        // Posts to the users/fake path instead of users; a success object is still parsed as a
        // ZaltadorUser.
        this.post(buildUrl("USERS_FAKE"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorUser.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "postUserFake: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Password grant: the client id and secret from Data, the fixed zaltador scope, and the user's
     * username and password. Because getBaseParams runs first, an access token that is already
     * stored is sent along too.
     */
    public void authenticate(String username, String password, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        params.add("client_id", Data.getApiClientId());
        params.add("client_secret", Data.getApiSecret());
        params.add("grant_type", "password");
        params.add("scope", "zaltador");
        params.add("username", username);
        params.add("password", password);
        this.authenticate(params, responseHandler);
    }

    /**
     * Same client credentials and scope as the password grant, but it carries the social grant
     * type and the social token in fbtoken instead of a username and password.
     */
    public void authenticateWithFB(String fbToken, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        params.add("client_id", Data.getApiClientId());
        params.add("client_secret", Data.getApiSecret());
        params.add("grant_type", "http://facebook.com/grants/facebook");
        params.add("scope", "zaltador");
        params.add("fbtoken", fbToken);
        this.authenticate(params, responseHandler);
    }

    /**
     * Shared sender for both grants. The token endpoint sits outside the v2 prefix and has no
     * .json suffix (see buildUrl), and a success object becomes a ZaltadorAccessToken.
     */
    protected void authenticate(ZaltadorApiRequestParameters params, final ZaltadorApiResponseHandler responseHandler) {
        this.post(buildUrl("OAUTH"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorAccessToken.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "authenticate: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Unlike authenticate, this uses GET. Every field, including the client credentials and the
     * refresh token, goes into the query string built by get rather than into a form body. The
     * result is parsed as a ZaltadorAccessToken.
     */
    public void refreshToken(String refresh_token, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        params.add("client_id", Data.getApiClientId());
        params.add("client_secret", Data.getApiSecret());
        params.add("grant_type", "refresh_token");
        params.add("scope", "zaltador");
        params.add("refresh_token", refresh_token);
        this.get(buildUrl("OAUTH"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorAccessToken.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "refreshToken: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Takes no extra parameters. get(url, handler) supplies the base parameters, so the stored
     * access token, when present, goes in the query string.
     */
    public void getUser(final ZaltadorApiResponseHandler responseHandler) {
        this.get(buildUrl("ME"), new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorUser.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getUser: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Name, email and phone are added only when non-empty, so an empty value leaves that key out
     * of the request. The three boolean flags are always sent, as "true" or "false".
     */
    public void patchUser(String name, String email, String phone, boolean receiveMenuEmail, String receiveMenuEmailFrequency, boolean receiveNewsEmail, boolean receiveOffersEmail, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        if (!TextUtils.isEmpty(name)) {
            params.add("fos_user_profile_form[name]", name);
        }
        if (!TextUtils.isEmpty(email)) {
            params.add("fos_user_profile_form[email]", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            params.add("fos_user_profile_form[tel]", phone);
        }
        params.add("fos_user_profile_form[receiveMenuEmail]", String.valueOf(receiveMenuEmail));
        // Sent even when null, because patch() turns a null value into an empty string.
        params.add("fos_user_profile_form[receiveMenuEmailFrequency]", receiveMenuEmailFrequency);
        params.add("fos_user_profile_form[receiveNewsEmail]", String.valueOf(receiveNewsEmail));
        params.add("fos_user_profile_form[receiveOffersEmail]", String.valueOf(receiveOffersEmail));
        this.patch(buildUrl("ME"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorUser.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "patchUser: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    public void changePassword(String oldPassword, String newPassword, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        // The current password is added only when non-empty.
        if (!TextUtils.isEmpty(oldPassword)) {
            params.add("fos_user_change_password_form[current_password]", oldPassword);
        }

        // An empty or null new password fails at once, with no request made, and setStatusCode is
        // not called on this path.
        if (TextUtils.isEmpty(newPassword)) {
            responseHandler.onFailure(new Exception("No new password inserted"), "No new password inserted");
            return;
        }
        // The same value fills both the first and the second key.
        params.add("fos_user_change_password_form[new][first]", newPassword);
        params.add("fos_user_change_password_form[new][second]", newPassword);
        this.patch(buildUrl("CHANGE_PASSWORD"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorUser.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "changePassword: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Posts to the anonymize path. access_token is added explicitly on top of getBaseParams, which
     * already adds it when non-empty.
     */
    public void deleteAccount(final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        params.add("access_token",Data.getAccessToken());
        this.post(buildUrl("DELETE"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A null body is passed on as a null user rather than parsed.
                    responseHandler.setStatusCode(this.getStatusCode()).onSuccess(response != null ? gson.fromJson(response.toString(), ZaltadorUser.class) : null);
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "deleteAccount: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * The email becomes a path segment through the FORGOT_PASSWORD case of buildUrl, inserted by
     * plain string concatenation. Success carries no model, so the body is not read.
     */
    public void resetPassword(String email, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();

        // Checked before any request is made; the failure goes to the handler without
        // setStatusCode.
        if (TextUtils.isEmpty(email)) {
            responseHandler.onFailure(new Exception("No email inserted"), "No email inserted");
            return;
        }
        this.post(buildUrl("FORGOT_PASSWORD", email), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess();
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "resetPassword: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Expects a JSON array. Only the array success callback is overridden, and it yields a
     * ZaltadorAddress[].
     */
    public void getMyAddresses(final ZaltadorApiResponseHandler responseHandler) {
        this.get(buildUrl("ADDRESSES"), new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorAddress[].class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getMyAddresses: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Every address field is always sent, with null replaced by an empty string, so a missing
     * value is posted as empty rather than left out. A success object is parsed as a
     * ZaltadorAddress.
     */
    public void postAddress(String address, String addrNum, String town, String zipCode, String bell, String flat
            , String specificIndication, String comments, String latitude, String longitude, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        params.add("address[address]", address != null ? address : "");
        params.add("address[addrNum]", addrNum != null ? addrNum : "");
        params.add("address[town]", town != null ? town : "");
        params.add("address[zipCode]", zipCode != null ? zipCode : "");
        params.add("address[bell]", bell != null ? bell : "");
        params.add("address[flat]", flat != null ? flat : "");
        params.add("address[specificIndication]", specificIndication != null ? specificIndication : "");
        params.add("address[comments]", comments != null ? comments : "");
        params.add("address[latitude]", latitude != null ? latitude : "");
        params.add("address[longitude]", longitude != null ? longitude : "");
        this.post(buildUrl("ADDRESSES"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorAddress.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "postAddress: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Passes nulls straight through: patch() turns null values into empty strings, so missing
     * fields end up as they do in postAddress. Unlike postAddress, it also sends companyName. The
     * id goes into the path through the ADDRESS case.
     */
    public void patchAddress(String id, String address, String addrNum, String town, String zipCode, String bell, String flat, String specificIndication, String comments, String companyName, String latitude, String longitude, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        params.add("address[address]", address);
        params.add("address[addrNum]", addrNum);
        params.add("address[town]", town);
        params.add("address[zipCode]", zipCode);
        params.add("address[bell]", bell);
        params.add("address[flat]", flat);
        params.add("address[specificIndication]", specificIndication != null ? specificIndication : "");
        params.add("address[comments]", comments);
        params.add("address[companyName]", companyName);
        params.add("address[latitude]", latitude);
        params.add("address[longitude]", longitude);


        this.patch(buildUrl("ADDRESS", id), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorAddress.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "patchAddress: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Reads the address's own latitude and longitude getters and passes no company name; the
     * address id is not sent.
     */
    public void postAddress(ZaltadorAddress address, final ZaltadorApiResponseHandler responseHandler) {
        this.postAddress(address.getStreet(), address.getStreetNumber(), address.getCity(), address.getPostcode(), address.getBell(), address.getFlat(), address.getSpecificIndication(), address.getComments(), address.getLatitude(), address.getLongitude(), responseHandler);
    }

    /**
     * delete(url, handler) passes null parameters, so the base parameters become the form body of
     * the DELETE request. The address id travels in the path.
     */
    public void deleteAddress(String addressId, final ZaltadorApiResponseHandler responseHandler) {
        this.delete(buildUrl("ADDRESS", addressId), new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess();
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "deleteAddress: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * post(url, handler) sends only the base parameters; the address id is in the path, and the
     * response is parsed as a ZaltadorAddress.
     */
    public void setDefaultAddress(String addressId, final ZaltadorApiResponseHandler responseHandler) {
        this.post(buildUrl("ADDRESS_SETDEFAULT", addressId), new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorAddress.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "setDefaultAddress: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    public void getTodaysDishes(String lat, String lng, String address, boolean tomorrow, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        // Caps the image width at 640: a 1080-wide screen asks for 640, a 480-wide one for 480.
        int width = Data.getWidth() < 640 ? Data.getWidth() : 640;
        params.add("imageWidth", String.valueOf(width));
        // A text address takes priority. Coordinates are sent only when there is no address and
        // both lat and lng are non-empty; otherwise no location is sent at all.
        if (!TextUtils.isEmpty(address)) {
            params.add("address", address);
        }
        else if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            params.add("lat", lat);
            params.add("lng", lng);

        }
        // Tomorrow is the device's current date plus one calendar day in the default time zone,
        // formatted year-month-day. Without this flag, no date field is sent.
        if (tomorrow) {
            Date today = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(today);
            cal.add(Calendar.DATE, 1);
            today = cal.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            params.add("date", sdf.format(today));
        }
        this.get(buildUrl("TODAY_DISHES"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Two steps: gson fills the envelope, then createDishes also receives the raw JSON
                // object. The envelope reaches the caller only after both steps.
                ZaltadorDishEnvelope dishEnvelope = gson.fromJson(response.toString(), ZaltadorDishEnvelope.class);
                dishEnvelope.createDishes(response);
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(dishEnvelope);
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getTodaysDishes: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    // without any address information
    public void getTodaysDishes(final ZaltadorApiResponseHandler responseHandler) {
        // Also asks for today rather than tomorrow.
        this.getTodaysDishes(null, null, null, false, responseHandler);
    }

    /**
     * An array response becomes ZaltadorOrder[]. The inner handler's pagination value is copied
     * onto the caller's handler before onSuccess.
     */
    public void getOrders(final ZaltadorApiResponseHandler responseHandler) {
        this.get(buildUrl("ORDERS"), new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                responseHandler.setStatusCode(this.getStatusCode()).setPaginationResource(pagination).onSuccess(gson.fromJson(response.toString(), ZaltadorOrder[].class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getOrders: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Accepts either shape: an object is parsed directly, while an array is reduced to its first
     * element and sent through the object path.
     */
    public void getCurrentOrder(final ZaltadorApiResponseHandler responseHandler) {
        this.get(buildUrl("CURRENT_ORDER"), new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).setPaginationResource(pagination).onSuccess(gson.fromJson(response.toString(), ZaltadorOrder.class));
            }

            @Override
            public void onSuccess(JSONArray response) {
                try {
                    // An empty array makes getJSONObject(0) throw JSONException. That becomes a
                    // failure carrying the array text, for example "[]".
                    this.onSuccess(response.getJSONObject(0));
                } catch (JSONException e) {
                    ZaltadorLog.e(TAG, "getCurrentOrder getting first object from array failed: " + e.getMessage());
                    this.onFailure(e, response.toString());
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getCurrentOrder: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Same handling as getCurrentOrder, an object or the first array element, but the result is a
     * ZaltadorOfferResponse from the offers-history path.
     */
    public void getMyZaltador(final ZaltadorApiResponseHandler responseHandler) {
        this.get(buildUrl("MY_ZALTADOR"), new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).setPaginationResource(pagination).onSuccess(gson.fromJson(response.toString(), ZaltadorOfferResponse.class));
            }

            @Override
            public void onSuccess(JSONArray response) {
                try {
                    this.onSuccess(response.getJSONObject(0));
                } catch (JSONException e) {
                    ZaltadorLog.e(TAG, "getCurrentOrder getting first object from array failed: " + e.getMessage());
                    this.onFailure(e, response.toString());
                }
            }


            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getCurrentOrder: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * A null invoiceData hands everything to postOrder and returns. Otherwise the shared order
     * fields get documentType INVOICE plus the five invoice fields, added as the getters return
     * them.
     */
    public void postOrderWithInvoice(String address, ZaltadorOrderInputDish[] dishes, ZaltadorTimeslot timeslot, String promo, float credits, String promoType, boolean withCouvert, String paymentMethod, ZaltadorInvoiceData invoiceData, String tmpToken, String userTel, final ZaltadorApiResponseHandler responseHandler, YellowsOrderData yellowsData, String response3ds) {
        if (invoiceData == null) {
            this.postOrder(address, dishes, timeslot, promo, credits, promoType, withCouvert, paymentMethod, tmpToken, userTel, responseHandler, yellowsData, response3ds);
            return;
        }

        ZaltadorApiRequestParameters params = this.getOrderParams(address, dishes, timeslot, promo, credits, promoType, withCouvert, paymentMethod,tmpToken, userTel, yellowsData, response3ds);
        // invoice data
        params.add("order[documentType]", "INVOICE");
        params.add("order[invoiceName]", invoiceData.getInvoiceName());
        params.add("order[invoiceProfession]", invoiceData.getInvoiceProfession());
        params.add("order[invoiceAddress]", invoiceData.getInvoiceAddress());
        params.add("order[invoiceVatNum]", invoiceData.getInvoiceVatNum());
        params.add("order[invoiceTaxOffice]", invoiceData.getInvoiceTaxOffice());

        // Orders use the v3 prefix (see buildUrl); a success object becomes a ZaltadorOrder, and
        // pagination is copied as in getOrders.
        this.post(buildUrl("ORDERS"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).setPaginationResource(pagination).onSuccess(gson.fromJson(response.toString(), ZaltadorOrder.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "postOrder: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Receipt order: getOrderParams plus invoiceType RECEIPT, posted to the same v3 orders path.
     */
    public void postOrder(String address, ZaltadorOrderInputDish[] dishes, ZaltadorTimeslot timeslot, String promo, float credits, String promoType, boolean withCouvert, String paymentMethod, String tmpToken, String userTel, final ZaltadorApiResponseHandler responseHandler, YellowsOrderData yellowsData, String response3ds) {
        ZaltadorApiRequestParameters params = this.getOrderParams(address, dishes, timeslot, promo, credits, promoType, withCouvert, paymentMethod, tmpToken, userTel, yellowsData, response3ds);
        params.add("order[invoiceType]", "RECEIPT");
        this.post(buildUrl("ORDERS"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).setPaginationResource(pagination).onSuccess(gson.fromJson(response.toString(), ZaltadorOrder.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "postOrder: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Returns a URL instead of sending a request. The order fields go into the query string after
     * the 3DS init path, which is built directly from API_URL with no .json suffix. Both branches
     * pass a null response3ds to getOrderParams, so that field never appears in the URL.
     */
    public String getOrder3DSWithInvoiceURL(String address, ZaltadorOrderInputDish[] dishes, ZaltadorTimeslot timeslot, String promo, float credits, String promoType, boolean withCouvert, String paymentMethod, ZaltadorInvoiceData invoiceData, String tmpToken, String userTel, final ZaltadorApiResponseHandler responseHandler, YellowsOrderData yellowsData) {
        String url;

        if (invoiceData == null) {
            url = this.getOrder3DSURL(address, dishes, timeslot, promo, credits, promoType, withCouvert, paymentMethod, tmpToken, userTel, responseHandler, yellowsData);
        } else {
            ZaltadorApiRequestParameters params = this.getOrderParams(address, dishes, timeslot, promo, credits, promoType, withCouvert, paymentMethod, tmpToken, userTel, yellowsData, null);
            // invoice data
            params.add("order[documentType]", "INVOICE");
            params.add("order[invoiceName]", invoiceData.getInvoiceName());
            params.add("order[invoiceProfession]", invoiceData.getInvoiceProfession());
            params.add("order[invoiceAddress]", invoiceData.getInvoiceAddress());
            params.add("order[invoiceVatNum]", invoiceData.getInvoiceVatNum());
            params.add("order[invoiceTaxOffice]", invoiceData.getInvoiceTaxOffice());



            // This branch adds no redirect field, while getOrder3DSURL adds redirect=true.
            url = buildUrl("ORDERS_3DS") + "?" + params.toString();
        }
        return url;
    }

    /**
     * Receipt variant: adds invoiceType RECEIPT and redirect "true", then appends the string form
     * of the parameters after "?". Because the set starts from getBaseParams, a stored access
     * token is part of the returned URL.
     */
    public String getOrder3DSURL(String address, ZaltadorOrderInputDish[] dishes, ZaltadorTimeslot timeslot, String promo, float credits, String promoType, boolean withCouvert, String paymentMethod, String tmpToken, String userTel, final ZaltadorApiResponseHandler responseHandler, YellowsOrderData yellowsData) {
        ZaltadorApiRequestParameters params = this.getOrderParams(address, dishes, timeslot, promo, credits, promoType, withCouvert, paymentMethod, tmpToken, userTel, yellowsData, null);
        params.add("order[invoiceType]", "RECEIPT");
        params.add("redirect", "true");
        return buildUrl("ORDERS_3DS") + "?" + params.toString();
    }

    /**
     * Shared builder for order, 3DS and promo-validation requests. dishes must be non-null, since
     * its length is read without a check; a zero-length array adds no dish fields.
     */
    private ZaltadorApiRequestParameters getOrderParams(String address, ZaltadorOrderInputDish[] dishes, ZaltadorTimeslot timeslot, String promo, float credits, String promoType, boolean withCouvert, String paymentMethod,
                                                     String tmpToken, String userTel, YellowsOrderData yellowsData, String response3ds) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        params.add("order[deliveryAddress]", address);
        // Each dish is keyed by its own id. A dish with id 17 and 2 portions yields
        // order[dishes][17][dish]=17 and order[dishes][17][portions]=2, so two entries with the
        // same id produce the same keys.
        for (int i = 0; i < dishes.length; i++) {
            ZaltadorOrderInputDish oDish = dishes[i];
            params.add("order[dishes][" + oDish.getDishId() + "][dish]", oDish.getDishId());
            params.add("order[dishes][" + oDish.getDishId() + "][portions]", String.valueOf(oDish.getPortions()));
        }

        if (timeslot != null) {
            params.add("order[timeslot]", timeslot.getId());
        }
        // promoType is considered only when a promo code is present; a type without a code is
        // dropped.
        if (!TextUtils.isEmpty(promo)) {
            params.add("order[promo]", promo);
            if (!TextUtils.isEmpty(promoType)) {
                params.add("order[promoType]", promoType);
            }
        }

        // Zero or negative credits are left out. A positive float goes through String.valueOf, so
        // 2.5 becomes "2.5" and 3 becomes "3.0".
        if (credits > 0) {
            params.add("order[credits]", String.valueOf(credits));
        }
        // Always sent, as "1" or "0".
        params.add("order[withCouvert]", withCouvert ? "1" : "0");
        // Checked only for null, so an empty payment method is still sent as an empty value.
        if (paymentMethod != null) {
            params.add("order[paymentMethod]", paymentMethod);
        }
        if (!TextUtils.isEmpty(tmpToken)) {
            params.add("order[tmpToken]", tmpToken);
        }
        if (!TextUtils.isEmpty(userTel)) {
            params.add("order[user][tel]", userTel);
        }

        // The five yellows fields are sent together whenever the data object is present, each as
        // its getter returns it.
        if (yellowsData != null) {
            params.add("order[yellows][redeemYellows]", yellowsData.getRedeemYellows());
            params.add("order[yellows][clearCardAmount]", yellowsData.getClearCardAmount());
            params.add("order[yellows][pointsBurned]", yellowsData.getPointsBurned());
            params.add("order[yellows][rate]", yellowsData.getRate());
            params.add("order[yellows][redemptionAmount]", yellowsData.getRedemptionAmount());
        }

        // Checked only for null, so an empty 3DS response string is still sent.
        if (response3ds != null) {
            try {
                params.add("order[response3ds]", response3ds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return params;
    }

    /**
     * Reuses the order builder with no timeslot, zero credits, and no payment method, token,
     * phone, yellows data or 3DS response. Only the address, dishes, promo, promo type and
     * withCouvert=0 reach the order fields, plus invoiceType RECEIPT.
     */
    public void postPromoValidate(String address, ZaltadorOrderInputDish[] dishes, String promo, String promoType, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getOrderParams(address, dishes, null, promo, 0.0F, promoType, false, null,null, null, null, null);

        params.add("order[invoiceType]", "RECEIPT");
        this.post(buildUrl("PROMO_VALIDATE"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Logs the entire response body at debug level before parsing it as a
                // ZaltadorPromoValidationResponse.
                ZaltadorLog.d(TAG, "postPromoValidate: " + response.toString());
                responseHandler.setStatusCode(this.getStatusCode()).setPaginationResource(pagination).onSuccess(gson.fromJson(response.toString(), ZaltadorPromoValidationResponse.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "postPromoValidate: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Either response shape counts as success and is reported through the no-argument onSuccess,
     * so the body is not read.
     */
    public void sendPhoneVerification(final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        this.post(buildUrl("PHONE_SENDCODE"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess();
            }

            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess();
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "sendPhoneVerification: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    public void verifyPhone(String code, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        // The code is sent as smscode, and a success object is parsed as a ZaltadorUser.
        params.add("smscode", code);
        this.post(buildUrl("PHONE_VERIFYCODE"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorUser.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "verifyPhone: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Sends the query to the server's autocomplete path with a fixed location and a radius of
     * 5000. The answer must carry status and predictions fields before it is used.
     */
    public void getAutocompleteAddresses(String query, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        params.add("input", query);
        params.add("sensor", "false");
        params.add("location", "37.975413,23.734048");
        params.add("radius", "5000");
        this.get(buildUrl("MAP_AUTOCOMPLETE"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // check status
                try {
                    // These failures, and the success below, go to the caller without
                    // setStatusCode, so no status code is copied on this path.
                    if (!response.has("status")) {
                        responseHandler.onFailure(new Exception("No status object in JSON response"), response.toString());
                        return;
                    }
                    if (!response.has("predictions")) {
                        responseHandler.onFailure(new Exception("No predictions object in JSON response"), response.toString());
                        return;
                    }

                    // OK and ZERO_RESULTS, compared ignoring case, both count as success. An empty
                    // predictions array then yields a zero-length ZaltadorMapsAutocompleteResult[]
                    // rather than a failure.
                    if ("OK".equalsIgnoreCase(response.getString("status")) || "ZERO_RESULTS".equalsIgnoreCase(response.getString("status"))) {
                        JSONArray jsonPredictions = response.getJSONArray("predictions");
                        responseHandler.onSuccess(gson.fromJson(jsonPredictions.toString(), ZaltadorMapsAutocompleteResult[].class));
                    } else {
                        // Any other status fails with the server's error_message when present,
                        // otherwise with a fixed fallback text.
                        String errMsg = "Unkown error";
                        if (response.has("error_message"))
                            errMsg = response.getString("error_message");

                        responseHandler.onFailure(new Exception(errMsg), response.toString());
                    }
                } catch (JSONException e) {
                    // Reached when, for example, predictions is present but is not an array.
                    responseHandler.onFailure(e, response.toString());
                }


            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getAutocompleteAddresses: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Posts only the base parameters; success carries no model.
     */
    public void postAliased(final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        this.post(buildUrl("ALIASED"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess();
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "postAliased: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * The same URL getAutocompleteAddresses calls, returned without any parameters.
     */
    public String getMapAutocompleteUrl() {
        return buildUrl("MAP_AUTOCOMPLETE");
    }

    public void getGoogleMapsApiPlaceDetails(String placeId, final ZaltadorApiResponseHandler responseHandler) {
        // Starts from an empty parameter set instead of getBaseParams, so os, version and the
        // access token are not sent, only placeid.
        ZaltadorApiRequestParameters params = new ZaltadorApiRequestParameters();
        params.add("placeid", placeId);
        this.get(buildUrl("MAPS_API_PLACE_DETAILS"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The model is read from the result object, and the caller receives the value
                    // returned by init(). A body without result throws JSONException, which goes
                    // through this handler's onFailure, so it is logged and forwarded with the
                    // status code.
                    JSONObject responseResult = response.getJSONObject("result");
                    responseHandler.setStatusCode(this.getStatusCode()).onSuccess(
                            gson.fromJson(responseResult.toString(), ZaltadorGooglePlaceDetails.class).init()
                    );
                } catch (JSONException e) {
                    this.onFailure(e, response.toString());
                }


            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getGoogleMapsApiPlaceDetails: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Sends only the base parameters; a success object is parsed as a ZaltadorPaymentToken.
     */
    public void getOnlinePaymentToken(final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        this.get(buildUrl("PAYMENT_GET_TOKEN"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorPaymentToken.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getOnlinePaymentToken: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    public void getCreditCards(final ZaltadorApiResponseHandler responseHandler) {
        this.getCreditCards(responseHandler, null);
    }

    /**
     * tmpToken is added only when non-empty; the one-argument overload passes null, so it sends
     * none.
     */
    public void getCreditCards(final ZaltadorApiResponseHandler responseHandler, String tmpToken) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        if (!TextUtils.isEmpty(tmpToken)) {
            params.add("tmpToken", tmpToken);
        }
        this.get(buildUrl("PAYMENT_CARDS"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorPaymentCreditCardsResponse.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getCreditCards: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * The card id is sent as cardToken, and tmpToken only when non-empty; the result is parsed as
     * a YellowsResponse.
     */
    public void getCreditCardYellows(String id, String tmpToken, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        params.add("cardToken", id);
        if (!TextUtils.isEmpty(tmpToken)) {
            params.add("tmpToken", tmpToken);
        }

        this.get(buildUrl("CARD_YELLOWS"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), YellowsResponse.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getCreditCardYellows: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * The payload is posted under the nonce key to the cards path; the response is parsed as a
     * ZaltadorPaymentResponse.
     */
    public void postNewCreditCard(final String payload, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();

        params.add("nonce", payload);

        this.post(buildUrl("PAYMENT_CARDS"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorPaymentResponse.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "postNewCreditCard: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Same cards path as listing and adding, told apart by HTTP method. The card id goes as token
     * in the DELETE form body.
     */
    public void deleteCreditCard(String id, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();

        params.add("token", id);

        this.delete(buildUrl("PAYMENT_CARDS"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorPaymentResponse.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "deleteCreditCard: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * The card id goes as token in a POST to the setdefault path; the response is parsed as a
     * ZaltadorPaymentResponse.
     */
    public void setDefaultCreditCard(String id, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();

        params.add("token", id);

        this.post(buildUrl("PAYMENT_CARD_SETDEFAULT"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorPaymentResponse.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "setDefaultCreditCard: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    public String getAddCardUrl() {
        return getAddCardUrl(null);
    }

    /**
     * The query is built by hand rather than through the parameter object, so only access_token,
     * redirect and an optional tmpToken are included, with no os or version. A null stored token
     * is concatenated as the text "null".
     */
    public String getAddCardUrl(String tmpToken) {
        String url= this.buildUrl("ADD_CARD") + "?access_token=" + Data.getAccessToken() + "&redirect=true";
        if (!TextUtils.isEmpty(tmpToken)) {
            url += "&tmpToken=" + tmpToken;
        }
        return url;
    }

    /**
     * Fixed pages under the current API_URL, outside the /api prefix. They are built on each call,
     * so they follow any later setDomain.
     */
    public String getAddCardSuccessUrl() {
        return this.buildUrl("ADD_CARD_SUCCESS");
    }

    public String getAddCardFailUrl() {
        return this.buildUrl("ADD_CARD_FAILURE");
    }

    /**
     * Built like the add-card pages: fixed paths under the current API_URL, rebuilt on each call.
     */
    public String getOrder3dsSuccessUrl() {
        return this.buildUrl("ORDERS_3DS_SUCCESS");
    }

    public String getOrder3dsFailUrl() {
        return this.buildUrl("ORDERS_3DS_FAILURE");
    }

    /**
     * Sends the same attribution fields as registration, but under plain originator keys.
     * refDataLast must be non-null because its getters are called without a check; the advertising
     * id is optional.
     */
    public void postOriginator(ZaltadorReferralData refDataLast, String advertisingId, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();

        if (!TextUtils.isEmpty(advertisingId)) {
            params.add("originator[id]", advertisingId);
        }

        if (!TextUtils.isEmpty(refDataLast.getUtmSource())) {
            params.add("originator[utm_source]", refDataLast.getUtmSource());
        }
        if (!TextUtils.isEmpty(refDataLast.getUtmMedium())) {
            params.add("originator[utm_medium]", refDataLast.getUtmMedium());
        }
        if (!TextUtils.isEmpty(refDataLast.getUtmCampaign())) {
            params.add("originator[utm_campaign]", refDataLast.getUtmCampaign());
        }
        if (!TextUtils.isEmpty(refDataLast.getfSource())) {
            params.add("originator[fsource]", refDataLast.getfSource());
        }
        if (!TextUtils.isEmpty(refDataLast.getfMedium())) {
            params.add("originator[fmedium]", refDataLast.getfMedium());
        }
        if (!TextUtils.isEmpty(refDataLast.getfCampaign())) {
            params.add("originator[fcampaign]", refDataLast.getfCampaign());
        }
        if (!TextUtils.isEmpty(refDataLast.getReferrer())) {
            params.add("originator[referer]", refDataLast.getReferrer());
        }

        // Either response shape counts as success and is reported with no model.
        this.post(buildUrl("ORIGINATOR"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess();
            }

            @Override
            public void onSuccess(JSONArray response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess();
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "postOriginator: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Sends only the base parameters; a success object is parsed as a ZaltadorOfferResponse.
     */
    public void getOffers(final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        this.get(buildUrl("OFFERS"), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorOfferResponse.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getOffers: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });
    }

    /**
     * address must be non-null. Its id fills the timeslots path, and a null id ends up as the text
     * "null" in the path.
     */
    public void getTimeslots(ZaltadorAddress address, final ZaltadorApiResponseHandler responseHandler) {
        ZaltadorApiRequestParameters params = this.getBaseParams();
        this.get(buildUrl("TIMESLOTS", address.getId()), params, new ZaltadorJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                responseHandler.setStatusCode(this.getStatusCode()).onSuccess(gson.fromJson(response.toString(), ZaltadorTimeslotResponse.class));
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                ZaltadorLog.e(TAG, "getTimeslots: "+ errorResponse);
                responseHandler.setStatusCode(this.getStatusCode()).onFailure(e, errorResponse);
            }
        });

    }

    /**
     * The handler passed in is never called.
     */
    public void registerPushNotifications(final ZaltadorApiResponseHandler reponseHandler) {
        // no-op by default

    }

    /**
     * For example, "users/me" becomes API_URL followed by "/api/v2/users/me.json".
     */
    protected String concatenateUrl(String uri) {
        return API_URL + this.url_prefix + uri + this.url_postfix;
    }

    /**
     * For example, "orders" becomes API_URL followed by "/api/v3/orders.json".
     */
    protected String concatenateUrlV3(String uri) {
        return API_URL + this.url_prefix_v3 + uri + this.url_postfix;
    }

    /**
     * The same URL getGoogleMapsApiPlaceDetails calls, returned without any parameters.
     */
    public String getPlacesUrl() {
        return this.buildUrl("MAPS_API_PLACE_DETAILS");
    }

    /**
     * Built directly from API_URL under /api, without the v2 prefix or the .json suffix.
     */
    public String getTeraGeoUrl() {
        return this.buildUrl("TERA_REVERSE_GEO");
    }

    protected String buildUrl(String key) {
        return this.buildUrl(key, null);
    }

    /**
     * Maps a key to a full URL from the current API_URL. A key not listed returns null, which the
     * callers here pass on without a check. Keys that take param insert it by concatenation, so a
     * null param appears as the text "null" in the path.
     */
    protected String buildUrl(String key, String param) {
        switch (key) {
            // The OAuth, add-card, 3DS and reverse-geocode paths are built directly from API_URL,
            // so they get neither the v2/v3 prefix nor the .json suffix.
            case "OAUTH":
                return API_URL + "/api/oauth/v2/token";
            case "ME":
                return concatenateUrl("users/me");
            case "USERS":
                return concatenateUrl("users");
            case "USERS_FAKE":
                return concatenateUrl("users/fake");
            case "ADDRESSES":
                return concatenateUrl("addresses");
            case "ADDRESS":
                return concatenateUrl("addresses/" + param);
            case "ADDRESS_SETDEFAULT":
                return concatenateUrl("addresses/" + param + "/setdefault");
            case "FORGOT_PASSWORD":
                return concatenateUrl("users/" + param + "/reset_password");
            case "CHANGE_PASSWORD":
                return concatenateUrl("users/me/password");
            case "DELETE":
                return concatenateUrl("users/me/anonymize");
            case "TODAY_DISHES":
                return concatenateUrl("today_dishes");
            // Orders and promo validation use the v3 prefix; every other path built with
            // concatenateUrl uses v2.
            case "ORDERS":
                return concatenateUrlV3("orders");
            case "CURRENT_ORDER":
                return concatenateUrl("users/me/current_order");
            case "MY_ZALTADOR":
                return concatenateUrl("users/me/offers_history");
            case "PROMO_VALIDATE":
                return concatenateUrlV3("orders/validate_promo");
            case "MAP_AUTOCOMPLETE":
                return concatenateUrl("addresses/autocomplete");
            case "MAPS_API_PLACE_DETAILS":
                return concatenateUrl("addresses/places");
            case "ALIASED":
                return concatenateUrl("users/mp_aliased");
            case "PAYMENT_GET_TOKEN":
                return concatenateUrl("credit_card_token");
            case "PAYMENT_CARDS":
                return concatenateUrl("cards");
            case "CARD_YELLOWS":
                return concatenateUrl("card_yellows");
            case "PAYMENT_CARD_SETDEFAULT":
                return concatenateUrl("cards/setdefault");
            case "ADD_CARD":
                return API_URL + "/add-card";
            case "ADD_CARD_SUCCESS":
                return API_URL + "/add-card/success";
            case "ADD_CARD_FAILURE":
                return API_URL + "/add-card/fail";
            case "ORDERS_3DS":
                return API_URL + "/api/v3/init_3ds";
            case "ORDERS_3DS_SUCCESS":
                return API_URL + "/init-3ds-piraeus/success";
            case "ORDERS_3DS_FAILURE":
                return API_URL + "/init-3ds-piraeus/fail";
            case "ORIGINATOR":
                return concatenateUrl("originator");
            case "OFFERS":
                return concatenateUrl("users/me/offers");
            case "TIMESLOTS":
                return concatenateUrl("timeslots/" + param);
            case "PHONE_SENDCODE":
                return concatenateUrl("users/me/sms/sendcode");
            case "PHONE_VERIFYCODE":
                return concatenateUrl("users/me/sms/verifycode");
            case "TERA_REVERSE_GEO":
                return API_URL + "/api/addresses/reverse_places";
        }

        return null;
    }

    /**
     * Returns a fresh set on each call. os is always "android"; version and access_token are read
     * from Data now and added only when non-empty, so a request built before login carries no
     * token.
     */
    protected ZaltadorApiRequestParameters getBaseParams() {
        ZaltadorApiRequestParameters params = new ZaltadorApiRequestParameters();
        params.add("os", "android");

        if (!TextUtils.isEmpty(Data.getVersion())) {
            params.add("version", Data.getVersion());
        }

        if (!TextUtils.isEmpty(Data.getAccessToken())) {
            params.add("access_token", Data.getAccessToken());
        }

        return params;
    }

    protected void get(String url, ZaltadorJsonHttpResponseHandler responseHandler) {
        this.get(url, this.getBaseParams(), responseHandler);
    }

    /**
     * Null params fall back to the base parameters. The string form of the parameter set is
     * appended after "?", but only the bare URL is logged. enqueue returns at once, and OkHttp
     * calls the handler from its own worker thread when the call finishes or fails.
     */
    protected void get(String url, ZaltadorApiRequestParameters params, ZaltadorJsonHttpResponseHandler responseHandler) {
        if (params == null) {
            params = this.getBaseParams();
        }
        String urlRequest = url + "?" + params.toString();
        ZaltadorLog.d(TAG, "GET", url);

        Request request = new Request.Builder()
                .url(urlRequest)
                .build();
        client.newCall(request).enqueue(responseHandler);
    }

    protected void post(String url, ZaltadorJsonHttpResponseHandler responseHandler) {
        this.post(url, this.getBaseParams(), responseHandler);
    }

    /**
     * Null params fall back to the base parameters. Each key-value pair becomes a form-encoded
     * body field; unlike patch, nothing is filtered or defaulted here. enqueue returns at once.
     */
    protected void post(String url, ZaltadorApiRequestParameters params, ZaltadorJsonHttpResponseHandler responseHandler) {
        if (params == null) {
            params = this.getBaseParams();
        }
        ZaltadorLog.d(TAG, "POST", url);
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();

        for (Map.Entry<String, String> pairs : params.getKeyValueSet()) {
            formBuilder.add(pairs.getKey(), pairs.getValue());
        }
        RequestBody body = formBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(responseHandler);
    }

    private static String bodyToString(final Request request){
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    protected void patch(String url, ZaltadorApiRequestParameters params, ZaltadorJsonHttpResponseHandler responseHandler) {
        if (params == null) {
            params = this.getBaseParams();
        }
        ZaltadorLog.d(TAG, "PATCH:", url);
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();

        for (Map.Entry<String, String> pairs : params.getKeyValueSet()) {
            final String key = pairs.getKey();
            // Entries with a null or empty key are skipped and null values become empty strings,
            // so callers such as patchAddress and patchUser can pass nulls freely.
            if (key != null && !key.isEmpty()) {
                String value = pairs.getValue();
                if (value == null) {
                    value = "";
                }
                formBuilder.add(key, value);
            }
        }
        RequestBody body = formBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .patch(body)
                .build();

        client.newCall(request).enqueue(responseHandler);
    }

    protected void delete(String url, ZaltadorJsonHttpResponseHandler responseHandler) {
        this.delete(url,null, responseHandler);
    }

    /**
     * Sends a DELETE with a form body. With null params, the base parameters form the whole body.
     */
    protected void delete(String url, ZaltadorApiRequestParameters params,  ZaltadorJsonHttpResponseHandler responseHandler) {
        if (params == null) {
            params = this.getBaseParams();
        }

        ZaltadorLog.d(TAG, "DELETE", url);
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        for (Map.Entry<String, String> pairs : params.getKeyValueSet()) {
            formBuilder.add(pairs.getKey(), pairs.getValue());
        }
        RequestBody body = formBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .delete(body)
                .build();
        client.newCall(request).enqueue(responseHandler);

    }

    /**
     * Blocking form POST: execute() waits on the calling thread, so on Android it must run off the
     * main thread, and network errors surface as IOException. Null params fall back to the base
     * parameters.
     */
    protected String synchronousPost(String url, ZaltadorApiRequestParameters params) throws IOException {
        if (params == null) {
            params = this.getBaseParams();
        }
        ZaltadorLog.d(TAG, "sync POST", url);
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();

        for (Map.Entry<String, String> pairs : params.getKeyValueSet()) {
            formBuilder.add(pairs.getKey(), pairs.getValue());
        }
        RequestBody body = formBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Response response = client.newCall(request).execute();
        ZaltadorLog.d(TAG, "Synchronous POST result " + response.code());
        // The whole body is read into a string and returned for any status code; the code is only
        // logged.
        return response.body().string();
    }
}
