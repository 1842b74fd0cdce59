/*
 * Lets the user pick an address by panning a map under a fixed pin; each time the camera stops,
 * the centre is turned into an address off the UI thread and shown in a text view. onStart adds a
 * child SupportMapFragment and asks for the map, and onMapReady stores it and calls initMap.
 * onResume reloads the working address from the host activity and also calls initMap, which moves
 * the camera and registers for camera idle events. mPosition and tempAddress are shared by the
 * camera callback, the lookup task and the action bar handlers. Tapping the address or pressing
 * Next hands tempAddress back to the host through MapInputActions.
 */
package fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.models.ZaltadorAddress;
import api.models.ZaltadorPoint;
import api.models.address.AddressResult;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.squareup.picasso.Picasso;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must implement MapInputActions and extend BaseActivity, because every
 * handoff casts getBaseActivity() to those types; any other host throws ClassCastException on the
 * first resume.
 */
public class MapInput extends BaseFragment
		implements View.OnClickListener,
		GoogleMap.OnCameraIdleListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		BaseActivity.OnBackPressedListener,
		OnMapReadyCallback{
	private static final String TAG = "ZALTADOR_MapInput";

	SupportMapFragment mMapFragment;
	TextView mAddressView;
	GoogleMap mMap;
	/**
	 * Last map centre. It stays null until it is set from the stored address point, a last known
	 * location or a camera stop, and its null state decides whether Next goes straight to manual
	 * editing.
	 */
	LatLng mPosition;
	/**
	 * Working address. It is replaced by each successful lookup, cleared when a lookup finds
	 * nothing, and handed to the host on tap or Next.
	 */
	ZaltadorAddress tempAddress;
	View mPin;
	ViewGroup mMapContainer;
	boolean isForFirstAddress;

	GoogleApiClient mGoogleApiClient;
	boolean updateOnCameraChange = true;
	boolean hasGooglePlayServices = true;
	boolean locationClientConnected = false;
	boolean showBack = true;
	/**
	 * Read only by the platform geocoder path, where zero or less picks the init analytics event
	 * instead of the change event.
	 */
	int mAddressesFound = 0;

	/**
	 * Used for both permission requests; onRequestPermissionsResult does not compare it and reacts
	 * to any result.
	 */
	private static final int PERMISSION_REQUEST_CODE_LOCATION_MAPINPUT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.map_input, null);

		// The same id is the target of the child fragment transaction in onStart.
		mMapContainer = (ViewGroup) v.findViewById(R.id.addressconfirm_map);
		mAddressView = (TextView) v.findViewById(R.id.mapinput_address);
		mPin = v.findViewById(R.id.mapinput_pin);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		ZaltadorLog.d(TAG, "onStart");

		mAddressView.setOnClickListener(this);

		// The child map fragment is built only while no map has been delivered; after a stop and
		// restart, the existing map is reused by initMap in onResume.
		if (mMap == null) {
			GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			api.isGooglePlayServicesAvailable(getActivity());
			if (hasGooglePlayServices) {
				try {
					GoogleMapOptions options = new GoogleMapOptions();
					// Later calls on the same option win, so the final compassEnabled(true) leaves
					// the compass shown, while rotate and tilt gestures stay off.
					options
							.compassEnabled(false)
							.rotateGesturesEnabled(false)
							.tiltGesturesEnabled(false)
							.zoomControlsEnabled(false)
							.compassEnabled(true);
					mMapFragment = SupportMapFragment.newInstance(options);

					FragmentTransaction fragmentTransaction =
							getChildFragmentManager().beginTransaction();
					fragmentTransaction.add(R.id.addressconfirm_map, mMapFragment);
					fragmentTransaction.commit();
					// Runs the add at once so the child fragment is attached before getMapAsync is
					// called on it.
					getChildFragmentManager().executePendingTransactions();
					MapsInitializer.initialize(getBaseActivity());
					mMapFragment.getMapAsync(this);
				} catch (Exception e) {
					ZaltadorLog.e(TAG, "Exception thrown when initialising map in MapInput");
					if (e.getMessage() != null) {
						ZaltadorLog.e(TAG, e.getMessage());
					}
				}
			}
		}
		Analytics.trackIntercom("app entered map input screen");
		refreshActionBar();

		// Asks for both permissions only when neither is held; everywhere else in this class,
		// holding either one counts as enough.
		if (ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&&
				ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
			// Ask for location permission
			ActivityCompat.requestPermissions(getBaseActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					PERMISSION_REQUEST_CODE_LOCATION_MAPINPUT);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		ZaltadorLog.d(TAG, "onResume");
		// Reloaded on every resume, so an address changed on the edit screen replaces the local
		// copy before the camera is positioned.
		tempAddress = ((MapInputActions) getBaseActivity()).getAddress();
		initMap();
	}

	@Override
	public void onPause() {
		super.onPause();
		ZaltadorLog.d(TAG, "onPause");

		// The API needs a permission check before this call; initMap turns the layer back on at
		// the next resume.
		if (mMap != null && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				||
				ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED)) {
			mMap.setMyLocationEnabled(false);
		}
	}

	/**
	 * Until the map exists, this only asks for it again. Once it exists, it picks the camera
	 * target in this order: the current mPosition, the stored address point, the last device
	 * location, then a fixed fallback point, always at zoom 17. It is called from onResume,
	 * onMapReady and the location client callbacks.
	 */
	private void initMap() {
		ZaltadorLog.d(TAG, "initMap");
		if (mMap == null) {
			if (mMapFragment == null) {
				ZaltadorLog.e(TAG, "initMap run but both mMap and mMapFragment are null");
			} else {
				mMapFragment.getMapAsync(this);
			}
		} else {
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED
					&&
					ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) {
				updateOnCameraChange = true;
				//TODO no permission for location - show a dialog asking the user to grant permission in order to set their home address
			} else {
				mMap.setMyLocationEnabled(true);
			}
			if (mPosition == null &&
					tempAddress != null &&
					tempAddress.getPoint() != null) {
				// The point keeps coordinates as strings; parseDouble throws NumberFormatException
				// if one is not numeric.
				mPosition = new LatLng(Double.parseDouble(tempAddress.getPoint().getLatitude()), Double.parseDouble(tempAddress.getPoint().getLongitude()));
			}

			if (mPosition == null) {
				// The camera move waits for the location callback, by which time getLocation has
				// set mPosition if a cached fix existed; otherwise the fixed point is used.
				getLocation(new OnGotLocationListener() {
					@Override
					public void onGotLocation(Location location) {
						LatLng target = mPosition != null ? mPosition : new LatLng(37.97554863459458d, 23.73396299779415d);
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17));
						if (tempAddress != null) {
							mAddressView.setText(tempAddress.toShortString());
						}
					}
				});
			} else {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition, 17));
				if (tempAddress != null) {
					mAddressView.setText(tempAddress.toShortString());
				}
			}
			// From here on, every camera stop reads the centre and starts an address lookup in
			// onCameraIdle.
			mMap.setOnCameraIdleListener(this);
		}
	}

	/**
	 * Also writes the centre into the address point as strings, so the chosen spot stays with the
	 * address even before the lookup returns.
	 */
	private void getMapPosition() {
		mPosition = mMap.getCameraPosition().target;
		if (tempAddress != null) {
			tempAddress.setPoint(new ZaltadorPoint(String.valueOf(mPosition.latitude), String.valueOf(mPosition.longitude)));
		}
		ZaltadorLog.d(TAG, "new position: " + mPosition.latitude + ", " + mPosition.longitude);
	}

	@Override
	public void onClick(View view) {
		// Hands the current address, which may be null, to the host before opening manual editing.
		if (view.getId() == R.id.mapinput_address) {
			((MapInputActions) getBaseActivity()).setAddress(tempAddress);
			((MapInputActions) getBaseActivity()).goToEditAddress();
		}
	}

	/**
	 * Turns a map coordinate into a ZaltadorAddress off the UI thread. Null means the request failed
	 * or no address was found.
	 */
	private class GetAddressTask extends AsyncTask<LatLng, Void, ZaltadorAddress> {
		/**
		 * Needed for the geocoder and for the no-address string shown in onPostExecute.
		 */
		Context mContext;
		public GetAddressTask(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected ZaltadorAddress doInBackground(LatLng... params) {
			// Only the first coordinate passed to execute is used.
			return getZaltadorAddressFromTerra(params[0]);
		}

		/**
		 * Calls the geo URL with lat and lon parameters, reads the whole body, and maps the first
		 * entry of "candidates" to street, number, municipality and zip. It returns null on a bad
		 * URL, an I/O error, invalid JSON, a missing "candidates" key or an empty array; missing
		 * attributes become empty strings.
		 */
		private ZaltadorAddress getZaltadorAddressFromTerra(LatLng param) {
			HttpURLConnection connection = null;
			StringBuilder jsonResults = new StringBuilder();
			try {
				StringBuilder sb = new StringBuilder(Data.getApi().getTeraGeoUrl());
				// For latitude 37.5 and longitude 23.1, this appends ?lat=37.5&lon=23.1 to the
				// base URL.
				sb.append("?lat=" + param.latitude + "&lon=" + param.longitude);

				URL url = new URL(sb.toString());
				connection = (HttpURLConnection) url.openConnection();
				// getInputStream throws an IOException on an HTTP error status, which leads to the
				// null return below.
				InputStreamReader in = new InputStreamReader(connection.getInputStream());

				// Load the results into a StringBuilder
				int read;
				char[] buff = new char[1024];
				// Reads in chunks of 1024 chars until read returns -1 at end of stream.
				while ((read = in.read(buff)) != -1) {
					jsonResults.append(buff, 0, read);
				}
			} catch (MalformedURLException e) {
				ZaltadorLog.e(TAG, "Error processing Terra GEO API URL", e);
				return null;
			} catch (IOException e) {
				ZaltadorLog.e(TAG, "Error connecting to Terra API", e);
				return null;
			} finally {
				// The finally block also runs on both early returns, so the connection is
				// disconnected on every path.
				if (connection != null) {
					connection.disconnect();
				}
			}
			try {
				AddressResult autocompleteResult = null;
				// Create a JSON object hierarchy from the results
				JSONObject jsonObj = new JSONObject(jsonResults.toString());
				JSONArray predsJsonArray = jsonObj.getJSONArray("candidates");
				// Only the first candidate is used; an empty array leaves the result null.
				if (predsJsonArray.length() > 0) {
					autocompleteResult = Data.getGson().fromJson(predsJsonArray.getJSONObject(0).toString(), AddressResult.class);
				}
				if (autocompleteResult != null) {
					ZaltadorLog.d(TAG, "address:" + autocompleteResult.address);
					String street = "";
					if (!TextUtils.isEmpty(autocompleteResult.attributes.street)) {
						street = autocompleteResult.attributes.street;
						if (street != null && street.length() > 0) {
							// Capitalises only the first character, so "main street" becomes "Main
							// street".
							street = ("" + street.charAt(0)).toUpperCase() + street.substring(1);
						}
					}

					String num = "";
					if (!TextUtils.isEmpty(autocompleteResult.attributes.num)) {
						num = autocompleteResult.attributes.num;
					}

					String municip = "";
					if (!TextUtils.isEmpty(autocompleteResult.attributes.municip)) {
						municip = autocompleteResult.attributes.municip;
					}

					String zip = "";
					if (!TextUtils.isEmpty(autocompleteResult.attributes.zip)) {
						zip = autocompleteResult.attributes.zip;
					}

					// The last three fields stay null; onPostExecute adds the point afterwards.
					return new ZaltadorAddress(street, num, municip, zip, null, null, null);
				}
			} catch (JSONException e) {
				ZaltadorLog.e(TAG, "Cannot process JSON results", e);
			}
			return null;
		}

		@Nullable
		private ZaltadorAddress getZaltadorAddressFromGoogle(LatLng param) {
			Locale greek = new Locale("el");
			Geocoder geocoder = new Geocoder(mContext, greek);
			List<Address> addresses;
			try {
				addresses = geocoder.getFromLocation(param.latitude, param.longitude, 1);
			} catch (IOException e) {
				ZaltadorLog.e(TAG, "IO Exception in getFromLocation()");
				e.printStackTrace();
				return null;
			}

			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				ZaltadorLog.d(TAG, "address:" + address.toString());

				String street = "";
				if (!TextUtils.isEmpty(address.getThoroughfare())) {
					street = address.getThoroughfare();
					if (street != null && street.length() > 0) {
						street = ("" + street.charAt(0)).toUpperCase() + street.substring(1);
					}
				}

				String num = "";
				if (!TextUtils.isEmpty(address.getSubThoroughfare())) {
					num = address.getSubThoroughfare();
				} else if (!TextUtils.isEmpty(address.getFeatureName())) {
					num = address.getFeatureName();
				}

				String municip = "";
				if (!TextUtils.isEmpty(address.getLocality())) {
					municip = address.getLocality();
				}

				String zip = "";
				if (!TextUtils.isEmpty(address.getPostalCode())) {
					zip = address.getPostalCode();
				}

				ZaltadorAddress result = new ZaltadorAddress(street, num, municip, zip, null, null, null);

				if (mAddressesFound <= 0) {
					Analytics.trackFirebaseAddressInit(result);
				} else {
					Analytics.trackFirebaseAddressChange(result);
				}

				return result;
			}

			return null;
		}

		@Override
		protected void onPostExecute(ZaltadorAddress result) {
			String addressText;
			if (result != null) {
				tempAddress = result;
				addressText = result.toShortStringWithPostalCode();
				if (mPosition != null) {
					// Stamps the result with the centre read in onCameraIdle; the lookup result
					// itself has no point.
					tempAddress.setPoint(new ZaltadorPoint(String.valueOf(mPosition.latitude), String.valueOf(mPosition.longitude)));
				}
			} else {
				tempAddress = null;
				addressText = mContext.getString(R.string.mapInput_noAddress);
			}
			mAddressView.setText(addressText);
		}
	}

	@Override
	public void onCameraIdle() {
		// Shows the loading text before the lookup starts. A separate task is started for every
		// camera stop.
		mAddressView.setText(getContext().getString(R.string.mapInput_loadingAddress));
		getMapPosition();
		new GetAddressTask(getBaseActivity()).execute(mPosition);

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stores the map from getMapAsync; initMap then does the positioning it skipped while mMap
		// was null.
		mMap = googleMap;
		initMap();
	}

	public void setFirstAddressMode(boolean value) {
		isForFirstAddress = value;
	}

	@Override
	public int getActionBarTitle() {
		return R.string.address_input_title;
	}

	/**
	 * Host side of the screen: it keeps the address across screens, opens manual editing and
	 * receives the finished address.
	 */
	public interface MapInputActions {
		void goToEditAddress();

		void setAddress(ZaltadorAddress address);

		ZaltadorAddress getAddress();

		void onAddressInputCompleted(ZaltadorAddress address);
	}

	@Override
	public int getActionBarRightTextResource() {
		return R.string.next;
	}

	@Override
	public void onActionBarRightClick() {
		// Next: with no position, go to manual editing. With a position but no address, or one
		// that fails isValid, pass along any partial address and edit it. Otherwise stamp the
		// position on the address and finish.
		if (mPosition == null) {
			((MapInputActions) getBaseActivity()).goToEditAddress();
		} else {
			ZaltadorPoint point = new ZaltadorPoint(String.valueOf(mPosition.latitude), String.valueOf(mPosition.longitude));
			if (tempAddress == null || !tempAddress.isValid()) {
				if (tempAddress != null) {
					((MapInputActions) getBaseActivity()).setAddress(tempAddress);
				}
				((MapInputActions) getBaseActivity()).goToEditAddress();
			} else {
				tempAddress.setPoint(point);
				((MapInputActions) getBaseActivity()).onAddressInputCompleted(tempAddress);
			}
		}
	}

	@Override
	public int getActionBarLeftTextResource() {
		//TODO or we could use the back arrow here, which would probably be better
		return showBack ? R.string.back : -1;
	}

	@Override
	public void onActionBarLeftClick() {
		// Both the left button and onBackPressed follow showBack, so setShouldShowBack(false)
		// blocks the action bar back and the system back alike.
		if (showBack) {
			goBack();
		}
	}

	public void setShouldShowBack(boolean shouldShowBack) {
		showBack = shouldShowBack;
	}

	@Override
	public void onBackPressed() {
		// When back is hidden, the press is swallowed and nothing happens.
		if (showBack) {
			((BaseActivity) getBaseActivity()).onBackPressedWithoutOverride();
		}
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// The connection callbacks record the state and call initMap again, which moves the camera
		// back to mPosition if the map exists.
		locationClientConnected = false;
		ZaltadorLog.e(TAG, "Connection to location services failed");
		initMap();

	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		locationClientConnected = true;
		ZaltadorLog.d(TAG, "Location services connected");
		initMap();

		ZaltadorLog.d(TAG, "location connection connected");
		// With no position yet, it asks for fine location and stops when neither permission is
		// held; otherwise it fetches the last location with no listener, which only sets
		// mPosition.
		if (mPosition == null) {
			if (ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED
					&&
					ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) {
				// Permission required to get user's location
				ActivityCompat.requestPermissions(getBaseActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_LOCATION_MAPINPUT);
				return;
			}
			getLocation(null);

		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		locationClientConnected = false;
		ZaltadorLog.d(TAG, "Location services disconnected");
		initMap();
	}

	/**
	 * The location is null when no location permission is held or no cached location exists.
	 */
	interface OnGotLocationListener {
		void onGotLocation(@Nullable Location location);
	}

	/**
	 * Without an activity or either permission, the listener gets null at once. With permission,
	 * it is called only if the getLastLocation task succeeds, getting the cached fix or null, and
	 * any fix is copied into mPosition before the listener runs.
	 */
	private void getLocation(final OnGotLocationListener listener) {
		// Get lat and lon
		if (getActivity() != null
				&& (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				||
				ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED)) {
			FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
			fusedLocationProviderClient.getLastLocation().
					addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(final Location location) {
							// When there is no cached fix, the listener is called with null, so
							// callers apply their fallback point.
							if (location != null) {
								// current Latitude and Longitude
								mPosition = new LatLng(location.getLatitude(), location.getLongitude());
								updateOnCameraChange = true;

								ZaltadorLog.d(TAG, "location: " + location.getLatitude() + " " + location.getLongitude());
							}
							if (listener != null) {
								listener.onGotLocation(location);
							}
						}
					});
		} else {
			if (listener != null) {
				listener.onGotLocation(null);
			}
		}
	}

	/**
	 * Shows a static map image in place of the interactive map: it hides the pin, resolves a
	 * position, loads a marked image of that point with Picasso and starts an address lookup for
	 * it.
	 */
	private void loadMapWithoutPlayServices() {
		//We need a position.
		mPin.setVisibility(View.INVISIBLE);

		if (mPosition == null &&
				tempAddress != null &&
				tempAddress.getPoint() != null) {
			mPosition = new LatLng(Double.parseDouble(tempAddress.getPoint().getLatitude()), Double.parseDouble(tempAddress.getPoint().getLongitude()));
		}

		if (mPosition == null) {
			getLocation(new OnGotLocationListener() {
				@Override
				public void onGotLocation(Location location) {
					if (mPosition == null) {
						mPosition = new LatLng(37.97554863459458d, 23.73396299779415d);
					}
				}
			});
		}

		int maxSize = 640;
		int basicWidth = Data.getWidth();
		int basicHeight = Data.getHeight();

		// Caps the height at 640 and keeps the aspect ratio: a 1080x1920 screen gives width
		// round(1080/1920*640) = 360, so the size is 360x640.
		if (basicHeight > maxSize) {
			basicWidth = (int) Math.round(((double) basicWidth / basicHeight) * maxSize);
			basicHeight = maxSize;
		}

		String mapUrl = "http://maps.googleapis.com/maps/api/staticmap?" +
				"center=" + mPosition.latitude + "," + mPosition.longitude +
				"&zoom=17" +
				"&size=" + basicWidth + "x" + basicHeight +
				"&markers=color:red%7C" + mPosition.latitude + "," + mPosition.longitude +
				"&key=" + getContext().getString(R.string.maps_api_key);


		ImageView image = new ImageView(getBaseActivity());
		image.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The image fills the container over anything already in it, cropped from the centre.
		mMapContainer.addView(image);
		Picasso.with(getContext()).load(mapUrl).into(image);
		new GetAddressTask(getBaseActivity()).execute(mPosition);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Ignores the request code and grant results and checks the permissions directly. With a
		// map and either permission, it re-centres the camera the same way initMap does.
		if (mMap != null) {
			// Check if we are in a state where we can access the map.
			// Check if permission has been granted.
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					||
					ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
				// Permission granted.
				getLocation(new OnGotLocationListener() {
					@Override
					public void onGotLocation(Location location) {
						LatLng target = mPosition != null ? mPosition : new LatLng(37.97554863459458d, 23.73396299779415d);
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17));
						if (tempAddress != null) {
							mAddressView.setText(tempAddress.toShortString());
						}
					}
				});
			}
		}
	}

	@Override
	public String getScreenName() {
		return "map input";
	}
}
