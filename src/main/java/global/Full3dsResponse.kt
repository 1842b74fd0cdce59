/*
 * Gson model of a 3-D Secure result; the JSON key Response3DSInfo fills mainInfo.
 */
package global

import com.google.gson.annotations.SerializedName

class Full3dsResponse {

    @SerializedName("Response3DSInfo")
    var mainInfo:Main3dsInfo? = null
    var result3ds:String? = null
    var tmpToken:String? = null

}
