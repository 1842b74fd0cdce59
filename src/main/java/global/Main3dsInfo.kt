/*
 * Gson-mappable 3-D Secure authentication details; the capitalised property names are kept because
 * Gson matches JSON keys to field names by default.
 */
package global

class Main3dsInfo {

    var AuthenticationStatus:String? = null
    var Cavv:String? = null
    var DsTransID:String? = null
    var Eci:String? = null
    var EnrollmentStatus:String? = null
    var MdErrorMsg:String? = null
    var MdStatus:String? = null
    var PAResVerified:String? = null
    var Protocol:String? = null
    var Xid:String? = null
    var MerchantReference:String? = null

}
