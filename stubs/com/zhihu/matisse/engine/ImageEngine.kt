// Stand-in for Matisse (com.zhihu.matisse), which no registry here serves: the image loader a pick
// is given (SelectionCreator.imageEngine) to draw thumbnails and previews of the pickable images.
package com.zhihu.matisse.engine

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

interface ImageEngine {

    fun loadThumbnail(context: Context, resize: Int, placeholder: Drawable, imageView: ImageView, uri: Uri)

    fun loadImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri)
}
