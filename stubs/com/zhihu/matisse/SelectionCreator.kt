// Stand-in for Matisse (com.zhihu.matisse), which no registry here serves: the settings of one pick,
// ending in forResult, which starts the system picker for images of the chosen types.
package com.zhihu.matisse

import android.content.Intent

import com.zhihu.matisse.engine.ImageEngine

class SelectionCreator internal constructor(private val matisse: Matisse, private val mimeTypes: Set<MimeType>) {

    private var maxSelectable = 1

    // Single media type, counting badges, screen orientation, thumbnail scale and the image engine
    // shape Matisse's own gallery screen. The system picker draws its own screen, so they are taken
    // and change nothing.
    fun showSingleMediaType(showSingleMediaType: Boolean): SelectionCreator = this

    fun countable(countable: Boolean): SelectionCreator = this

    fun restrictOrientation(orientation: Int): SelectionCreator = this

    fun thumbnailScale(scale: Float): SelectionCreator = this

    fun imageEngine(imageEngine: ImageEngine): SelectionCreator = this

    fun maxSelectable(maxSelectable: Int): SelectionCreator {
        this.maxSelectable = maxSelectable
        return this
    }

    fun forResult(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.map { it.mimeTypeName }.toTypedArray())
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1)
        matisse.activity.startActivityForResult(intent, requestCode)
    }
}
