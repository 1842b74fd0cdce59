package global

import api.models.ZaltadorDish

// Main dishes are shown with a wide image
fun useWideImageForItem(item:ZaltadorDish):Boolean{
    // Returns false when menu data, dishes or mains is null.
    return Data.getFullMenuData()?.dishes?.mains?.contains(item) ?: false
}
