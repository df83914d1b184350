/*
 * Holds an optional id and an optional Product, both of which can be written to an Android Parcel.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class ProductLike (
     var id: Int? = null,
     var product: Product? = null
): Parcelable
