/*
 * YellowsManager reports through these callbacks whether the default card can redeem yellows.
 */
package fragments.orderutils

import api.models.YellowsResponse

interface YellowsResponseListener {

    fun onCardHasYellows(yellowsResponse:YellowsResponse)

    fun onNoYellows()

}
