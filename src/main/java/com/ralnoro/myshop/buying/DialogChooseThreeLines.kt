/*
 * Texts travel through the arguments bundle into fields in onCreate, then into the views in
 * onCreateView. result and waiting link the click listeners to getResult: a tap before getResult
 * stores the choice in result, a tap after it resumes the stored continuation, and onDismiss
 * cancels a coroutine that is still waiting.
 */
package com.ralnoro.myshop.buying

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ralnoro.myshop.R
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Dialog with a title, an optional explanation, three choice lines and an optional cancel line.
 * getResult() suspends until a line is tapped; closing the dialog without a choice cancels the
 * waiting coroutine. The caller dismisses the dialog once it has the result.
 */
class DialogChooseThreeLines : DialogFragment() {
    /**
     * onCreate overwrites these from arguments, so values set on an instance not made by
     * newInstance become null there.
     */
    var title: String? = null
    var explain: String? = null
    var line1: String? = null
    var line2: String? = null
    var line3: String? = null
    var cancel: String? = null
    /**
     * Set by the first tap only and never cleared.
     */
    private var result: ChooseResult? = null
    /**
     * The one coroutine suspended in getResult, or null; a second call before a tap replaces it.
     */
    private var waiting: CancellableContinuation<ChooseResult>? = null

    /**
     * The cancel line has no value here; it shows up as cancellation of getResult.
     */
    enum class ChooseResult {
        SELECT_LINE1, SELECT_LINE2, SELECT_LINE3
    }

    companion object {
        const val TAG = "DialogChooseThreeLines"

        @JvmStatic
        fun newInstance(title: String, explain: String?, line1: String, line2: String, line3: String, cancel: String?) =
            DialogChooseThreeLines().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("explain", explain)
                    putString("line1", line1)
                    putString("line2", line2)
                    putString("line3", line3)
                    putString("cancel", cancel)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString("title")
        explain = arguments?.getString("explain")
        line1 = arguments?.getString("line1")
        line2 = arguments?.getString("line2")
        line3 = arguments?.getString("line3")
        cancel = arguments?.getString("cancel")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // DialogFragment makes the dialog before it asks for the view, so dialog!! holds here; the
        // transparent window lets only the layout's own background show.
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.dialog_choose_three_lines, container, false)
        view.findViewById<TextView>(R.id.text_title).text = title
        // A null explanation or cancel text leaves that line out.
        val txtExplain = view.findViewById<TextView>(R.id.text_explain)
        if (explain == null) txtExplain.visibility = View.GONE else txtExplain.text = explain
        val txtCancel = view.findViewById<TextView>(R.id.text_cancel)
        if (cancel == null) txtCancel.visibility = View.GONE else txtCancel.text = cancel
        // Dismissing runs onDismiss, which cancels a waiting getResult.
        txtCancel.setOnClickListener { dismiss() }

        view.findViewById<TextView>(R.id.text_line1).apply {
            text = line1
            setOnClickListener { choose(ChooseResult.SELECT_LINE1) }
        }
        view.findViewById<TextView>(R.id.text_line2).apply {
            text = line2
            setOnClickListener { choose(ChooseResult.SELECT_LINE2) }
        }
        view.findViewById<TextView>(R.id.text_line3).apply {
            text = line3
            setOnClickListener { choose(ChooseResult.SELECT_LINE3) }
        }
        return view
    }

    /**
     * The line the user taps. Returns at once when a line was already tapped.
     */
    suspend fun getResult(): ChooseResult {
        result?.let { return it }
        // choose resumes this continuation, or onDismiss cancels it, and a cancelled call throws
        // CancellationException to its caller.
        return suspendCancellableCoroutine { waiting = it }
    }

    private fun choose(choice: ChooseResult) {
        // Later taps are ignored, because resuming the same continuation twice throws
        // IllegalStateException.
        if (result != null) return
        result = choice
        // With no caller waiting yet, result alone hands the choice to a later getResult.
        waiting?.resume(choice)
        waiting = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // After a tap waiting is already null, so the caller's own dismiss cancels nothing.
        waiting?.cancel()
        waiting = null
    }
}
