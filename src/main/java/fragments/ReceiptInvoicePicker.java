/*
 * Lets the user choose between a receipt and an invoice for the order. Tapping the receipt row
 * clears any invoice on the host activity, sets the flag to ignore the address document type and
 * returns to the order. Tapping the invoice row hands over to the host's invoice input screen. All
 * state and navigation live in the host, which must implement ReceiptInvoiceActions.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import api.models.ZaltadorInvoiceData;

import com.squareup.picasso.Picasso;

import global.Analytics;

import gr.zaltador.library.R;

public class ReceiptInvoicePicker extends BaseFragment implements View.OnClickListener{

    /**
     * Host-side state, namely the chosen invoice data and whether the address document type is
     * ignored, plus navigation to invoice input and back to the order.
     */
    public interface ReceiptInvoiceActions{
        ZaltadorInvoiceData getInvoice();
        void setInvoice(ZaltadorInvoiceData invoice);
        void goToInvoiceInput();
        void setIgnoreAddressDocumentType(boolean ignoreAddressDocumentType);
        boolean ignoreAddressDocumentType();
        void returnToOrder();
    }

    View mReceiptLink;
    View mInvoiceLink;

    ImageView mReceiptIcon;
    ImageView mInvoiceIcon;



    @Override
    public int getActionBarTitle() {
        return R.string.receiptinvoicepicker_title;
    }

    @Override
    public int getActionBarLeftTextResource() {
        return R.string.back;
    }

    @Override
    public void onActionBarLeftClick(){
        goBack();
    }

    @Override
    public String getScreenName() {
        return "invoice select";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.receipt_invoice_picker,null);

        mReceiptLink = v.findViewById(R.id.receiptinvoicepicker_receipt);
        mInvoiceLink = v.findViewById(R.id.receiptinvoicepicker_invoice);

        mReceiptIcon = (ImageView) v.findViewById(R.id.receiptinvoicepicker_receipt_icon);
        mInvoiceIcon = (ImageView) v.findViewById(R.id.receiptinvoicepicker_invoice_icon);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();


        // Listeners and icons are set in onStart, so they are applied each time the fragment
        // starts; both rows share this fragment as click handler and onClick tells them apart by
        // id.
        mReceiptLink.setOnClickListener(this);
        mInvoiceLink.setOnClickListener(this);

        Picasso.with(getContext()).load(R.drawable.receipt).into(mReceiptIcon);
        Picasso.with(getContext()).load(R.drawable.invoice).into(mInvoiceIcon);


        Analytics.trackIntercom("visited invoicepicker screen");


    }

    @Override
    public void onClick(View v) {
        // The invoice is set to null and the ignore flag to true before returnToOrder, so an
        // invoice picked earlier is not carried into the order and the order screen sees both
        // updates.
        if(v.getId() == R.id.receiptinvoicepicker_receipt){
            //clear the previous invoice chosen
            ((ReceiptInvoiceActions)getBaseActivity()).setInvoice(null);
            ((ReceiptInvoiceActions)getBaseActivity()).setIgnoreAddressDocumentType(true);
            ((ReceiptInvoiceActions)getBaseActivity()).returnToOrder();
        }else if(v.getId() == R.id.receiptinvoicepicker_invoice){
            ((ReceiptInvoiceActions)getBaseActivity()).goToInvoiceInput();
        }
    }
}
