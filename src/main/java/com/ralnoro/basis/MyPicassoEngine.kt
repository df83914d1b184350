/*
 * Passes each Matisse image request to the shared Picasso instance, which loads the uri into the
 * given view.
 */
package com.ralnoro.basis

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

import com.squareup.picasso.Picasso
import com.zhihu.matisse.engine.ImageEngine

/**
 * Matisse image engine over Picasso: square cropped thumbnails, previews fitted inside their size.
 */
class MyPicassoEngine : ImageEngine {

    /**
     * centerCrop fills the square and trims the longer side: a 400x300 photo at 200 shows its
     * middle 300x300.
     */
    override fun loadThumbnail(context: Context, resize: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        Picasso.get().load(uri).placeholder(placeholder)
                .resize(resize, resize)
                .centerCrop()
                .into(imageView)
    }

    /**
     * centerInside keeps the whole picture within the box, and HIGH priority puts it ahead of
     * normal requests.
     */
    override fun loadImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
        Picasso.get().load(uri)
                .resize(resizeX, resizeY)
                .centerInside()
                .priority(Picasso.Priority.HIGH)
                .into(imageView)
    }
}
