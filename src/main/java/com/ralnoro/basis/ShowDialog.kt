/*
 * Shows a confirm dialog with a title, explanation, optional extra line, optional picture and
 * optional cancel button. The factories put text and the picture id into the fragment arguments,
 * and onCreate copies them back into the fields. onCreateView binds those fields to the views.
 * callback and showCancel are plain fields that are not stored in the arguments, so they must be
 * set after construction and are lost if the system recreates the fragment. The confirm button
 * reports onConfirm and closes the dialog, while back or an outside touch reports onCancel.
 */
package com.ralnoro.basis

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.ralnoro.myshop.R

import kotlin.jvm.JvmStatic

class ShowDialog : DialogFragment() {
    private val TAG = "ShowDialog"

    var title: String? = null
    var explain: String? = null
    var extra: String? = null
    var confirmText: String? = null
    /**
     * Zero here means no picture, because getInt gives 0 for a missing key.
     */
    var picture: Int? = null
    var callback: ShowDialogCallback? = null
    var showCancel: Boolean = false

    interface ShowDialogCallback {
        fun onConfirm()
        fun onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString(EXTRA_TITLE)
        explain = arguments?.getString(EXTRA_EXPLAIN)
        extra = arguments?.getString(EXTRA_EXTRA)
        confirmText = arguments?.getString(EXTRA_CONFIRM)
        // When arguments exist but the picture key is absent, getInt returns 0, so picture becomes
        // 0 rather than null. It is null only when arguments itself is null, which is why the
        // check below tests both.
        picture = arguments?.getInt(EXTRA_PICTURE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The transparent window background leaves only the inflated layout visible.
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // An outside touch cancels the dialog, which runs onCancel and so callback.onCancel.
        dialog!!.setCanceledOnTouchOutside(true)

        val root = inflater.inflate(R.layout.basis_show_dialog, container, false)
        val imagePicture = root.findViewById<ImageView>(R.id.dialog_picture)
        val textTitle = root.findViewById<TextView>(R.id.text_title)
        val textExplain = root.findViewById<TextView>(R.id.text_explain)
        val textExtra = root.findViewById<TextView>(R.id.text_extra)
        val textCancel = root.findViewById<TextView>(R.id.text_cancel)
        val textConfirm = root.findViewById<TextView>(R.id.text_confirm)
        textTitle.text = title
        textExplain.text = explain
        // extra is shown only when set. Otherwise the view keeps whatever visibility the layout
        // gives it.
        if (extra != null) {
            textExtra.visibility = View.VISIBLE
            textExtra.text = extra
        }
        if (confirmText != null) {
            textConfirm.text = confirmText
        }
        // The id is treated as a drawable resource. With no context, or no drawable found, the
        // layout's own image stays.
        if (picture != null && picture != 0) {
            val drawable: Drawable? = context?.resources?.getDrawable(picture!!)
            if (drawable != null) {
                imagePicture.setImageDrawable(drawable)
            }
        }

        if (showCancel) {
            textCancel.visibility = View.VISIBLE
            // dismiss does not cancel the dialog, so this button closes it without calling
            // callback.onCancel. Only back or an outside touch reports a cancel.
            textCancel.setOnClickListener {
                dismiss()
            }
        } else {
            textCancel.visibility = View.GONE
        }
        textConfirm.setOnClickListener {
            // The callback runs before dismiss, and a null callback just closes the dialog.
            callback?.onConfirm()
            dismiss()
        }
        return root
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onCancel()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: java.lang.IllegalStateException) {
            Log.d(TAG, "Exception", e)
        }
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_EXPLAIN = "explain"
        private const val EXTRA_EXTRA = "extra"
        private const val EXTRA_PICTURE = "picture"
        private const val EXTRA_CONFIRM = "confirm"

        @JvmStatic
        fun newInstance(title: String, explain: String, picture: Int): ShowDialog {
            val fragment = ShowDialog()
            val bundle = Bundle()
            bundle.putString(EXTRA_TITLE, title)
            bundle.putString(EXTRA_EXPLAIN, explain)
            bundle.putInt(EXTRA_PICTURE, picture)
            fragment.arguments = bundle
            return fragment
        }

        @JvmStatic
        fun newInstanceExtra(title: String, explain: String, extra: String, confirmText: String, picture: Int): ShowDialog {
            val fragment = ShowDialog()
            val bundle = Bundle()
            bundle.putString(EXTRA_TITLE, title)
            bundle.putString(EXTRA_EXPLAIN, explain)
            bundle.putString(EXTRA_EXTRA, extra)
            bundle.putString(EXTRA_CONFIRM, confirmText)
            bundle.putInt(EXTRA_PICTURE, picture)
            fragment.arguments = bundle
            return fragment
        }
    }
}
