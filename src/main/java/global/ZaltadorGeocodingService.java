/*
 * Turns a latitude/longitude point into a ZaltadorAddress with Android's Geocoder on a background
 * AsyncTask, then reports the result on the main thread through a callback. getAddressFromPoint
 * stores the callback in a field and starts the task, and onPostExecute calls onAddressFound or
 * onError and then clears that field. Because the callback lives in one field, a second call made
 * before the first finishes replaces it, and the first task to finish consumes it.
 */
package global;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import api.models.ZaltadorAddress;
import api.models.ZaltadorPoint;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ZaltadorGeocodingService {
    private final static String TAG = "ZaltadorGeocodingService";

    public interface GeolocationAddressResultCallback {
        public void onAddressFound(ZaltadorAddress address);
        public void onError();
    }

    // store callback
    GeolocationAddressResultCallback addressCallback = null;

    public void getAddressFromPoint(Context context, ZaltadorPoint point, GeolocationAddressResultCallback _addressCallback) {
        this.addressCallback = _addressCallback;

        ZaltadorLog.d(TAG, "getAddressFromPoint " + point.toString());
        new GetAddressFromPointTask(context).execute(point);
    }

    private class GetAddressFromPointTask extends AsyncTask<ZaltadorPoint, Void, ZaltadorAddress> {

        Context mContext;

        public GetAddressFromPointTask(Context context) {
            mContext = context;
        }

        /**
         * The point's coordinates are strings parsed as doubles, and only the first geocoder
         * result is used. A null point, an IOException or an empty result all return null, which
         * onPostExecute turns into onError.
         */
        protected ZaltadorAddress doInBackground(ZaltadorPoint... points) {
            ZaltadorLog.d(TAG, "GetAddressFromPointTask");
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(mContext, Locale.getDefault());
            ZaltadorPoint point = points[0];
            if(point == null) return null;

            try {
                addresses = geocoder.getFromLocation(
                        Double.parseDouble(point.getLatitude()),
                        Double.parseDouble(point.getLongitude()),
                        1); // max number of results
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            if (addresses != null &&  addresses.size() > 0) {
                Address returnedAddress = addresses.get(0);

                String street = "";
                String streetNumber = "";
                if (!TextUtils.isEmpty(returnedAddress.getThoroughfare())) {
                    street = returnedAddress.getThoroughfare();
                }
                // The street number comes from the sub-thoroughfare, falling back to the feature
                // name. Example: no sub-thoroughfare and feature name "12" gives "12". Any part
                // that is missing stays an empty string, never null.
                if (!TextUtils.isEmpty(returnedAddress.getSubThoroughfare())) {
                    streetNumber = returnedAddress.getSubThoroughfare();
                } else if(!TextUtils.isEmpty(returnedAddress.getFeatureName())) {
                    streetNumber = returnedAddress.getFeatureName();
                }

                String locality = "";
                if (!TextUtils.isEmpty(returnedAddress.getLocality())) {
                    locality = returnedAddress.getLocality();
                }

                String postalCode = "";
                if (!TextUtils.isEmpty(returnedAddress.getPostalCode())) {
                    postalCode = returnedAddress.getPostalCode();
                }

                // Only street, number, locality and postal code are filled; the last three
                // constructor arguments are passed as null.
                ZaltadorAddress address = new ZaltadorAddress(street, streetNumber, locality, postalCode, null, null, null);
                ZaltadorLog.d(TAG, "GetAddressFromPointTask found " + address.toString());
                return address;
            } else {
                return null;
            }
        }

        protected void onPostExecute(ZaltadorAddress address) {
            if(addressCallback == null) {
                ZaltadorLog.e(TAG, "GetAddressFromPointTask finished but addressCallback is null");
                return;
            }

            // Handle result
            if(address == null) {
                ZaltadorLog.d(TAG, "onPostExecute null");
                addressCallback.onError();
            } else {
                ZaltadorLog.d(TAG, "onPostExecute " + address.toString());
                addressCallback.onAddressFound(address);
            }

            // clean callback
            addressCallback = null;
        }
    }
}
