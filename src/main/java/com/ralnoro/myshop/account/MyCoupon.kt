/*
 * Shows the user's coupons in a list that a row of tabs filters by status. The "menu" intent extra
 * picks the starting tab by its view tag, and current_menu holds the selected tab. Both the tab
 * listeners and the list observer share that field. A tab tap recolors the tabs and reposts the
 * model's coupon array, so the observer runs again. The observer clears the adapter and adds a
 * MyCouponLine for each coupon whose status name matches the tab. A separate button opens the
 * PickCoupon dialog.
 */
package com.ralnoro.myshop.account

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.PickCoupon
import com.ralnoro.myshop.domain.Coupon
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class MyCoupon : AppCompatActivity() {

    private val TAG = "MyCoupon"

    /**
     * The observer empties and refills this adapter on every change to the coupon array.
     */
    val adapter = GroupAdapter<ViewHolder>()
    val model = AppController.instance.model

    /**
     * The observer reads this field's tag to filter the list, so onCreate sets it before the
     * observer is registered.
     */
    lateinit var current_menu: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_mycoupon)

        val menu = intent.getStringExtra("menu")
        // The extra must equal the tag of a child of the menu layout, because the next line uses
        // the view that this lookup finds.
        current_menu = findViewById<LinearLayout>(R.id.menu).findViewWithTag(menu)
        current_menu.setTextColor(ContextCompat.getColor(this, R.color.colorRed))

        findViewById<TextView>(R.id.general_title).text = resources.getString(R.string.coupons)
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })


        //Buying Others' Coupon


        findViewById<RelativeLayout>(R.id.pick_a_coupon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                PickCoupon.newInstance().show(this@MyCoupon.supportFragmentManager, "pick_a_coupon")
            }
        })


        //Click Tab
        val menus = findViewById<LinearLayout>(R.id.menu)
        // Every child of the menu acts as a tab. The click handler casts the clicked view to
        // TextView, so each child has to be one.
        for (label in menus.children) {
            label.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        current_menu.setTextColor(ContextCompat.getColor(this@MyCoupon, R.color.colorGreyDark))
                        val current = v as TextView
                        current.setTextColor(ContextCompat.getColor(this@MyCoupon, R.color.colorRed))
                        current_menu = current

                        // Re-post a copy of the coupons so the observer refilters by the new tab
                        val myCoupons = model.myCoupons.value?.toMutableList()
                        // LiveData notifies observers on every set, so posting a copy runs the
                        // filter again for the new tab. If the model holds no array yet, null is
                        // posted and the observer ignores it.
                        model.myCoupons.value = myCoupons?.toTypedArray()
                    }
                }
            )
        }


        //Recycler
        val layout = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.coupon_recycle).layoutManager = layout
        findViewById<RecyclerView>(R.id.coupon_recycle).adapter = adapter


        // The observer is tied to this activity's lifecycle. It also receives the current value
        // when it first becomes active.
        model.myCoupons.observe(this,
            object : Observer<Array<Coupon>> {
                override fun onChanged(t: Array<Coupon>?) {
                    // A null array leaves the rows from the previous update in place.
                    if (t == null) {
                        return
                    }

                    adapter.clear()

                    // For example, a tab tagged "Unused" becomes "unused" and matches only coupons
                    // whose status enum constant is named unused.
                    val thisOne = current_menu.tag.toString().toLowerCase()
                    t.forEach {
                        Log.d(TAG, "it status is ${it.status}")
                        if (it.status?.name == thisOne) {
                            adapter.add(MyCouponLine(it))
                        }
                    }

                }
            }
        )
    }


    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }
}
