/*
 * Adds, edits or removes one question-and-answer entry of a product. onCreate takes the optional
 * "question" extra and its product id, lets a "productId" extra override that id, fills the two
 * fields, and wires the save and remove buttons. Both requests parse a ReplyData; on success they
 * store the returned product in the shared view model and finish, and on a fail status they show
 * the server message as a toast.
 */
package com.ralnoro.shopadmin

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.ProductQuestion
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class NewOrEditQuestion : AppCompatActivity() {

    internal val TAG = "NewOrEditQuestion"
    val ac = AppController.instance
    val model = ac.model

    /**
     * Set from the question or from the "productId" extra, whichever comes later; it stays null if
     * neither extra is given.
     */
    var productId: Int? = null
    var question: ProductQuestion? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shop_new_or_edit_question)

        val tv = findViewById<TextView>(R.id.general_title)
        tv.setText(resources.getString(R.string.question_edit_title))


        if (intent.hasExtra("question")) {
            question = intent.getParcelableExtra<ProductQuestion>("question")
            productId = question!!.productId
        }

        // When both extras are present, this value replaces the one taken from the question.
        if (intent.hasExtra("productId")) {
            productId = intent.getIntExtra("productId", 0)
        }

        val back = findViewById<ImageView>(R.id.general_left_back)
        back.setOnClickListener {
            finish()
        }

        setupCurrentProductQuestion(question)

        val saveBtn = findViewById<TextView>(R.id.edit_question_save)
        saveBtn.setOnClickListener { saveProductQuestion() }

        val removeBtn = findViewById<TextView>(R.id.edit_question_remove)
        removeBtn.setOnClickListener { removeProductQuestion() }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }

    fun setupCurrentProductQuestion(q: ProductQuestion?) {

        // A new question leaves both fields empty.
        if (q == null) return

        val question = findViewById<EditText>(R.id.edit_question_question)
        question.setText(q.question)

        val answer = findViewById<EditText>(R.id.edit_question_answer)
        answer.setText(q.answer)
    }

    /**
     * Both texts are required after trimming. The id 0 marks a new question, and the callback
     * stores the updated product and closes the screen on success.
     */
    fun saveProductQuestion() {
        val question = findViewById<EditText>(R.id.edit_question_question)
        val questionText = question.text.toString().trim()

        val answer = findViewById<EditText>(R.id.edit_question_answer)
        val answerText = answer.text.toString().trim()

        if (questionText.length == 0 || answerText.length == 0) {
            Toast.makeText(this, "请输入全部内容", Toast.LENGTH_LONG).show()
            return
        }

        val questionId = this.question?.id ?: 0

        val callback = object : Callback {

            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread { }
                Log.e(TAG, "newOrEditProductQuestion failure $e")
            }

            // A reply that fails to parse is only logged; a status that is neither fail nor
            // success does nothing.
            override fun onResponse(call: Call?, response: Response?) {
                val jsonString = response?.body()?.string()
                var replyData: ReplyData? = null
                try {
                    val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()

                    replyData = gson.fromJson(jsonString, ReplyData::class.java)
                } catch (e: Exception) {
                    runOnUiThread { }

                    Log.e(TAG, jsonString)
                    Log.e(TAG, "newOrEditProductQuestion json $e")
                    return
                }

                if (replyData?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        Toast.makeText(this@NewOrEditQuestion,
                                getStringByName(this@NewOrEditQuestion,
                                        replyData!!.message!!), Toast.LENGTH_LONG).show()
                    }

                    Log.e(TAG, "newOrEditProductModel return fail ${replyData!!.message!!}")

                    return
                }

                if (replyData?.status == ReplyData.Status.success) {
                    runOnUiThread {
                        model.putProduct(replyData!!.product!!)
                        finish()
                    }
                }
            }
        }

        NetCall.getInstance().newOrEditProductQuestion(productId, questionId, questionText, answerText, callback)
    }

    /**
     * Sends id 0 when the screen was opened without a question, because the remove button is wired
     * in every case.
     */
    fun removeProductQuestion() {
        val id = question?.id ?: 0

        val callback = object : Callback {

            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread { }
                Log.e(TAG, "removeProductQuestion failure $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                val jsonString = response?.body()?.string()
                var replyData: ReplyData? = null
                try {
                    val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()

                    replyData = gson.fromJson(jsonString, ReplyData::class.java)
                } catch (e: Exception) {
                    runOnUiThread { }

                    Log.e(TAG, jsonString)
                    Log.e(TAG, "removeProductQuestion json $e")
                    return
                }

                if (replyData?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        Toast.makeText(this@NewOrEditQuestion,
                                getStringByName(this@NewOrEditQuestion,
                                        replyData!!.message!!), Toast.LENGTH_LONG).show()
                    }

                    Log.e(TAG, "removeProductModel return fail ${replyData!!.message!!}")

                    return
                }

                if (replyData?.status == ReplyData.Status.success) {
                    runOnUiThread {
                        model.putProduct(replyData!!.product!!)
                        finish()
                    }
                }
            }
        }

        NetCall.getInstance().removeProductQuestion(id, callback)
    }
}
