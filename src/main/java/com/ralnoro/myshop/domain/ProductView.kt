/*
 * Pairs a Product with a date held as a String, and @Parcelize supplies the Parcelable code.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class ProductView(
        var id: Int?=null,
        var product: Product? =null,
        var date: String? =null
):Parcelable
