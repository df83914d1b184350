/*
 * Links a like id to a nested Shop, which is parcelled with it.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class ShopLike(
        var id: Int? = null,
        var shop: Shop? = null
) : Parcelable {

}
