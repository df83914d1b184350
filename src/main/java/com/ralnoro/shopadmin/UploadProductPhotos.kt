/*
 * Runs its upload as soon as the screen is created and reports the outcome through the activity
 * result. onCreate wires the buttons and calls uploadPhotos, which reads the intent extras and
 * writes the resized JPEGs to local storage. It then chains three asynchronous steps: the remote
 * delete, the folder upload, and the photo-version request handled by
 * addProductPhotoVersionCallback. A failing step goes to quitOnFail, while success ends in the
 * callback, and both stop the progress timer and show the confirm button, whose tag decides
 * between RESULT_OK and RESULT_CANCELED.
 */
package com.ralnoro.shopadmin

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.ImageHelp
import com.ralnoro.basis.MyCallback
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Product
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * Resizes the picked photos into a per-product folder, replaces the product's remote photos with
 * them, then records a new photo version for the product.
 */
class UploadProductPhotos : AppCompatActivity() {
    val TAG = "UploadProductPhotos"

    val model = AppController.getInstance().model
    val ac = AppController.getInstance()

    /**
     * Filled from the intent in uploadPhotos before any upload starts; the later callbacks and the
     * confirm click read them.
     */
    lateinit var photos: ArrayList<String>
    lateinit var product: Product

    /**
     * Only drives the looping progress animation; the success path and quitOnFail both cancel it.
     */
    var timer: Timer? = null
    var uploadProgress = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shopadmin_upload_product_photos)

        val generalTitle = findViewById<TextView>(R.id.general_title)
        generalTitle.text = resources.getString(R.string.shopadmin_upload_title)

        findViewById<ImageView>(R.id.general_left_back).setOnClickListener { finish() }

        // The tag is "succeed" only after the version request succeeded, so only then is the
        // product, with its new pvs, sent back; any other tag cancels.
        findViewById<TextView>(R.id.text_confirm).setOnClickListener {
            if (it.tag=="succeed") {
                intent.putExtra("product", product)
                setResult(RESULT_OK, intent)
                finish()
            } else {
                setResult(RESULT_CANCELED, intent)
                finish()
            }
        }

        uploadPhotos()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }

    fun uploadPhotos() {
        // Both extras are required; if one is missing, the !! throws here and the activity fails
        // during onCreate.
        photos = intent.getStringArrayListExtra("photos")!!
        product = intent.getParcelableExtra("product")!!

        val externalFilesDir = getExternalFilesDir(null)
        val productFile = File(externalFilesDir, "product${product.id}")
        if (!productFile.exists()) {
            productFile.mkdirs()
        }
        
        // 调整大小后另存
        var i=1
        // Files are named photo1.jpg, photo2.jpg and so on in list order, so the number of files
        // written equals photos.size, which also sets how many entries pvs gets.
        photos.forEach {
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(it))
            val imgFile = File(productFile, "photo$i.jpg")
            val fos = FileOutputStream(imgFile)
            // Quality 100 on compress leaves size control to reviseImage and its GV width and KB
            // limits.
            val revised = ImageHelp.reviseImage(bitmap, GV.widthOfUploadProductPhoto, GV.maxKBOfUploadProductPhoto)
            revised.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            i++
        }

        // 删除后上传
        val targetOSSDirectoryKey = "${GV.app_path}${GV.products_path}/product${product.id}/photo"
        // The product's photos are cleared before uploading, so only the photos just written sit
        // under this key; the model photos in the same folder stay.
        ac.deleteFolderFromAliyunOss(targetOSSDirectoryKey, object : MyCallback {
            // The upload starts only after the delete succeeded.
            override fun onSuccess() {
                ac.uploadFolderToAliyunOss(productFile, product, object : MyCallback {
                    override fun onSuccess() {
                        Log.d(TAG, "v is 1")

                        // The new version is one above the highest existing one and is applied to
                        // every photo. For example, pvs "2-3-3" with two photos gives max 3, v 4
                        // and pvs "4-4", while a null or blank pvs with three photos gives
                        // "1-1-1". Every segment must parse as an integer.
                        var v = 1
                        if (product.pvs != null && product.pvs!!.trim() != "") {
                            val array = product.pvs!!.split("-").map { it.toInt() }
                            val max = array.max() ?: 1
                            v = max + 1
                            Log.d(TAG, "max is $v")
                        }
                        var array = listOf<Int>()
                        for (i in 1..photos.size) {
                            array += v
                        }
                        product.pvs = array.joinToString("-")
                        Log.d(TAG, "pvs is ${product.pvs}")

                        NetCall.getInstance().addProductPhotoVersion(product.id!!.toString(), product.pvs, addProductPhotoVersionCallback)
                    }

                    override fun onFail(t: String?) {
                        quitOnFail()
                    }
                })
            }

            override fun onFail(t: String?) {
                quitOnFail()
            }
        })

        // Adds 1 every 500 ms from time zero and wraps after reaching 100, so one sweep of the bar
        // takes about 50 seconds; it shows activity, not real upload progress.
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // The TimerTask runs on the timer's own thread, so the view update is posted to
                // the UI thread.
                runOnUiThread {
                    uploadProgress ++
                    val progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
                    progressBar.progress = uploadProgress
                    if (uploadProgress==100) {
                        uploadProgress = 0
                    }
                }
            }
        }, 0, 500)
    }

    var addProductPhotoVersionCallback = object : Callback {
        override fun onResponse(call: Call?, response: Response?) {
            val string = response?.body()?.string()
            // A body that is not valid JSON for ReplyData is logged raw and ends the screen as
            // failed; dates in the reply are parsed as "yyyy-MM-dd HH:mm".
            val replyData = try {Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(string, ReplyData::class.java)} catch (ex: Exception) {
                Log.e(TAG, "$ex")
                Log.e(TAG, string)
                quitOnFail()
                return}
            // Gson returns null for a null body, which is also treated as a failure.
            if (replyData==null) { quitOnFail(); return }
            if (replyData!!.status!=ReplyData.Status.success) { quitOnFail() }
            if (replyData.status==ReplyData.Status.success) {
                runOnUiThread {
                    if (product==null) {return@runOnUiThread}

                    timer?.cancel()

                    // Stores the product with its new pvs in the shared model before confirmation
                    // is offered.
                    model.putProduct(product)
                    val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                    progressBar.progress = 100
                    val text_explain = findViewById<TextView>(R.id.text_explain)
                        text_explain.visibility = View.GONE
                    // text_confirm
                    val text_confirm = findViewById<TextView>(R.id.text_confirm)
                        text_confirm.tag = "succeed"
                        text_confirm.visibility = View.VISIBLE
                }// runOnUI
            }// if result
        }// onResponse
        override fun onFailure(call: Call?, e: IOException?) {
            Log.e(TAG, "readyVideoCallback $e")
            quitOnFail()
        }// onFailure
    }// my callback

    /**
     * Posts to the UI thread so it can be called from network callbacks; the "fail" tag makes the
     * confirm click return RESULT_CANCELED.
     */
    fun quitOnFail() {
        runOnUiThread {
            timer?.cancel()
            val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                progressBar.progress = 100
            val text_explain = findViewById<TextView>(R.id.text_explain)
                text_explain.visibility = View.GONE
            val text_confirm = findViewById<TextView>(R.id.text_confirm)
                text_confirm.text = resources.getString(R.string.operation_failed_try_again)
                text_confirm.tag = "fail"
                text_confirm.visibility = View.VISIBLE
        }
    }
}// activity
