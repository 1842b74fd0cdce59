/*
 * Holds a list of offers together with a credit amount as a float.
 */
package api.models;

public class ZaltadorOfferResponse extends ZaltadorBaseModel {
    ZaltadorOffer[] offers;
    float credits;

    public float getCredits() {
        return credits;
    }

    public ZaltadorOffer[] getOffers() {
        return offers;
    }
}
