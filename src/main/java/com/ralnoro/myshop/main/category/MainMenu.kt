/*
 * Binds one row of the main category list in Category. It shows the category name and a CDN image
 * named after the category id. A click saves the category as the model's selected main menu. An
 * observer on that selection colors the row white while its category is the selected one and grey
 * otherwise, so the rows and the selection stay in step.
 */
package com.ralnoro.myshop.main.category

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.CatMain
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class MainMenu(val catMain: CatMain, val fragment: Fragment): Item<ViewHolder>() {
    private val TAG: String = "MainMenu"
    val ac = AppController.getInstance()
    val model = AppController.getInstance().model
    /**
     * This holds the most recently bound item view, which the click listener and the observer
     * recolor.
     */
    var view: View? = null
    // The selection observer of the last bind, removed when the item is bound again.
    var observer: Observer<CatMain>? = null

    override fun getLayout(): Int {
        return R.layout.category_main_menu
    }

    /**
     * Binding again first removes the previous observer, so each item keeps at most one observer
     * on the selection LiveData.
     */
    override fun bind(viewHolder: ViewHolder, position: Int) {
        var context = viewHolder.itemView.context
        view = viewHolder.itemView
        view!!.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        view!!.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
		
		// 文字。
        var name: TextView = view!!.findViewById<TextView>(R.id.intro)
        name.setText(catMain.name)
        // 图片。
        var picUrl: String = GV.cdn_url + GV.categories_path + "/cat_main_" + catMain.id.toString() + ".png"
        // For a category id 5, the URL ends in "/cat_main_5.png". The placeholder shows until that
        // image loads.
        var creator: RequestCreator = Picasso.get().load(picUrl).placeholder(R.drawable.cat_main_default)
        creator.into(view!!.findViewById<ImageView>(R.id.image))
		
		// 设置事件。
        view!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(TAG, "mylife menu clicked")
                // The model is the one from AppController. Observers of its selected main menu
                // react to this write.
                model!!.saveSelectedMainMenu(catMain)
            }
        })
		
		// 初始颜色。
        if (position == 0) {
            view?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite))
        }else {
            view?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGrey))
        }
        // 选中的主菜单变化时，更新背景颜色。
        observer?.let { model!!.loadSelectedMainMenu().removeObserver(it) }
        observer = object: Observer<CatMain>{
            override fun onChanged(t: CatMain?) {
                // The match uses CatMain equality, and the result sets the row's background color.
                if (t == catMain) {
                    // 改变背景颜色
                    view?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite))
                } else {
                    // 改变背景颜色
                    view?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGrey))
                }
            }
        }
        // The observer is tied to the fragment's view lifecycle. LiveData delivers the current
        // selection when the observer becomes active, so a row that is bound again also gets the
        // correct color.
        model!!.loadSelectedMainMenu().observe(fragment.viewLifecycleOwner, observer!!)
    }
}
