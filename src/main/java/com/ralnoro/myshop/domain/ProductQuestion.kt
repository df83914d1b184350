/*
 * Holds a question about a product, linked by productId and userId, with an answer that may stay
 * null.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class ProductQuestion(
        var id:Int? =null,
        var productId :Int? =null,
        var userId: Int? =null,
        var question: String? =null,
        var answer:String? =null
) : Parcelable
