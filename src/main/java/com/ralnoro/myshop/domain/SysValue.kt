/*
 * Holds one named system setting with its value, type, region and weight, made Parcelable by
 * @Parcelize.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class SysValue(
    var id:Int? = null,
    val name:String? = null,
    var value:String? = null,
    var type:String?,
    var region:String? = null,
    var weight:Int? = null
):Parcelable
