/*
 * Builds an address picker view and a static confirmation-dialog helper. createView inflates the
 * modal layout, attaches a list adapter with this object as click listener, then starts getData.
 * On success the list is rebuilt with one row per address, the user's default address in bold, and
 * a bold "new address" row at the end. On failure the listener's onDialogueFailed fires. The
 * listener is read only when a response or click arrives, so with none set those events are
 * dropped.
 */
package dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import api.ZaltadorApiResponseHandler;
import api.models.ZaltadorAddress;
import api.models.ZaltadorModelInterface;

import global.Data;
import global.Utils;

import gr.zaltador.library.R;
import gr.zaltador.library.ui.ZaltadorListAdapter;

public class ChooseAddress implements AdapterView.OnItemClickListener{

    ListView mAddressListView;
    AddressListAdapter mAddressAdapter;

    /**
     * Set by createView and used later by the adapter's getView and the fetch callback, so
     * createView must run before either.
     */
    LayoutInflater inflater;
    Context context;
    Activity activity;

    /**
     * Null until setDialogueListener is called; every use checks for null first.
     */
    ChooseAddressListener listener = null;

    public static interface ChooseAddressListener{

        void onAddressChosen(ZaltadorAddress address);
        void onNewAddressChosen();
        void onDialogueFailed();
    }


    /**
     * Returns a new object on each call, not a shared one.
     */
    public static ChooseAddress getInstance(){
        return new ChooseAddress();
    }


    public View createView(LayoutInflater inflater, Activity activity){


        this.inflater = inflater;
        this.activity = activity;
        this.context = activity;
        // The adapter is created before getData starts, so the asynchronous callback always finds
        // one to fill.
        mAddressAdapter = new AddressListAdapter();


        View v = this.inflater.inflate(R.layout.checkout_changeaddress_modal, null);

        mAddressListView = (ListView) v.findViewById(R.id.checkout_changeAddress_list);

        mAddressListView.setAdapter(mAddressAdapter);
        mAddressListView.setOnItemClickListener(this);

        // The list stays empty until the response arrives.
        getData();

        return v;
    }


    public void setDialogueListener(ChooseAddressListener listener){

        this.listener = listener;
    }


    /**
     * Asynchronous: the handler's methods run later with the server's address list or the failure.
     */
    protected void getData(){

        Data.getApi().getMyAddresses(new ZaltadorApiResponseHandler() {
            @Override
            public void onSuccess(ZaltadorModelInterface[] zaltadorModels) {
                super.onSuccess(zaltadorModels);


                // Clearing first makes a repeated fetch replace the rows instead of appending
                // duplicates.
                mAddressAdapter.clearAll();

                ZaltadorAddress defaultAddress = null;

                // With no user, no address row is bolded; only the new-address row is.
                if (Data.getUser() != null)
                    defaultAddress = Data.getUser().getDefaultAddress();


                // The array itself must be a ZaltadorAddress[] at runtime. An array of another type
                // throws ClassCastException even if every element is an address.
                for (ZaltadorAddress address : (ZaltadorAddress[]) zaltadorModels){

                    AddressListItem item = new AddressListItem(address);

                    // Matching is by id with equals, so a different instance with the same id
                    // still counts as the default; the default address's id must not be null.
                    if (defaultAddress != null && defaultAddress.getId().equals(address.getId()))
                        item.showAsBold = true;

                    mAddressAdapter.addItem(item);
                }

                // Trailing entry that lets the user add a new address
                AddressListItem item = new AddressListItem(context.getString(R.string.checkout_changeAddress_newAddress));
                // Built from a title only, so zaltadorAddress stays null and getTitle shows this
                // text.
                item.isNewAddress = true;
                item.showAsBold = true;

                mAddressAdapter.addItem(item);


                // Asks the list to redraw once every row, the trailing one included, has been
                // added.
                mAddressAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable throwable, String jsonResponse) {
                super.onFailure(throwable, jsonResponse);

                // The list keeps whatever rows it had before the failed fetch.
                if (listener != null)
                    listener.onDialogueFailed();
            }
        });
    }


    /**
     * Position i indexes the adapter directly: with two addresses, positions 0 and 1 send
     * onAddressChosen and position 2, the new-address row, sends onNewAddressChosen.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){

        AddressListItem item = mAddressAdapter.getItem(i);

        // The new-address row carries no ZaltadorAddress, so it is routed to onNewAddressChosen
        // instead.
        if (listener != null && !item.isNewAddress)
            listener.onAddressChosen(item.zaltadorAddress);
        else if (listener != null)
            listener.onNewAddressChosen();
    }

    /**
     * Row model: either wraps an address, whose short string is its label, or carries a plain
     * title, as the new-address row does.
     */
    public class AddressListItem{

        public String title;
        public boolean showAsBold;
        public boolean isNewAddress;
        private ZaltadorAddress zaltadorAddress;

        public AddressListItem(ZaltadorAddress zaltadorAddress){

            this.zaltadorAddress = zaltadorAddress;
        }

        public AddressListItem(String title){

            this.title = title;
        }

        /**
         * For example, an item built with an empty title and no address shows "-".
         */
        public String getTitle(){

            if (zaltadorAddress != null)
                return zaltadorAddress.toShortString();
            else if (!TextUtils.isEmpty(title))
                return title;
            else
                return "-";
        }
    }


    protected class AddressListAdapter extends ZaltadorListAdapter<AddressListItem> {


        @Override
        public View getView(int position, View view, ViewGroup parent){

            // Recycled rows are reused as they are; the row layout's root must be a TextView
            // because of the cast below.
            if (view == null )
                view = inflater.inflate(R.layout.checkout_changeaddress_modalrow, null);


            AddressListItem item = getItem(position);

            TextView mTitleView = (TextView) view;
            mTitleView.setText(item.getTitle());

            // Colour and typeface are set in both branches because a recycled view still carries
            // the previous row's styling.
            if (item.isNewAddress)
                mTitleView.setTextColor(Utils.getResourceColor(context, R.color.choice_text));
            else
                mTitleView.setTextColor(Utils.getResourceColor(context, R.color.off_black));

            if (item.showAsBold)
                mTitleView.setTypeface(null, Typeface.BOLD);
            else
                mTitleView.setTypeface(null, Typeface.NORMAL);


            // The row view's tag holds its item.
            view.setTag(item);


            return view;
        }
    }


    /**
     * Passes -1 for every text so all four fall back to the default address-change strings.
     */
    public static AlertDialog showConfirmationDialogue(AlertDialog.Builder builder, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener){

        return showConfirmationDialogue(builder, -1, -1, -1, -1, positiveButtonListener, negativeButtonListener);
    }

    // Negative resource ids fall back to the default address change texts
    public static AlertDialog showConfirmationDialogue(AlertDialog.Builder builder, int title, int content, int positiveButton, int negativeButton, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener){

        if (title < 0)
            title = R.string.addresschangeconfirm_title;
        if (content < 0)
            content = R.string.addresschangeconfirm_content;
        if (positiveButton < 0)
            positiveButton = R.string.addresschangeconfirm_yes;
        if (negativeButton < 0)
            negativeButton = R.string.addresschangeconfirm_no;


        // show() builds and displays the dialog at once; the returned dialog lets the caller
        // dismiss it later.
        return builder.setTitle(title).setMessage(content)
                .setPositiveButton(positiveButton, positiveButtonListener)
                .setNegativeButton(negativeButton, negativeButtonListener)
                .show();

    }
}
