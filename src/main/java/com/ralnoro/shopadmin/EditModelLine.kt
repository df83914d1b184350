/*
 * Renders one product model as a row in the model list, with its photo, name, intro and price,
 * plus an edit button for permitted users. The row is bound inside EditModelList and reads that
 * activity's view model and current product rather than its own, so it only works when its context
 * is that activity. Tapping edit starts NewOrEditModel with the model and the product as extras.
 */
package com.ralnoro.shopadmin

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.MyKotlinHelper
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.domain.ProductModel
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class EditModelLine(val pm : ProductModel, val product : Product) : Item<ViewHolder>() {
    private val TAG = "EditModelLine"
    val model = AppController.getInstance().model
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        // The cast throws if the row is shown in any other context; the product used comes from
        // the activity, whose copy is replaced on each products update.
        val list = context as EditModelList
        val model = list.model
        val product = list.product
        viewHolder.itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        viewHolder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // For product 12, model 3 and pv 7 this gives cdn_url + products_path +
        // "/product12/model3.jpg?v=7"; a new pv gives a different URL, so a cached older photo
        // isn't reused.
        val url = GV.cdn_url+GV.products_path+"/product"+product.id+"/model"+pm.id+".jpg?v="+pm.pv
        Log.d(TAG, url)
        Picasso.get().load(url).placeholder(R.drawable.tap_to_upload_square).into(viewHolder.itemView.findViewById<ImageView>(R.id.model_photo))
        viewHolder.itemView.findViewById<TextView>(R.id.model_name).text = pm.name
        viewHolder.itemView.findViewById<TextView>(R.id.model_intro).text = pm.intro
        // In export mode inPrice must be non-null and is shown with a label as a local price;
        // otherwise the raw number, or nothing when it is null, is shown.
        if (model.loadShop().value!!.export == true) {
            viewHolder.itemView.findViewById<TextView>(R.id.model_price).text = list.resources.getString(R.string.model_in_price)+" "+MyKotlinHelper.getLocalPrice(pm.inPrice!!, model)
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.model_price).text = pm.inPrice?.toString()
        }

        // Only the product owner or a shop user with audit rights may edit a model
        if (product.userId == model.loadUser().value!!.id || model.loadShopUser().value!!.rights?.contains("audit") == true) {
            viewHolder.itemView.findViewById<ImageView>(R.id.model_action_image).setImageDrawable(list.resources.getDrawable(R.drawable.update))
            viewHolder.itemView.findViewById<ImageView>(R.id.model_action_image).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(context, NewOrEditModel::class.java)
                    intent.putExtra("product_model", pm)
                    intent.putExtra("product", product)
                    context.startActivity(intent)
                }
            })
        }
    }

    override fun getLayout(): Int {
        return R.layout.shopadmin_edit_model_line
    }
}
