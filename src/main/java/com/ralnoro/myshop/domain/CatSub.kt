/*
 * Parcelable subcategory with nullable id and name.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class CatSub(var id:Int? = null, var name:String? = null):Parcelable{
    override fun toString(): String {
        // A null name renders as an empty string.
        return if(name != null) name!! else ""
    }
}
