/*
 * Shows a feedback form with a back arrow and a send button. Sending reads the text box: blank or
 * whitespace-only input restores the button and keeps the screen open, and any other text closes
 * the activity.
 */
package com.ralnoro.account

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R

class Feedback : AppCompatActivity() {
    private val TAG = "Feedback"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_feedback)

        val actionBarTitle = findViewById<TextView>(R.id.general_title)
        actionBarTitle.text = resources.getString(R.string.feedback)
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {
            finish()
        }

        // The button is disabled and relabelled to wait before the check, so a second tap cannot
        // run the handler again. The blank branch must therefore restore both the label and the
        // enabled state.
        findViewById<TextView>(R.id.action_send).setOnClickListener {
            findViewById<TextView>(R.id.action_send).text = resources.getString(R.string.wait)
            findViewById<TextView>(R.id.action_send).isEnabled = false

            val s = findViewById<EditText>(R.id.edit_feedback).text.toString()
            if (s.trim().isEmpty()) {
                findViewById<TextView>(R.id.action_send).text = resources.getString(R.string.confirm_button)
                findViewById<TextView>(R.id.action_send).isEnabled = true
                return@setOnClickListener
            }
            finish()
        }

    }

    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }
}
