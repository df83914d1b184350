/*
 * Shows a Groupie list row holding a four-page image pager with a row of dot indicators beneath
 * it. bind sets the row height, attaches a new SlidingBannerAdapter and a page listener, then
 * rebuilds the dots. The listener reads the shared dots list by page position, so the four dots
 * built here must line up with the adapter's four pages. On each page change every dot is reset to
 * the small drawable and the selected one gets the big drawable.
 */
package com.ralnoro.myshop.main.home

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.ralnoro.myshop.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class SlidingBanner(val cellWidth: Int, val cellHeight: Int): Item<ViewHolder>() {
    private val TAG = "SlidingBanner"
    var currentPos = 0
    val dots = ArrayList<ImageView>()
    var bannerPager: ViewPager? = null

    override fun getLayout(): Int {
        return R.layout.main_home_sliding_banner
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val view = viewHolder.itemView
        val context = view.context

        // Only the height is overridden with cellHeight; the inflated width setting is kept.
        view.layoutParams.height = cellHeight

        bannerPager = view.findViewById(R.id.slide_banner) as ViewPager
        val adapter = SlidingBannerAdapter(context)
        bannerPager!!.adapter = adapter
        bannerPager!!.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // A swipe from page 0 to page 2 shrinks all four dots, then enlarges dots[2].
            override fun onPageSelected(position: Int) {
                var bigdot = context.getDrawable(R.drawable.home_banner_white_dot)
                for (i in dots) {
                    i.setImageDrawable(bigdot)
                }

                bigdot = context.getDrawable(R.drawable.home_banner_white_dot_big)
                dots[position].setImageDrawable(bigdot)
            }

        })

        val dotLinear: LinearLayout = view.findViewById(R.id.slide_dots)
        // Clearing both the container and the list when a view is bound again keeps dots indexes
        // matching page positions.
        dotLinear.removeAllViews()

        dots.clear()
        for (n in 1..4) {
            val dot = ImageView(context)
            // n starts at 1, so the first dot is the big one, matching page 0 shown first.
            if (n == 1)
                dot.setImageDrawable(context.getDrawable(R.drawable.home_banner_white_dot_big))
            else
                dot.setImageDrawable(context.getDrawable(R.drawable.home_banner_white_dot))
            dots.add(dot)

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Margins are in raw pixels, not dp.
            params.setMargins(8, 0, 8, 0)
            dotLinear.addView(dot, params)
        }
    }
}
