/*
 * Carries an order's yellows redemption figures as unchecked nullable strings.
 */
package fragments.orderutils

class YellowsOrderData {

    var redeemYellows:String? = null
    var clearCardAmount:String? = null
    var pointsBurned:String? = null
    var rate:String? = null
    var redemptionAmount:String? = null

}
