/*
 * Holds a product's catalog data in mutable, nullable properties that default to null, except
 * export, which defaults to false, so an instance can be built empty and filled in later.
 * @Parcelize generates the Parcelable code, so an instance can travel in an Intent or Bundle.
 * Money, weight and size use BigDecimal.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable

import java.math.BigDecimal

import kotlinx.android.parcel.Parcelize

@Parcelize
class ProductModel(
        var id: Int?=null,
        var pv: Int? =null,
        var name: String? =null,
        var intro :String? =null,
        var options :String? =null,
        var inPrice:BigDecimal?=null,
        var profitRetail:BigDecimal? =null,
        var profitAgent:BigDecimal? =null,
        var deductProfitOneMore:BigDecimal? =null,
        var deductDeliverOneMore: BigDecimal? =null,
        var weight: BigDecimal? =null,
        var size:BigDecimal? =null,
        var frontStoreCountries:String? =null,
        var price:BigDecimal?=null,
        var deliverMode:DeliverMode? =null,
        var minCanBuy:Int?=null,
        var export:Boolean? =false
) : Parcelable{

    /**
     * The two constants are lowercase, so lookups by name such as valueOf must match that case
     * exactly.
     */
    enum class DeliverMode{
        air,sea
    }
}
