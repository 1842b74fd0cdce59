/*
 * Holds an invoice or receipt record: identifiers, amount, type, status and signature, plus five
 * billing details. The basic fields have getters only, while the details also have setters that
 * return this so calls can be chained. isComplete checks only the details, and equality and
 * hashing also look at the details alone.
 */
package api.models;

import android.text.TextUtils;

public class ZaltadorInvoiceData extends ZaltadorBaseModel {

    // Basic
    String id;
    float amount;
    String type;
    String receipt_id;
    String invoice_id;
    String status;
    String signature;

    // Details
    String invoice_name;
    String invoice_profession;
    String invoice_address;
    String invoice_vat_num;
    String invoice_tax_office;


    // Getters - basic
    public String getId() {return this.id;}
    public float getAmount() {return this.amount;}
    public String getType() {return this.type;}
    public String getReceipt_id() {return this.receipt_id;}
    public String getInvoice_id() {return this.invoice_id;}
    public String getStatus() {return this.status;}
    public String getSignature() {return this.signature;}

    // Getters - details
    public String getInvoiceName() {return this.invoice_name;}
    public String getInvoiceProfession() {return this.invoice_profession;}
    public String getInvoiceAddress() {return this.invoice_address;}
    public String getInvoiceVatNum() {return this.invoice_vat_num;}
    public String getInvoiceTaxOffice() {return this.invoice_tax_office;}

    // Setters
    public ZaltadorInvoiceData setInvoiceName(String invoice_name) {this.invoice_name = invoice_name; return this;}
    public ZaltadorInvoiceData setInvoiceProfession(String invoice_profession) {this.invoice_profession = invoice_profession; return this;}
    public ZaltadorInvoiceData setInvoiceAddress(String invoice_address) {this.invoice_address = invoice_address; return this;}
    public ZaltadorInvoiceData setInvoiceVatNum(String invoice_vat_num) {this.invoice_vat_num = invoice_vat_num; return this;}
    public ZaltadorInvoiceData setInvoiceTaxOffice(String invoice_tax_office) {this.invoice_tax_office = invoice_tax_office; return this;}

    public boolean isComplete() {
        // Complete only when name, profession, address, VAT number and tax office are all
        // non-empty; a null or empty value in any one of them makes it false.
        return !TextUtils.isEmpty(this.getInvoiceName()) && !TextUtils.isEmpty(this.getInvoiceProfession()) && !TextUtils.isEmpty(this.getInvoiceAddress()) && !TextUtils.isEmpty(this.getInvoiceVatNum()) && !TextUtils.isEmpty(this.getInvoiceTaxOffice());
    }

    @Override
    public int hashCode() {
        // Combines only the five billing details, in a fixed order, so the hash agrees with
        // equals. With all five null, the result is 31 to the fifth power, which is 28629151.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((invoice_address == null) ? 0 : invoice_address.hashCode());
        result = prime * result + ((invoice_name == null) ? 0 : invoice_name.hashCode());
        result = prime * result + ((invoice_profession == null) ? 0 : invoice_profession.hashCode());
        result = prime * result + ((invoice_tax_office == null) ? 0 : invoice_tax_office.hashCode());
        result = prime * result + ((invoice_vat_num == null) ? 0 : invoice_vat_num.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // plain ZaltadorInvoiceData.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Compares each billing detail and treats two nulls as equal. id, amount, type, status and
        // signature are ignored, so two records with different ids but the same details are equal.
        ZaltadorInvoiceData other = (ZaltadorInvoiceData) obj;
        if (invoice_address == null) {
            if (other.invoice_address != null) {
                return false;
            }
        } else if (!invoice_address.equals(other.invoice_address)) {
            return false;
        }
        if (invoice_name == null) {
            if (other.invoice_name != null) {
                return false;
            }
        } else if (!invoice_name.equals(other.invoice_name)) {
            return false;
        }
        if (invoice_profession == null) {
            if (other.invoice_profession != null) {
                return false;
            }
        } else if (!invoice_profession.equals(other.invoice_profession)) {
            return false;
        }
        if (invoice_tax_office == null) {
            if (other.invoice_tax_office != null) {
                return false;
            }
        } else if (!invoice_tax_office.equals(other.invoice_tax_office)) {
            return false;
        }
        if (invoice_vat_num == null) {
            if (other.invoice_vat_num != null) {
                return false;
            }
        } else if (!invoice_vat_num.equals(other.invoice_vat_num)) {
            return false;
        }
        return true;
    }
}
