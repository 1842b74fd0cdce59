package api.models;

public class ZaltadorBaseModel implements ZaltadorModelInterface {

    //=======================
    //
    // Methods
    //
    //=======================
    public static String getFields() {
        // Static, so each subclass hides it. ZaltadorBaseModel.getFields() always returns an empty
        // string.
        return "";
    }
}
