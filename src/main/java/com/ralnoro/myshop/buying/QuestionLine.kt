/*
 * Shows one product question and its answer as a Groupie list row, with an edit button that only
 * the question's author sees. bind compares the current user's id from the shared model with
 * question.userId. On a match it shows the button, and a tap opens NewOrEditQuestion with the
 * whole question attached. On any other result it hides the button and clears its click listener.
 * getLayout supplies the row layout that bind fills in.
 */
package com.ralnoro.myshop.buying

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.ProductQuestion
import com.ralnoro.shopadmin.NewOrEditQuestion
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class QuestionLine (val question: ProductQuestion) : Item<ViewHolder>() {

    private val TAG = "QuestionLine"
    val model = AppController.instance.model

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val rootView = viewHolder.itemView
        val context = viewHolder.itemView.context
        val userId = model.loadUser().value?.id
        // Rows are recycled, so both branches set the visibility and the listener; otherwise a
        // reused row could keep another question's edit button.
        if (userId == question.userId) {
            // show the edit button
            rootView.findViewById<ImageView>(R.id.update_button).apply {
                visibility = View.VISIBLE
            }
            rootView.findViewById<ImageView>(R.id.update_button).setOnClickListener{
                // open a new activity to edit question
                val intent = Intent(context, NewOrEditQuestion::class.java).apply {
                    // putExtra accepts the object only if ProductQuestion is Parcelable or
                    // Serializable.
                    putExtra("question", question)
                }
                context.startActivity(intent)
            }
        }
        else {
            // hide the edit button
            rootView.findViewById<ImageView>(R.id.update_button).apply {
                visibility = View.GONE
            }
            // The empty listener replaces any listener left from an earlier binding of this
            // recycled view.
            rootView.findViewById<ImageView>(R.id.update_button).setOnClickListener{}
        }
        // Makes the row span the list's width and fit its text, whatever params it was inflated
        // with.
        rootView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        rootView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        val queTitle = rootView.findViewById<TextView>(R.id.question)
        queTitle.text = question.question
        val queAnswer = rootView.findViewById<TextView>(R.id.answer)
        queAnswer.text = question.answer
    }

    /**
     * Groupie also uses this layout id as the row's view type by default.
     */
    override fun getLayout(): Int {
        return R.layout.buying_question_line
    }

}
