/*
 * Parcelable per-country settings: country codes, currency sign and rounding, exchange rate,
 * weight and size rates for air, sea, front-store and delivery legs, day counts for each leg, and
 * payment details. Every field is nullable and defaults to null, so callers must check each value
 * before use.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import java.math.BigDecimal
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes and restores only the primary-constructor properties, so a field declared in a
 * class body would be lost when the object crosses a parcel.
 */
@Parcelize
class Country(var id:Int? = null,
                   var countryName :String? = null,
                   var countryCodeBaidu:String? = null,
                   var countryCodeIso:String? = null,
                   var countryCodePhone: String? = null,
                   var currencySign:String? = null,
                   var currencyRound:BigDecimal? = null,
                   var exchangeRate:BigDecimal? = null,
                   var airWeight:BigDecimal? = null,
                   var airSize:BigDecimal? = null,
                   var seaWeight:BigDecimal? = null,
                   var seaSize:BigDecimal? = null,
                   var frontStoreWeight:BigDecimal? = null,
                   var frontStoreSize:BigDecimal? = null,
                   var deliverWeight:BigDecimal? = null,
                   var deliverSize:BigDecimal? = null,
                   var airDays:Int? = null,
                   var seaDays:Int? = null,
                   var frontStoreDays:Int? = null,
                   var deliverDays:Int? = null,
                   var hotKeys:String? = null,
                   var payMethods:String? = null,
                   var payAccount:String? = null):Parcelable
