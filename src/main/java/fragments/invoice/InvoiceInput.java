/*
 * Edits five invoice fields and keeps them in the shared InvoiceData singleton between visits.
 * onStart fills the fields from the singleton and attaches a FieldWatcher to each one. Every edit
 * then rechecks completeness, enables Save only when all five trimmed fields are non-empty, and
 * writes the fields back to the singleton while they are complete. Save builds a
 * ZaltadorInvoiceData and passes it to the host through
 * ReceiptInvoicePicker.ReceiptInvoiceActions, so the host must implement that interface and be a
 * gr.zaltador.library.BaseActivity.
 */
package fragments.invoice;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import api.models.ZaltadorInvoiceData;

import fragments.BaseFragment;
import fragments.ReceiptInvoicePicker;

import global.Analytics;

import gr.zaltador.library.R;
import gr.zaltador.library.ui.CustomFieldWatcher;

public class InvoiceInput  extends BaseFragment {
    EditText mNameField;
    EditText mProfessionField;
    EditText mAddressField;
    EditText mTaxnumberField;
    EditText mTaxofficeField;

    @Override
    public View onCreateView (final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate (R.layout.invoice_input, null);

        mNameField = (EditText) v.findViewById(R.id.invoice_name);
        mProfessionField = (EditText) v.findViewById(R.id.invoice_profession);
        mAddressField = (EditText) v.findViewById(R.id.invoice_address);
        mTaxnumberField = (EditText) v.findViewById(R.id.invoice_taxnumber);
        mTaxofficeField = (EditText) v.findViewById(R.id.invoice_taxoffice);

        return v;
    }

    @Override
    public void onStart () {
        super.onStart();

        // Restores the values kept in the InvoiceData singleton from earlier complete edits.
        InvoiceData invoiceData = InvoiceData.Companion.getInstance();
        mNameField.setText(invoiceData.getName());
        mProfessionField.setText(invoiceData.getProfession());
        mAddressField.setText(invoiceData.getAddress());
        mTaxnumberField.setText(invoiceData.getTaxNumber());
        mTaxofficeField.setText(invoiceData.getTaxOffice());

        // Each watcher reacts to edits in its own field; see FieldWatcher for what an edit
        // triggers.
        mNameField.addTextChangedListener(new FieldWatcher(mNameField));
        mProfessionField.addTextChangedListener(new FieldWatcher(mProfessionField));
        mAddressField.addTextChangedListener(new FieldWatcher(mAddressField));
        mTaxnumberField.addTextChangedListener(new FieldWatcher(mTaxnumberField));
        mTaxofficeField.addTextChangedListener(new FieldWatcher(mTaxofficeField));

        // Sets the initial Save state from the restored values, since the watchers fire only on
        // later changes.
        ifInputCompleteAllowSave();

        Analytics.trackIntercom("visited invoice input screen");
    }

    @Override
    public int getActionBarTitle () {
        return R.string.invoiceinput_title;
    }

    @Override
    public int getActionBarLeftTextResource () {
        return R.string.back;
    }

    @Override
    public int getActionBarRightTextResource() {
        return R.string.save;
    }

    @Override
    public void onActionBarRightClick() {
        finalise();
    }

    @Override
    public void onActionBarLeftClick () {
        goBack();
    }

    /**
     * Trims each field, so whitespace-only input counts as empty. Returns true only when all five
     * fields are non-empty.
     */
    private boolean isInputComplete(){
        String name = mNameField.getText().toString().trim();
        String profession = mProfessionField.getText().toString().trim();
        String address = mAddressField.getText().toString().trim();
        String taxNumber = mTaxnumberField.getText().toString().trim();
        String taxOffice = mTaxofficeField.getText().toString().trim();

        return !(TextUtils.isEmpty(name) || TextUtils.isEmpty(profession) || TextUtils.isEmpty(address) || TextUtils.isEmpty(taxNumber) || TextUtils.isEmpty(taxOffice));
    }

    private void ifInputCompleteAllowSave(){
        if (isInputComplete()){
            ((gr.zaltador.library.BaseActivity)getBaseActivity ()).enableActionBarRight();
        } else {
            ((gr.zaltador.library.BaseActivity)getBaseActivity ()).disableActionBarRight();
        }
    }

    /**
     * With complete input, the trimmed values go into a new ZaltadorInvoiceData. The host then
     * gets the invoice, is told to ignore the address document type, and returns to the order, in
     * that sequence. Otherwise a required-input toast is shown.
     */
    private void finalise(){
        if (isInputComplete()){
            String name = mNameField.getText().toString().trim();
            String profession = mProfessionField.getText().toString().trim();
            String address = mAddressField.getText().toString().trim();
            String taxNumber = mTaxnumberField.getText().toString().trim();
            String taxOffice = mTaxofficeField.getText().toString().trim();

            ZaltadorInvoiceData invoiceData = new ZaltadorInvoiceData();
             invoiceData.setInvoiceName(name)
                                            .setInvoiceProfession(profession)
                                            .setInvoiceAddress(address)
                                            .setInvoiceVatNum(taxNumber)
                                            .setInvoiceTaxOffice(taxOffice);

            ((ReceiptInvoicePicker.ReceiptInvoiceActions) getBaseActivity ()).setInvoice(invoiceData);
            ((ReceiptInvoicePicker.ReceiptInvoiceActions) getBaseActivity ()).setIgnoreAddressDocumentType(true);

            ((ReceiptInvoicePicker.ReceiptInvoiceActions) getBaseActivity ()).returnToOrder();
        } else {
            showToastMsg(R.string.input_required_error);
        }
    }

    /**
     * Stores the untrimmed text, unlike finalise, so the next onStart restores exactly what was
     * typed.
     */
    private void saveInvoiceData(){
        InvoiceData invoiceData = InvoiceData.Companion.getInstance();
        invoiceData.setName(mNameField.getText().toString());
        invoiceData.setProfession(mProfessionField.getText().toString());
        invoiceData.setAddress(mAddressField.getText().toString());
        invoiceData.setTaxNumber(mTaxnumberField.getText().toString());
        invoiceData.setTaxOffice(mTaxofficeField.getText().toString());
    }

    @Override
    public String getScreenName() {
        return "invoice input";
    }

    /**
     * Watches one field; the EditText it is given is passed on to CustomFieldWatcher.
     */
    public class FieldWatcher extends CustomFieldWatcher {

        public FieldWatcher(EditText editText){
            super(editText);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            ifInputCompleteAllowSave();
            if (isInputComplete()) saveInvoiceData();
        }
    }
}
