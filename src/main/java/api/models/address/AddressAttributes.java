/*
 * Plain holder of an address's attribute strings, all public fields.
 */
package api.models.address;

public class AddressAttributes {

    public String street;
    public String municip;
    public String num;
    public String addType;
    public String pref;
    public String store;
    public String zip;
}
