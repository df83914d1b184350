/*
 * Lists the reviews of one product, passed in as the "product" intent extra, under a fixed
 * "Reviews" title. It observes the model's shared product list. Each emission picks the entry
 * whose id matches, makes it the current product and rebuilds the adapter with one ReviewLine per
 * review.
 */
package com.ralnoro.myshop.buying

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralnoro.basis.AppController
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Product
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.buying_review_list.*

class ReviewList : AppCompatActivity() {

    private val TAG = "ReviewList"
    val adapter = GroupAdapter<ViewHolder>()
    val model = AppController.instance.model

    // Taken from the intent in onCreate, then replaced by each matching copy from the observed
    // list.
    lateinit var product: Product
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_review_list)

        // title + left-back
        product = intent.getParcelableExtra<Product>("product")
        general_title.text = "Reviews"
        general_left_back.setOnClickListener {
            finish()
        }
        // Init the recycle-view
        val qManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        reviews_recycle.layoutManager = qManager
        reviews_recycle.adapter = adapter
        // Linear search by id on each emission; if no id matches, the early return leaves the
        // current rows as they are.
        model.products.observe(this, Observer { products ->
            var thePrd: Product? = null
            for (p in products) {
                if (p.id != product.id) {
                    continue
                }
                thePrd = p
                break
            }
            if (thePrd == null) {
                return@Observer
            }
            product = thePrd
            // Cleared before adding so rows are not duplicated; null reviews give an empty list.
            adapter.clear()
            product.reviews?.forEach {
                adapter.add(ReviewLine(it))
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume, not only on first creation.
        hideSystemUI()
    }
}
