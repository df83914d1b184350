/*
 * Renders one bonus entry as a Groupie list row. On each bind it picks a photo URL, loads it into
 * the row with Picasso, and fills in the note, business name, date and amount. The amount is
 * formatted for the country the shared model holds at bind time. The row also has an explain link
 * that opens a dialog.
 */
package com.ralnoro.myshop.account

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyHelper
import com.ralnoro.basis.ShowDialog
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Bonus
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class MyBonusLine(val bonus: Bonus): Item<ViewHolder>() {
    private val TAG = "MyBonusLine"

    /**
     * The model is shared through AppController, and bind reads the current country from it each
     * time a row is drawn.
     */
    val model = AppController.instance.model

    override fun getLayout(): Int {
        return R.layout.account_my_bonus_line
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val bonusItem = viewHolder.itemView

        val context = bonusItem.context
        // These are reset on every bind so each row fills the list's width and sizes to its
        // content, whatever params the view was inflated with.
        bonusItem.layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT
        bonusItem.layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT

        // A bonus with a user id shows that user's head image, with the version number added as a
        // query. For example, userId 7 and version 3 end in "/head-7.png?v=3", so a new version
        // gives a new URL. Without a user id, the product's first photo is used.
        val photoUrl =  if (bonus.userId != null) {
            GV.cdn_url + GV.users_path + "/head-${bonus.userId}.png?v=${bonus.userVersion}"
        } else {
            GV.cdn_url + GV.products_path + "/product${bonus.productId}/photo1.jpg"
        }

        Picasso.get().load(photoUrl)
            .placeholder(context.resources.getDrawable(R.drawable.user_photo_default))
            .into(bonusItem.findViewById<ImageView>(R.id.bonus_photo))

        bonusItem.findViewById<TextView>(R.id.bonus_note).text = bonus.note
        bonusItem.findViewById<TextView>(R.id.bonus_business).text = bonus.business.name
        bonusItem.findViewById<TextView>(R.id.bonus_time).text = bonus.date


        // The country is read once from the model's current value. The bonus value and the country
        // must both be non-null, because the !! operators throw while binding otherwise.
        val currentCountry = model.loadCountry().value
        val bonusValue = MyHelper.getExportMoney(bonus.value!!, currentCountry).toString() + " " + currentCountry!!.currencySign
        bonusItem.findViewById<TextView>(R.id.bonus_value).text = bonusValue


        bonusItem.findViewById<TextView>(R.id.bonus_explain_it).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val showDialog = ShowDialog.newInstance(
                        context.resources.getString(R.string.bonus_earn_money),
                        context.resources.getString(R.string.bonus_earn_money_explain),
                        0)

                    // The dialog gets a title string, a body string and 0. Showing it needs the
                    // row's context to be an AppCompatActivity for the cast to its fragment
                    // manager.
                    showDialog.show((context as AppCompatActivity).supportFragmentManager, "withdraw_too_small")
                }
            }
        )

    }
}
