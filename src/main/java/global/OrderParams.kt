/*
 * Bundles the inputs for an order into one value; only invoiceData is var, so it can change after
 * construction. The generated equals and hashCode treat orderlist by array reference, not by its
 * contents.
 */
package global

import api.models.ZaltadorInvoiceData
import api.models.ZaltadorOrderInputDish
import api.models.ZaltadorTimeslot
import fragments.orderutils.YellowsOrderData

data class OrderParams(
        val addressId: String?,
        val orderlist: Array<ZaltadorOrderInputDish>?,
        val timeslot: ZaltadorTimeslot?,
        val promo: String?,
        val creditsUsed: Float,
        val promoType: String?,
        val withCouvert: Boolean,
        val paymentMethod: String?,
        val orderToken: String?,
        val telephone: String?,
        val yellowsOrderData: YellowsOrderData?,
        var invoiceData: ZaltadorInvoiceData?
)
