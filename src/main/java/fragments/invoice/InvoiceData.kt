/*
 * Keeps one process-wide, mutable set of nullable invoice fields, reached through instance, which
 * lazily hands back the single object Holder creates.
 */
package fragments.invoice

class InvoiceData {

    var name:String? = null
    var profession:String? = null
    var address:String? = null
    var taxNumber:String? = null
    var taxOffice:String? = null

    private object Holder { val instance = InvoiceData() }

    companion object {

        val instance: InvoiceData by lazy { Holder.instance }

        /**
         * Nulls the fields in place, so code already holding instance sees the cleared values.
         */
        fun clearInstance(){
            instance.name = null
            instance.profession = null
            instance.address = null
            instance.taxNumber = null
            instance.taxOffice = null
        }

    }

}
