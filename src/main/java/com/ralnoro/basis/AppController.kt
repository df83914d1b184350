/*
 * Holds process-wide state for the app: a singleton reference, the session, a view model and an
 * Aliyun OSS client built on a background thread from STS-backed credentials. The upload and
 * delete helpers send asynchronous OSS requests and track how many are still outstanding in shared
 * counters (totalUploads, delcount). Each reply changes its counter inside a lock on this
 * instance, and the caller's MyCallback gets onSuccess when the counter reaches zero, or onFail
 * for each failed request. Until initOssClient's thread has assigned ossClient, every helper
 * reports onFail at once. It also schedules a periodic worker and plays the default notification
 * sound.
 */
package com.ralnoro.basis

import android.app.Application
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest
import com.alibaba.sdk.android.oss.model.DeleteObjectResult
import com.alibaba.sdk.android.oss.model.ListObjectsRequest
import com.alibaba.sdk.android.oss.model.ListObjectsResult
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.ralnoro.aliyun.MyOSSAuthCredentialsProvider
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.main.MainActivity
import com.ralnoro.work.MyWorker
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class AppController : Application() {
    val TAG = "AppController"
    companion object {
        /**
         * Without the renamed getter, the property's JVM getter would also be getInstance() and
         * clash with the function below. Reading instance before onCreate has run throws, because
         * it is lateinit.
         */
        @get:JvmName("instance")
        lateinit var instance: AppController
            private set

        fun getInstance() = instance
    }

    var gotoActivityClass:Class<*>? = null
    var mainActivity:MainActivity? = null

    /**
     * ossClient：Aliyun OSS上传文件管理
     */
    var ossClient : OSSClient? = null
    lateinit var model:MainViewModel
    lateinit var session: SessionManager
    var checkVersion = false
    /**
     * Number of outstanding OSS deletes. A folder listing sets it to its object count, and each
     * successful delete takes one away.
     */
    var delcount = 0
    /**
     * Set to the file count by uploadFolderToAliyunOss, then lowered by each successful upload.
     * For example, 3 files go 3, 2, 1, 0, and only the last success calls onSuccess.
     */
    var totalUploads = 1
    /**
     * A copy-on-write list lets onFailure iterate it on an SDK callback thread while new uploads
     * are still being added, without a ConcurrentModificationException.
     */
    var tasks: MutableList<OSSAsyncTask<PutObjectResult>> = java.util.concurrent.CopyOnWriteArrayList()
    var credentialProvider : OSSAuthCredentialsProvider? = null
    /**
     * instance, session and model are assigned here once per process, after super.onCreate, before
     * any other component can reach them.
     */
    override fun onCreate() {
        Log.d(TAG,"mylife appcontroller onCreate")
        super.onCreate()
        instance = this
        checkVersion = true
        session = SessionManager(this)

        model = MainViewModel()

        // The observer only logs process-wide foreground and background transitions; it changes no
        // state.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(value = Lifecycle.Event.ON_CREATE)
            fun onCreate()  {
                Log.d(TAG, "mylife onCreate")
            }
            @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
            fun onStart()  {
                // app moved to foreground
                Log.d(TAG, "mylife onStart")
            }
            @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
            fun onResume()  {
                // app moved to foreground
                Log.d(TAG, "mylife onResume")
            }
            @OnLifecycleEvent(value = Lifecycle.Event.ON_PAUSE)
            fun onPause()  {
                Log.d(TAG, "mylife onPause")
            }
            @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
            fun onStop()  {
                Log.d(TAG, "mylife onStop")
            }
            @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
            fun onDestroy()  {
                Log.d(TAG, "mylife onDestroy")
            }
        })
    }
    /**
     * Unique work named "jobTag" with the KEEP policy, so repeated calls leave an already
     * scheduled job and its timing untouched. 15 minutes is the shortest interval WorkManager
     * allows for periodic work.
     */
    fun launchMyWorker(){
        val mRequest: PeriodicWorkRequest = PeriodicWorkRequest.Builder(MyWorker::class.java, 15, TimeUnit.MINUTES).build()
        WorkManager.getInstance().enqueueUniquePeriodicWork(
            "jobTag",
            ExistingPeriodicWorkPolicy.KEEP,
            mRequest
        )
    }
    /**
     * Builds the client on a new thread and returns at once, so ossClient can still be null right
     * after this call. With switchingServer set, a new provider and client replace the old ones
     * using the current GV endpoint and STS URL. Otherwise an existing client is kept.
     */
    fun initOssClient(switchingServer:Boolean) {
        val thread = Thread {
            if (ossClient == null || switchingServer) {
                // Credential provider backed by the STS server.
                Log.d(TAG, "switcing server to " + GV.OSS_ENDPOINT)
                credentialProvider = MyOSSAuthCredentialsProvider(GV.STS_SERVER_URL)
                val conf = ClientConfiguration()
                    .apply {
                        // Connection time-out.
                        connectionTimeout = 15 * 1000 // in milliseconds.

                        // Socket time-out.
                        socketTimeout = 15 * 1000 // in milliseconds.

                        // Maximum number of concurrent connections.
                        maxConcurrentRequest = 5

                        // Maximum number of retries for when a connection fails
                        maxErrorRetry = 2

                        // To an IP endpoint (the myshop.server setting) the SDK sends this as the
                        // Host header, which names the bucket; a host name endpoint does not use it.
                        ipWithHeader = GV.BUCKET_NAME + "." + java.net.URI(GV.OSS_ENDPOINT).authority
                    }
                ossClient = OSSClient(applicationContext, GV.OSS_ENDPOINT, credentialProvider, conf)
            }
        }
        // Construction runs off the calling thread; nothing here waits for it to finish.
        thread.start()
    }

    /**
     * A single MediaPlayer is created and prepared on the first call and reused afterwards, so
     * later calls only restart it. Media errors are caught and printed, not thrown to the caller.
     */
    fun playNotificationSound() {
        try {
            val notification: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            if (audioPlayer == null) {
                audioPlayer = MediaPlayer()
                audioPlayer?.setDataSource(applicationContext, notification)
                audioPlayer?.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
                audioPlayer?.prepare()
            }
            audioPlayer?.start()


        } catch (e : IllegalArgumentException) {
            e.printStackTrace()
        } catch (e : SecurityException) {
            e.printStackTrace()
        } catch (e : IllegalStateException) {
            e.printStackTrace()
        } catch (e : IOException) {
            e.printStackTrace()
        }
    }

    var audioPlayer: MediaPlayer? = null
    override fun onLowMemory() {
        super.onLowMemory()
        Log.d(TAG,"mylife low memory…")

    }
    /**
     * Only logs the trim level by name; no memory is released here.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.d(TAG,"mylife trim memory…" + " "+level + ")")
        when (level) {
            TRIM_MEMORY_RUNNING_MODERATE -> Log.d(TAG,"mylife trim memory…" + " TRIM_MEMORY_RUNNING_MODERATE "+level + ")")
            TRIM_MEMORY_RUNNING_LOW -> Log.d(TAG,"mylife trim memory…TRIM_MEMORY_RUNNING_LOW  "+level + ")")
            TRIM_MEMORY_RUNNING_CRITICAL -> Log.d(TAG,"mylife trim memory…TRIM_MEMORY_RUNNING_CRITICAL "+level + ")")
            TRIM_MEMORY_UI_HIDDEN -> Log.d(TAG,"mylife trim memory…TRIM_MEMORY_UI_HIDDEN "+level + ")")
            TRIM_MEMORY_BACKGROUND -> Log.d(TAG,"mylife trim memory…TRIM_MEMORY_BACKGROUND "+level + ")")
            TRIM_MEMORY_MODERATE -> Log.d(TAG,"mylife trim memory…TRIM_MEMORY_MODERATE "+level + ")")
            TRIM_MEMORY_COMPLETE -> Log.d(TAG,"mylife trim memory…TRIM_MEMORY_COMPLETE "+level + ")")
            else -> Log.d(TAG,"mylife trim memory…else "+level + ")")
        }
    }
    /**
     * Lists objects under prefix in the bucket and starts one delete per object. The caller's
     * onSuccess fires once, when the last delete succeeds or when the listing is empty. Each
     * failed delete, or a failed listing, calls onFail.
     */
    fun deleteFolderFromAliyunOss(prefix:String,myCallback: MyCallback){
        if (ossClient == null){
            Log.d(TAG, "ossClient not initialized")
            myCallback.onFail("ossClient not initialized")
            return
        }
        // Initialized a list objects request.
        val request = ListObjectsRequest(GV.BUCKET_NAME).apply {
            this.prefix = prefix // sets the prefix
        }
        Log.d(TAG,"prefix is $prefix")
        val task = ossClient?.asyncListObjects(request, object :
            OSSCompletedCallback<ListObjectsRequest, ListObjectsResult> {
            override fun onSuccess(request: ListObjectsRequest?, result: ListObjectsResult?) {
                // An empty listing has nothing to delete, so success is reported straight away.
                if ( result?.objectSummaries?.size == 0) {
                    Log.d(TAG,"no files on oss, del db record directly")
                    myCallback.onSuccess()
                    return
                }
                // Set before any delete starts, so an early reply cannot reach zero, and a count
                // left by a failed delete of an earlier folder is dropped.
                synchronized(this@AppController) {
                    // For example, a listing of 3 objects sets the count to 3, and only the third
                    // successful delete reaches zero.
                    delcount = result?.objectSummaries?.size ?: 0
                }
                result?.objectSummaries?.forEach {
                    Log.d(TAG, it.key)
                    Log.d(TAG, it.eTag)
                    // Each delete is asynchronous, so replies can arrive in any order and on other
                    // threads; hence the shared, locked counter.
                    deleteFileFromAliyunOss(it.key, myCallback)
                }
            }

            override fun onFailure(request: ListObjectsRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                Log.d(TAG, "can not find object to delete")
                // Request exception
                clientException?.printStackTrace()

                if (serviceException != null) {
                    // Server response error
                    Log.e("$TAG ErrorCode", serviceException.errorCode)
                    Log.e("$TAG RequestId", serviceException.requestId)
                    Log.e("$TAG HostId", serviceException.hostId)
                    Log.e(TAG, serviceException.rawMessage)
                }
                myCallback.onFail("delete oss folder failed")
            }
        })
        // Blocks the calling thread until the listing callback has run. The deletes it started are
        // not awaited and finish later.
        task?.waitUntilFinished()
    }
    /**
     * Reports success only when its own decrement brings delcount to zero, so it relies on
     * deleteFolderFromAliyunOss having set the count first. A failed delete does not decrement, so
     * the count stays above zero and onSuccess is not called for that folder.
     */
    fun deleteFileFromAliyunOss(objectKey:String,myCallback: MyCallback){
        if (ossClient == null){
            Log.d(TAG, "ossClient not initialized")
            myCallback.onFail("ossClient not initialized")
            return
        }
        Log.d(TAG,"objectKey is $objectKey")
        // Creates a delete request.
        val delete = DeleteObjectRequest(GV.BUCKET_NAME, objectKey)
        ossClient!!.asyncDeleteObject(
            delete,
            object : OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult> {
                override fun onSuccess(
                    request: DeleteObjectRequest?,
                    result: DeleteObjectResult?
                ) {
                    // The decrement and the read happen under one lock, so two concurrent replies
                    // cannot both see the same value.
                    val left = synchronized(this@AppController) {
                        --delcount
                    }
                    Log.d(TAG,"delete left $left")
                    if (left == 0) myCallback.onSuccess()

                }

                override fun onFailure(
                    request: DeleteObjectRequest?,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    // Request exception
                    clientException?.printStackTrace()
                    if (serviceException != null) {
                        // Server response error
                        Log.e(TAG, serviceException.errorCode)
                        Log.e(TAG, serviceException.requestId)
                        Log.e(TAG, serviceException.hostId)
                        Log.e(TAG, serviceException.rawMessage)
                    }
                    myCallback.onFail("delete oss file failed")
                }
            })
    }
    /**
     * Uploads every file in folder under a key built from GV paths, the product id and the file
     * name. For product id 7 and file a.jpg, the key ends in "/product7/a.jpg".
     */
    fun uploadFolderToAliyunOss(folder: File, product: Product, myCallback: MyCallback) {
        folder.list().let {
            // Set before any upload starts, so an early completion cannot bring the count to zero
            // while files are still being queued.
            totalUploads = it.size
            val iterator = it.iterator()
            while (iterator.hasNext()) {
                val s = iterator.next()
                uploadFileToAliyunOss(
                    GV.app_path + GV.products_path + "/product" + product.id + "/" + s,
                    folder.absolutePath + "/" + s, myCallback
                )
            }
        }
    }
    /**
     * Sends one file as objectKey. On success the local file is deleted and totalUploads is
     * decremented, and onSuccess fires when it reaches zero. On failure every task recorded in
     * tasks is cancelled and onFail is called.
     */
    fun uploadFileToAliyunOss(objectKey:String, filePath:String,myCallback: MyCallback){
        if (ossClient == null){
            Log.d(TAG, "uploadToAliyunOss quit coz no ossClient initialized")
            myCallback.onFail("ossclient not initialized")
            return
        }
        Log.d(TAG,"bucketName is ${GV.BUCKET_NAME}")
        Log.d(TAG,"objectKey is $objectKey")
        Log.d(TAG,"filePath is $filePath")
        // Add a callback for an async task to obtain the progress of file upload.
        val put = PutObjectRequest(GV.BUCKET_NAME, objectKey, filePath).apply {
            // The progress callback is attached but ignores the sizes it receives.
            progressCallback =
                OSSProgressCallback<PutObjectRequest> { request, currentSize, totalSize ->
                }
        }
        val task = ossClient!!.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                // The local copy is removed only after OSS confirms the put, so a failed upload
                // leaves the file on disk.
                File(filePath).delete()
                val left = synchronized(this@AppController) {
                    --totalUploads
                }
                Log.d(TAG,"putOss left $left")
                if (left == 0) myCallback.onSuccess()

            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                // Request exception
                clientException?.printStackTrace()

                if (serviceException != null) {
                    // Server response error
                    Log.e(TAG, serviceException.errorCode)
                    Log.e(TAG, serviceException.requestId)
                    Log.e(TAG, serviceException.hostId)
                    Log.e(TAG, serviceException.rawMessage)
                }
                // Cancelling every recorded task stops the other uploads still running when one
                // fails.
                tasks.forEach{
                    it.cancel()
                }
                myCallback.onFail("fail upload file to oss")
            }
        })
        tasks.add(task)
    }
}
