/*
 * Parcelable address record; every field is nullable with a null default, so an empty Address()
 * can be built and filled in later.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Address(var id:Int?=null,
              var name:String?=null,
              var mobile:String?=null,
              var country:String?=null,
              var province:String?=null,
              var city:String?=null,
              var address:String?=null,
              var defaultUse:Boolean?=null):Parcelable{


}
