/*
 * Holds a redeemable amount, exchange rate, integer balance and a flag saying whether redemption
 * is allowed.
 */
package api.models;

public class YellowsResponse extends ZaltadorBaseModel {
    public String availableAmount;
    public String partnerExchangeRate;
    public int availableBalance;
    public boolean canRedeem;
}
