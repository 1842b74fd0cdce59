/*
 * Fragment screen for entering a delivery address, with four required fields (street, number,
 * city, postcode) and an optional specific indication picked from a dialog. The street field
 * autocompletes: the adapter's filter calls autocomplete off the main thread, which queries the
 * places URL from Data.getApi, parses "addressItems" into the shared addresses list and returns
 * display strings; picking a suggestion fills all four fields from the matching AddressResult. The
 * host activity must implement AddressInputActions: onStart reads the current address from it, and
 * the right action-bar button writes the edited address back and calls onAddressEdited.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.models.ZaltadorAddress;
import api.models.address.AddressResult;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;
import global.Utils;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.R;
import gr.zaltador.library.ui.ZaltadorCustomTypefaceGetter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressInput extends BaseFragment implements AdapterView.OnItemClickListener {
    /** The constant TAG. */
    private final static String TAG = "ZALTADOR_AddressInput";

    /**
     * Created in onStart, so a new adapter is attached each time the fragment starts.
     */
    PlacesAutoCompleteAdapter autoCompleteAdapter;
    LayoutInflater layoutInflater;
    AutoCompleteTextView mAddressField;
    EditText mStreetNumberField,
            mCityField,
            mPostcodeField,
            mSpecificIndicationField;
    String address, streetNumber, city, postcode;
    /**
     * Set just before a suggestion fills the street field programmatically, so that the resulting
     * filter pass skips its lookup; performFiltering clears it again after skipping once.
     */
    boolean dontTriggerAutocomplete = false;

    /**
     * Results of the latest lookup, in the same order as the adapter's resultList, so a dropdown
     * position indexes the matching AddressResult. It is written from the filter's worker thread
     * and read on the main thread.
     */
    ArrayList<AddressResult> addresses;
    private AlertDialog mSpecIndDialogue;
    private Checkout.ListAdapter<String> mIndicationsAdapter;
    private TextView street_req;
    private TextView number_req;
    private TextView city_req;
    private RelativeLayout mMainLayout;
    private ProgressBar mProgressBar;
    private TextView tk_req;
    /**
     * The address being edited: taken from the host in onStart or created empty, and updated only
     * when all required fields are filled.
     */
    ZaltadorAddress tempAddress;
    RequiredFieldHandler mRequiredFieldHandler;

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Inflater taken from the activity and used later by the suggestion rows and the
        // indication picker.
        layoutInflater = LayoutInflater.from(activity);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.address_input, null);
        mMainLayout = (RelativeLayout) v.findViewById(R.id.addressinput_mainlayout);

        mAddressField = (AutoCompleteTextView) v.findViewById(R.id.addressinput_street);
        mStreetNumberField = (EditText) v.findViewById(R.id.addressinput_streetNumber);
        mCityField = (EditText) v.findViewById(R.id.addressinput_city);
        mPostcodeField = (EditText) v.findViewById(R.id.addressinput_postcode);
        mSpecificIndicationField = (EditText) v.findViewById(R.id.addressinput_specific_indication);
        // Focusing the indication field opens the picker dialog; each gain of focus builds and
        // shows a new dialog.
        mSpecificIndicationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    chooseSpecificIndication();
                }
            }
        });

        mProgressBar = (ProgressBar) v.findViewById(R.id.addressinput_loadingbar);

        // Registers the same four fields that onActionBarRightClick requires to be non-empty.
        mRequiredFieldHandler = new RequiredFieldHandler(v.getContext());
        mRequiredFieldHandler.setRequiredFields(mAddressField, mStreetNumberField, mCityField, mPostcodeField);

        return v;
    }

    @Override public void onStart() {
        super.onStart();

        autoCompleteAdapter = new PlacesAutoCompleteAdapter(getBaseActivity(), R.layout.address_autocomplete_item);
        mAddressField.setAdapter(autoCompleteAdapter);
        mAddressField.setOnItemClickListener(this);
        mAddressField.setTypeface(ZaltadorCustomTypefaceGetter.getTypefaceLight(getContext()));

        Analytics.trackIntercom("app entered add address screen");

        // The cast throws ClassCastException unless the host activity implements
        // AddressInputActions.
        tempAddress = ((AddressInputActions) getBaseActivity()).getAddress();
        // Only non-empty parts are copied into the fields, so an address with missing parts leaves
        // those fields untouched.
        if (tempAddress != null) {
            if (!TextUtils.isEmpty(tempAddress.getStreet())) {
                mAddressField.setText(tempAddress.getStreet());
            }
            if (!TextUtils.isEmpty(tempAddress.getStreetNumber())) {
                mStreetNumberField.setText(tempAddress.getStreetNumber());
            }
            if (!TextUtils.isEmpty(tempAddress.getCity())) {
                mCityField.setText(tempAddress.getCity());
            }
            if (!TextUtils.isEmpty(tempAddress.getPostcode())) {
                mPostcodeField.setText(tempAddress.getPostcode());
            }
        }
        else {
            // Address is null, so we initialize an address object
            tempAddress = new ZaltadorAddress(null, null, null, null, null, null, null);
        }

        // Focuses the street field and asks for the soft keyboard, both through the window's input
        // mode and directly through InputMethodManager.
        mAddressField.requestFocus();
        getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imgr = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(mAddressField, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override public int getActionBarTitle() {
        return R.string.address_input_title;
    }

    @Override public int getActionBarRightTextResource() {
        return R.string.next;
    }

    @Override public void onActionBarRightClick() {
        ((BaseActivity) getBaseActivity()).hideSoftKeyboard();

        // The four values are read at submit time; if any is empty a toast is shown and neither
        // tempAddress nor the host is changed.
        address = mAddressField.getText().toString();
        streetNumber = mStreetNumberField.getText().toString();
        city = mCityField.getText().toString();
        postcode = mPostcodeField.getText().toString();

        // Checking if any required fields are empty
        if (TextUtils.isEmpty(address) ||
                TextUtils.isEmpty(streetNumber) ||
                TextUtils.isEmpty(city) ||
                TextUtils.isEmpty(postcode)) {
            // Notify user about empty required fields
            showToastMsg(this.getBaseActivity().getString(R.string.input_required_error));
        }
        else {
            // Update Address object
            tempAddress.setStreet(address);
            tempAddress.setStreetNumber(streetNumber);
            tempAddress.setCity(city);
            tempAddress.setPostcode(postcode);
            // The indication is optional and is stored even when it is an empty string.
            tempAddress.setSpecificIndication(mSpecificIndicationField.getText().toString());

            ((AddressInputActions) getBaseActivity()).setAddress(tempAddress);
            ((AddressInputActions) getBaseActivity()).onAddressEdited();
        }
    }

    @Override public int getActionBarLeftTextResource() {
        return R.string.back;
    }

    @Override public void onActionBarLeftClick() {
        goBack();
    }

    /**
     * Returns null when no lookup has run yet or the position is past the end of the latest
     * results.
     */
    private AddressResult getAddress(int position) {
        if (addresses != null && addresses.size() > position) {
            return addresses.get(position);
        }

        return null;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Set before any setText call, because changing the street text starts a new filter
            // pass that must not run a lookup.
            dontTriggerAutocomplete = true;

            AddressResult result = addresses.get(position);

            mAddressField.setText(result.attributes.street);
            mStreetNumberField.setText(result.attributes.num);
            mCityField.setText(result.attributes.municip);
            mPostcodeField.setText(result.attributes.zip);
        }
        catch (Exception ex) {
            // Nothing is filled, so the next typed text looks up again.
            dontTriggerAutocomplete = false;
        }
    }

    /**
     * Runs on the filter's worker thread, so the progress bar is shown and hidden through the main
     * thread. It returns null on URL or connection errors. A JSON error leaves resultList null if
     * "addressItems" is missing, or holding only the entries parsed before the failure.
     */
    private ArrayList<String> autocomplete(String input) {
        Utils.runOnMainThread(new Runnable() {
            @Override public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });

        try {
            ArrayList<String> resultList = null;

            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();

            try {
                // Create a URL object holding our url
                StringBuilder sb = new StringBuilder(Data.getApi().getPlacesUrl());
                // The input is URL-encoded as UTF-8 and the request asks for at most 5 results,
                // with fixed lon and lat values.
                sb.append("?address=" + URLEncoder.encode(input, "utf8"));
                sb.append("&cntLimit=5");
                sb.append("&lon=23.73");
                sb.append("&lat=37.97");
                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();

                // Load the results into a StringBuilder
                int read;
                // Reads the response in chunks of up to 1024 chars until read returns -1; the
                // reader uses the platform default charset.
                char[] buff = new char[1024];
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            }
            catch (MalformedURLException e) {
                ZaltadorLog.e(TAG, "Error processing Places API URL", e);
                return null;
            }
            catch (IOException e) {
                ZaltadorLog.e(TAG, "Error connecting to Places API", e);
                return null;
            }
            finally {
                // Disconnects whether the read succeeded or threw.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            try {
                // Create a JSON object hierarchy from the results
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                JSONArray predsJsonArray = jsonObj.getJSONArray("addressItems");

                // Extract the Place descriptions from the results
                resultList = new ArrayList<String>(predsJsonArray.length());
                // Replaces the previous results on each lookup and is filled in step with
                // resultList.
                addresses = new ArrayList<AddressResult>(predsJsonArray.length());
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    AddressResult result = Data.getGson().fromJson(predsJsonArray.getJSONObject(i).toString(), AddressResult.class);
                    resultList.add(result.address);
                    addresses.add(result);
                }
            }
            catch (JSONException e) {
                ZaltadorLog.e(TAG, "Cannot process JSON results", e);
            }

            return resultList;
        }
        finally {
            // Runs on every exit path, including the early null returns, so the progress bar is
            // always hidden again.
            Utils.runOnMainThread(new Runnable() {
                @Override public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private void oldCallToPlacesWithId(int resultListId) {
    }

    /**
     * Keeps suggestions in its own resultList instead of ArrayAdapter's storage, so getCount and
     * getItem read only that list, and the count is 0 until the first results arrive.
     */
    private class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
        private ArrayList<String> resultList;

        public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override public int getCount() {
            return resultList != null ? resultList.size() : 0;
        }

        @Override public String getItem(int index) {
            return resultList != null ? resultList.get(index) : null;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused; the row's tag
            // holds the suggestion string.
            View v = layoutInflater.inflate(R.layout.checkout_changeaddress_modalrow, null);
            ((TextView) v).setText(getItem(position).toString());
            v.setTag(getItem(position));
            return v;
        }

        @Override public Filter getFilter() {
            return new Filter() {
                @Override protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint or a set flag leaves count 0, so publishResults
                    // invalidates the dropdown instead of showing the previous list.
                    if (constraint != null && !dontTriggerAutocomplete) {
                        // Retrieve the list of results; publishResults hands it to the adapter on
                        // the main thread.
                        ArrayList<String> results = autocomplete(constraint.toString());
                        // Assign the data to the FilterResults
                        filterResults.values = results;
                        filterResults.count = results.size();
                    }
                    // Consumes the flag so that only one filter pass after a programmatic fill is
                    // skipped.
                    if (dontTriggerAutocomplete) {
                        dontTriggerAutocomplete = false;
                    }
                    return filterResults;
                }

                @Override protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Non-empty results replace the list and refresh the dropdown. Empty results
                    // invalidate it.
                    if (results != null && results.count > 0) {
                        resultList = (ArrayList<String>) results.values;
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }

    /**
     * Contract that the host activity must fulfil: it supplies the starting address, may return
     * null, and receives the edited copy followed by onAddressEdited.
     */
    public interface AddressInputActions {
        ZaltadorAddress getAddress();
        void        setAddress(ZaltadorAddress address);
        void        onAddressEdited();
    }

    @Override public String getScreenName() {
        return "address input";
    }

    /**
     * Builds a picker dialog with five options, where "-" stands for no indication, and wires a
     * cancel button plus item clicks that close the dialog.
     */
    private void chooseSpecificIndication() {
        // Prepare native dialog for specific indication picker
        AlertDialog.Builder builder =  new AlertDialog.Builder(getBaseActivity());
        View customView = getBaseActivity().getLayoutInflater().inflate(R.layout.checkout_floorpicker_modal, null);

        ListView selector = (ListView) customView.findViewById(R.id.checkout_floorPicker_list);

        mIndicationsAdapter = new Checkout.ListAdapter<String>();
        mIndicationsAdapter.setLayoutInflater(layoutInflater);
        mIndicationsAdapter.addItem("-");
        mIndicationsAdapter.addItem("\u0391");
        mIndicationsAdapter.addItem("\u0392");
        mIndicationsAdapter.addItem("\u0393");
        mIndicationsAdapter.addItem("\u0394");

        selector.setAdapter(mIndicationsAdapter);

        // Set the picker view and a cancel button
        builder.setView(customView);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // The shown dialog is kept so that the item click handler can cancel it and then drop the
        // reference.
        mSpecIndDialogue = builder.show();
        mIndicationsAdapter.notifyDataSetChanged();

        selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String selectedValue = mIndicationsAdapter.getItem(position);
                if (selectedValue != null) {
                    // Choosing "-" clears the field; any other option is copied in as it is.
                    if (!selectedValue.equals("-")) {
                        mSpecificIndicationField.setText(selectedValue);
                    }
                    else {
                        mSpecificIndicationField.setText("");
                    }

                    if (mSpecIndDialogue != null) {
                        mSpecIndDialogue.cancel();
                        mSpecIndDialogue = null;
                    }
                }
            }
        });
    }
}
