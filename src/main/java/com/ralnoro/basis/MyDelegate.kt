/*
 * Stores one value per key in the shared preferences file named by PREF_NAME as Gson JSON, and
 * reads it back into a given class. saveValue and loadValue build Gson with the same date format
 * so that Date fields round-trip.
 */
package com.ralnoro.basis

import android.content.Context
import android.util.Log
import com.google.gson.Gson

class MyDelegate<T> ( val context: Context, val key : String) {

    val TAG = "MyDelegate"
    val PREF_NAME = "myshop_model"
    var PRIVATE_MODE = 0

     fun <T> saveValue(value: T) {
        val editor = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit()

        val gson = Gson().newBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm")
            .create()

        if( value == null) {
            editor.putString(key, null)
        }
        else {
            val valueString = gson.toJson(value)
            editor.putString(key, valueString )
        }

        // commit writes synchronously, so the value is already on disk when saveValue returns.
        editor.commit()
    }

    inline fun <reified T> loadValue(): T? {

        val prefs = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)

        val gson = Gson().newBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm")
            .create()

        val valueString = prefs.getString(key, null)
        Log.d(TAG, "mylife load key is $key, load string is $valueString")

        // A missing key or an empty string yields null, and Gson is never asked to parse it.
        if( valueString != null && valueString != "" )
            return gson.fromJson(valueString, T::class.java)

        return null

    }
}
