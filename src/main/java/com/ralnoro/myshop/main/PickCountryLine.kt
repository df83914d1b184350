/*
 * Renders one country in the Groupie list and turns a tap into the user's chosen location. bind
 * fills in the flag, name and ISO code, and attaches the same handler to the row and its radio
 * button. chooseCountry builds a MyLocation from the country plus default city and address
 * strings. It then saves the location through the shared view model, clears pickCountryFlag and
 * finishes the hosting activity.
 */
package com.ralnoro.myshop.main

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.MyLocation
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Country
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class PickCountryLine(val country : Country): Item<ViewHolder>() {
    private val TAG = "PickCountryLine"
    val model: MainViewModel = AppController.getInstance().model

    override fun getLayout(): Int = R.layout.pick_country_line

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val v = viewHolder.itemView
        val context = v.context
        v.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        v.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The flag URL is cdn_url + countries_path + "/flag_" + ISO code + ".png"; for a
        // countryCodeIso of DE the file is flag_DE.png.
        var bitmap_url = GV.cdn_url + GV.countries_path +"/"+ "flag_" + country.countryCodeIso + ".png"
        // The EURO entry always loads flag_EURO.png, whatever its ISO code.
        if( country.countryName == "EURO"){
            bitmap_url =   GV.cdn_url + GV.countries_path + "/flag_" + "EURO" + ".png"
        }
        // Picasso shows location_world as a placeholder until the flag loads.
        Picasso.get().load(bitmap_url).placeholder(R.drawable.location_world).into(v.findViewById<ImageView>(R.id.country_flag))
        v.findViewById<TextView>(R.id.country_name).text = country.countryName
        v.findViewById<TextView>(R.id.country_code).text = country.countryCodeIso
        v.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v2 : View?){
                chooseCountry( v , context)
            }
        })
        val radio = v.findViewById<RadioButton>(R.id.country_radio)
        radio.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v2 : View?){
                chooseCountry( v, context )
            }
        })
    }

    fun chooseCountry(v: View, context : Context){
        val radio = v.findViewById<RadioButton>(R.id.country_radio)
        radio.isSelected = true
        val location = MyLocation()
        // countryCode takes the Baidu code, not the ISO code shown in the row.
        location.countryCode = country.countryCodeBaidu
        location.country = country.countryName
        location.city = context.getResources().getString(R.string.default_city)
        location.address = context.getResources().getString(R.string.default_address)

        model.saveLocation(location)
        // Resetting the flag to 0 pairs with PickCountry setting it to 1; the row's context is
        // then cast to Activity and finished, which closes the picker.
        model.pickCountryFlag.setValue(0)
        ((context as Activity)).finish()
    }
}
