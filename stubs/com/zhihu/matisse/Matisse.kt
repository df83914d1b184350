// Stand-in for Matisse (com.zhihu.matisse), which no registry here serves: picks images through the
// system picker (Intent.ACTION_GET_CONTENT for image/*, several allowed) instead of Matisse's own
// gallery screen. from(activity).choose(...)...forResult(code) starts the picker for a result, and
// obtainResult(data) reads the picked Uris from the result.
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent
import android.net.Uri

class Matisse private constructor(internal val activity: Activity) {

    fun choose(mimeTypes: Set<MimeType>): SelectionCreator = SelectionCreator(this, mimeTypes)

    companion object {
        @JvmStatic
        fun from(activity: Activity): Matisse = Matisse(activity)

        /** The picker hands several picks back in the clip data, a single pick in the data. */
        @JvmStatic
        fun obtainResult(data: Intent): List<Uri> {
            val clip = data.clipData
            if (clip != null) {
                return (0 until clip.itemCount).map { clip.getItemAt(it).uri }
            }
            return listOfNotNull(data.data)
        }
    }
}
