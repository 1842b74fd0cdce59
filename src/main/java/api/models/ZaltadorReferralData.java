/*
 * Collects campaign attribution values from loosely named keys and writes them back out under
 * fixed names. The values are three utm values, three f values and a referrer. Pairs arrive one at
 * a time through put, or in bulk through populate, which feeds each string entry of a JSONObject
 * to put. put picks the field by a case-insensitive suffix match on the key. toMap and toString
 * then emit only the non-empty fields, either as a map or as an ampersand-prefixed query fragment.
 */
package api.models;

import android.text.TextUtils;

import global.ZaltadorLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZaltadorReferralData {

    private static final String TAG = "ZaltadorReferralData_model";

    String utmSource;
    String utmMedium;
    String utmCampaign;
    String fSource;
    String fMedium;
    String fCampaign;
    /**
     * Stored by put but not emitted by toMap or toString.
     */
    String referrer;

    public String getUtmSource() {
        return utmSource;
    }

    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }

    /**
     * Matches by suffix on the lower-cased key, so prefixed and mixed-case keys count: both
     * "ga_UTM_Source" and "utmsource" return true.
     */
    private static boolean isUtmSourceKey(String key) {
        if(key == null || key.isEmpty())
            return false;
        else {
            return key.toLowerCase().endsWith("utm_source") || key.toLowerCase().endsWith("utmsource");
        }
    }

    public String getUtmMedium() {
        return utmMedium;
    }

    public void setUtmMedium(String utmMedium) {
        this.utmMedium = utmMedium;
    }

    private static boolean isUtmMediumKey(String key) {
        if(key == null || key.isEmpty())
            return false;
        else {
            return key.toLowerCase().endsWith("utm_medium") || key.toLowerCase().endsWith("utmmedium");
        }
    }

    public String getUtmCampaign() {
        return utmCampaign;
    }

    public void setUtmCampaign(String utmCampaign) {
        this.utmCampaign = utmCampaign;
    }

    private static boolean isUtmCampaignKey(String key) {
        if(key == null || key.isEmpty())
            return false;
        else {
            return key.toLowerCase().endsWith("utm_campaign") || key.toLowerCase().endsWith("utmcampaign");
        }
    }

    public String getfSource() {
        return fSource;
    }

    public void setfSource(String fSource) {
        this.fSource = fSource;
    }

    private static boolean isFSourceKey(String key) {
        if(key == null || key.isEmpty())
            return false;
        else {
            return key.toLowerCase().endsWith("f_source") || key.toLowerCase().endsWith("fsource");
        }
    }

    public String getfMedium() {
        return fMedium;
    }

    public void setfMedium(String fMedium) {
        this.fMedium = fMedium;
    }

    private static boolean isFMediumKey(String key) {
        if(key == null || key.isEmpty())
            return false;
        else {
            return key.toLowerCase().endsWith("f_medium") || key.toLowerCase().endsWith("fmedium");
        }
    }

    public String getfCampaign() {
        return fCampaign;
    }

    public void setfCampaign(String fCampaign) {
        this.fCampaign = fCampaign;
    }

    private boolean isFCampaignKey(String key) {
        if(key == null || key.isEmpty())
            return false;
        else {
            return key.toLowerCase().endsWith("f_campaign") || key.toLowerCase().endsWith("fcampaign");
        }
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    /**
     * Any key ending in "referrer", such as "install_referrer", lands here; it is the last check
     * in put.
     */
    private boolean isReferrerKey(String key) {
        if(key == null || key.isEmpty())
            return false;
        else {
            return key.toLowerCase().endsWith("referrer");
        }
    }


    public void put(String key, String value)
    {
        // Null or empty keys and values are dropped, so an empty value never clears a field that
        // was already set. A later non-empty value for the same field overwrites it.
        if(key == null || value == null || key.isEmpty() || value.isEmpty())
            return;

        // The first matching suffix wins and at most one field is set per call; keys matching
        // none, such as "gclid", are ignored.
        if(isUtmSourceKey(key))
            setUtmSource(value);
        else if(isUtmCampaignKey(key))
            setUtmCampaign(value);
        else if(isUtmMediumKey(key))
            setUtmMedium(value);
        else if(isFSourceKey(key))
            setfSource(value);
        else if(isFCampaignKey(key))
            setfCampaign(value);
        else if(isFMediumKey(key))
            setfMedium(value);
        else if(isReferrerKey(key))
            setReferrer(value);
    }

    public void populate(JSONObject object)
    {
        // Each key comes from the object itself; if get still throws JSONException, it is only
        // logged and that key is skipped. A null object throws NullPointerException here.
        Iterator<String> keys = object.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = null;
            try {
                value = object.get(key);
            } catch (JSONException e) {
                ZaltadorLog.e(TAG, "Failed to read referrer data for key " + key);
                e.printStackTrace();
            }
            // Numbers, booleans, nested objects and JSONObject.NULL fail the instanceof check and
            // are skipped, as is a null value left by a failed get.
            if(value != null && value instanceof String)
                put(key, (String)value);
        }
    }

    public Map<String, String> toMap()
    {
        // Keys are normalised: input "utmsource" comes out as "utm_source", while f fields come
        // out without underscores, such as "fsource". TextUtils.isEmpty skips null and empty
        // fields, so an untouched instance yields an empty map.
        Map<String, String> map = new HashMap<>();

        if (!TextUtils.isEmpty(utmSource))
            map.put("utm_source", utmSource);
        if (!TextUtils.isEmpty(utmMedium))
            map.put("utm_medium", utmMedium);
        if (!TextUtils.isEmpty(utmCampaign))
            map.put("utm_campaign", utmCampaign);
        if (!TextUtils.isEmpty(fSource))
            map.put("fsource", fSource);
        if (!TextUtils.isEmpty(fMedium))
            map.put("fmedium", fMedium);
        if (!TextUtils.isEmpty(fCampaign))
            map.put("fcampaign", fCampaign);

        return map;
    }

    @Override
    public String toString() {
        // Each present field gets a leading "&", so a non-empty result starts with "&". For
        // example, utmSource "google" with fMedium "cpc" gives "&utm_source=google&fmedium=cpc",
        // and no fields give "".
        String data = "";
        if (!TextUtils.isEmpty(utmSource))
            data = data + "&utm_source=" + utmSource;
        if (!TextUtils.isEmpty(utmMedium))
            data = data + "&utm_medium=" + utmMedium;
        if (!TextUtils.isEmpty(utmCampaign))
            data = data + "&utm_campaign=" + utmCampaign;
        if (!TextUtils.isEmpty(fSource))
            data = data + "&fsource=" + fSource;
        if (!TextUtils.isEmpty(fMedium))
            data = data + "&fmedium=" + fMedium;
        if (!TextUtils.isEmpty(fCampaign))
            data = data + "&fcampaign=" + fCampaign;
        return data;
    }
}
