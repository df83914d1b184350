package com.ralnoro.basis

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

class ImageHelp {
    companion object {
        /**
         * Scales the bitmap down to `width` (height keeps the ratio; a narrower bitmap keeps its
         * size), then JPEG-compresses it at GV.bitmapCompressRatio, lowering the quality by 10
         * while the result is above maxKB (not below 10), and returns the compressed picture.
         */
        @JvmStatic
        fun reviseImage(bitmap: Bitmap, width: Int, maxKB: Int): Bitmap {
            val scaled = if (bitmap.width > width)
                Bitmap.createScaledBitmap(bitmap, width, bitmap.height * width / bitmap.width, true)
            else
                bitmap

            var quality = GV.bitmapCompressRatio
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            while (out.size() / 1024 > maxKB && quality > 10) {
                quality -= 10
                out.reset()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
            val bytes = out.toByteArray()
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }
}
