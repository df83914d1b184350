/*
 * Lists the questions of one product, which arrives as the "product" intent extra. The
 * add-question button is shown only when the current user owns the product, and a tap opens
 * NewOrEditQuestion with the product id. The activity observes the model's shared product list. On
 * each emission it finds the entry with the same id, swaps it in as the current product and
 * rebuilds the adapter with one QuestionLine per question.
 */
package com.ralnoro.myshop.buying

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralnoro.basis.AppController
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Product
import com.ralnoro.shopadmin.NewOrEditQuestion
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.buying_question_list.*

class QuestionList :  AppCompatActivity() {

    private val TAG = "QuestionList"
    val adapter = GroupAdapter<ViewHolder>()
    val model = AppController.instance.model

    // Set from the intent in onCreate before any other use, then replaced by each matching copy
    // from the observed list.
    lateinit var product: Product
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_question_list)

        // title + left-back
        product = intent.getParcelableExtra<Product>("product")
        general_title.text = resources.getString(R.string.question_list_title)
        general_left_back.setOnClickListener {
            finish()
        }

        //  add question button
        if (product.userId == model.loadUser().value?.id) {
            // Owner check: the product's userId must equal the loaded user's id; everyone else
            // gets the button hidden and an empty listener.
            new_question.apply {
                visibility = View.VISIBLE
            }
            new_question.setOnClickListener{
                // add a new question
                val intent = Intent(this@QuestionList, NewOrEditQuestion::class.java).apply{
                    // Only the product id is sent for a new question, while QuestionLine sends an
                    // existing question for editing.
                    putExtra("productId", product.id)
                }
                startActivity(intent)
            }
        } else {
            // hide the add question button
            new_question.apply {
                visibility = View.GONE
            }
            new_question.setOnClickListener{}
        }

        // Init the recycle-view
        val qManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        questions_recycle.layoutManager = qManager
        questions_recycle.adapter = adapter
        // Each emission does a linear search by id. For example, with ids 3, 7 and 9 and
        // product.id 7, the second entry becomes the product. If no id matches, the early return
        // keeps the rows already shown.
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
            // Clearing first stops rows from piling up on each emission; null questions leave the
            // list empty.
            adapter.clear()
            product.questions?.forEach {
                adapter.add(QuestionLine(it))
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so it also runs when returning from NewOrEditQuestion, not just at
        // first launch.
        hideSystemUI()
    }
}
