/*
 * Lists the models of one product, passed in the "product" extra, as EditModelLine rows and lets
 * permitted users add a model. The list is rebuilt from the shared view model's products whenever
 * they change, which also replaces the product field, so rows and the new-model button use the
 * latest copy once an update arrives. Whether the title and new-model button are set up depends on
 * the current user and shop rights, checked when the user value changes.
 */
package com.ralnoro.shopadmin

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.domain.ProductModel
import com.ralnoro.myshop.domain.User
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class EditModelList : AppCompatActivity() {
    private val TAG : String = "EditModelList"
    val adapter = GroupAdapter<ViewHolder>()
    val model: MainViewModel = AppController.getInstance().model
    lateinit var product : Product
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shopadmin_edit_model_list)
        // Throws if the activity is started without a product extra.
        product = intent.getParcelableExtra("product")!!

        findViewById<ImageView>(R.id.general_left_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        setupModelListArea()
        setupBottomButton()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the system UI is hidden again after coming back from
        // NewOrEditModel.
        hideSystemUI()
    }

    fun setupModelListArea() {
        val layout = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.product_recycle).layoutManager = layout
        findViewById<RecyclerView>(R.id.product_recycle).adapter = adapter

        model.products.observe(this, object : Observer<Array<Product>> {
            override fun onChanged(products: Array<Product>?) {
                // A product missing from the update leaves the current list as it is.
                val p = products!!.find { x -> x.id == product.id } ?: return
                product = p
                adapter.clear()
                // Models are sorted by id in place, so ids 5, 2, 9 show as 2, 5, 9, and model 9
                // then becomes the template for the next new model.
                product.models?.sortBy { x -> x.id }
                product.models?.forEach {
                    adapter.add(EditModelLine(it, product))
                }
            }
        })
    }

    fun setupBottomButton() {
        model.loadUser().observe(this, object : Observer<User> {
            override fun onChanged(user: User?) {
                // Shop rights are read once per user change and not observed, so a change of
                // rights alone doesn't rerun this; without owner or audit rights the title and
                // button keep their layout defaults and get no click handler.
                if (user?.id != product.userId && (model.loadShopUser().value?.rights?.contains("audit") != true)) {
                    return
                }
                findViewById<TextView>(R.id.general_title).text =
                    resources.getString(R.string.model_list_title)
                findViewById<TextView>(R.id.pick_model_action_text).text =
                    resources.getString(R.string.model_list_new_model)
                findViewById<LinearLayout>(R.id.pick_model_action).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(this@EditModelList, NewOrEditModel::class.java)
                        intent.putExtra("product", product)
                        // With no models the new-model screen receives only the product.
                        if (product.models?.isNotEmpty() == true) {
                            // A copy of the last model serves as a template for the new one
                            val lastModel = Gson().fromJson(Gson().toJson(product.models!!.last()), ProductModel::class.java)
                            // The JSON round trip yields a separate object, so clearing its id
                            // doesn't touch the model held by the product.
                            lastModel.id = 0
                            intent.putExtra("product_model", lastModel)
                        }
                        startActivity(intent)
                    }
                })
            }
        })
    }
}
