/*
 * Parcelable top-level category with nullable id, name and subcategories.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class CatMain(var id:Int? = null, var name:String? = null,
                    var catSubs :ArrayList<CatSub>? = null): Parcelable{
    override fun toString(): String {
        // A null name renders as an empty string.
        return if(name != null) name!! else ""
    }
}
