/*
 * Runs the app's main screen: a bottom navigation bar swaps Home, ChatRoom and Account fragments
 * into one container and opens the cart as its own activity. On creation it observes view-model
 * LiveData. A missing location starts a permission-checked Baidu lookup. A known location chooses
 * the "oversea" or "china" server set, rebuilds the socket.io client and fetches initial values,
 * and their success fills the model and shows Home. Once home loading is done, doChores looks for
 * a coupon code or product id in the clipboard or a Firebase dynamic link, or offers to enable
 * notifications. State is shared through the AppController model, session and GV globals.
 */
package com.ralnoro.myshop.main

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.MyHelper
import com.ralnoro.basis.MyLocation
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.SessionManager
import com.ralnoro.basis.ShowDialog
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.ShoppingCart
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.buying.ShowShop
import com.ralnoro.myshop.domain.ShopChat
import com.ralnoro.myshop.domain.ShopUser
import com.ralnoro.myshop.domain.User
import com.ralnoro.myshop.main.account.Account
import com.ralnoro.myshop.main.chatroom.ChatRoom
import com.ralnoro.myshop.main.home.Home
import com.ralnoro.push.MyPush

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.io.IOException
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates getLocationWithPermissionCheck and the two-argument
 * onRequestPermissionsResult from the annotated location methods further down.
 */
@RuntimePermissions
class MainActivity : FragmentActivity() {
    private val TAG = "MainActivity"

    /**
     * Shared singleton state, read once when the activity is constructed; model LiveData drives
     * almost every flow here.
     */
    val ac: AppController = AppController.instance
    val session: SessionManager = ac.session
    val model: MainViewModel = ac.model
    /**
     * Each tab's fragment is replaced by a fresh instance whenever its tab is chosen while it is
     * not visible, so these hold only the latest instance.
     */
    var account: Fragment? = null
    var chatroom: Fragment? = null
    var category: Fragment? = null
    var home: Fragment? = null

    /**
     * Time of the last back press that showed the quit toast; a second press within 2000 ms of it
     * finishes the activity.
     */
    private var exitTime: Long = 0

    /**
     * Built by getIOSocket, connected by the user observer in onCreate, and stripped of listeners
     * and disconnected in onDestroy.
     */
    var socket: Socket? = null
    private var timer: Timer? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Set by getLocationViaBaidu; the listener stops the client itself once a fix with a full
     * address arrives.
     */
    var baiduLocationClient: LocationClient? = null
    var baiduLocationListener: BDAbstractLocationListener? = null

    /**
     * The fragment most recently committed into the container; opening the cart leaves it
     * unchanged.
     */
    var current: Fragment? = null
    /**
     * Product id taken from a dynamic link's pid; showRecommendedProduct opens it only when it is
     * non-null and non-zero.
     */
    var recommendedProductId: Int? = null
    /**
     * Allows only one pickCoupon request at a time; every outcome of that request clears it again.
     */
    var doing: Boolean = false

    /**
     * Returning true marks the tab as selected. Returning false keeps the previous tab
     * highlighted, which is used when a tab needs login.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                Log.d(TAG, "maddog home")
                // Falls back to white when the model has no theme color yet, so parseColor never
                // gets null.
                if (model.myColor.value == null)
                    model.myColor.value = "#FFFFFF"
                val parseColor = Color.parseColor(model.myColor.value!!)
                setStatusBarColor(parseColor)
                // Reselecting a Home tab that is already visible does nothing, so its fragment
                // keeps its state.
                if (home == null || !home!!.isVisible) {
                    val transaction = supportFragmentManager.beginTransaction()
                    home = Home.newInstance("", "")
                    transaction.replace(R.id.fragmentContainer, home!!, "home")
                    transaction.commit()
                    current = home
                }
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_cart -> {
                Log.d(TAG, "maddog cart")
                // Cart, chat and profile all need a logged-in session; otherwise session.loginSms
                // is called and the tab is not selected.
                if (!session.isLoggedIn()) {
                    session.loginSms()
                    return@OnNavigationItemSelectedListener false
                }
                // The cart is a separate activity, so the fragment container and current stay as
                // they were.
                this.window.statusBarColor = resources.getColor(R.color.colorWhite)
                val shoppingCart = Intent(this, ShoppingCart::class.java)
                startActivity(shoppingCart)
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_chat_room -> {
                Log.d(TAG, "maddog chat")
                if (!session.isLoggedIn()) {
                    session.loginSms()
                    return@OnNavigationItemSelectedListener false
                }
                this.window.statusBarColor = resources.getColor(R.color.colorWhite)
                // Same reuse rule as Home: a new ChatRoom is committed only if none is showing.
                if (chatroom == null || !chatroom!!.isVisible) {
                    val transaction = supportFragmentManager.beginTransaction()
                    chatroom = ChatRoom.newInstance("", "")
                    transaction.replace(R.id.fragmentContainer, chatroom!!, "chatroom")
                    transaction.commit()
                    current = chatroom
                }
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_profile -> {
                Log.d(TAG, "maddopg profile")
                if (!session.isLoggedIn()) {
                    session.loginSms()
                    return@OnNavigationItemSelectedListener false
                }
                // The profile tab paints a gradient drawable behind the status bar instead of a
                // solid color.
                setStatusBarGradiant(R.drawable.home_top_bar_gradient)
                if (account == null || !account!!.isVisible) {
                    val transaction = supportFragmentManager.beginTransaction()
                    account = Account.newInstance("", "")
                    transaction.replace(R.id.fragmentContainer, account!!, "account")
                    transaction.commit()
                    current = account
                }
                return@OnNavigationItemSelectedListener true
            }


        }
        // Any item id not handled above is refused.
        return@OnNavigationItemSelectedListener false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Stores this activity in the shared AppController.
        ac.mainActivity = this

        // Entry point of startup. A null location starts the permission and lookup path. Each
        // saved location, from Baidu or elsewhere, reruns server selection.
        model.loadLocation().observe(this, Observer<MyLocation> { location ->
            Log.d(TAG, "location change observed, countryCode is ${location?.countryCode}")
            if (location == null) {
                Log.d(TAG, "location  is null, call getLocationWithPermissionCheck")
                getLocationWithPermissionCheck()
                return@Observer
            }
            // A non-null location is expected to carry a countryCode; the !! throws otherwise.
            val countryCode = location.countryCode!!
            // "0" or an empty code selects "china"; any other code, for example "US", selects
            // "oversea". Lowercasing does not change the empty check.
            val appServer = if ("0" != countryCode && "" != countryCode.toLowerCase()) "oversea" else "china"
            setServersAndGetInitialValues(appServer)
        })

        model.loadUser().observe(this, Observer<User> { user ->
            if (user == null) return@Observer
            // A null socket gives null here, not false, so nothing happens until getIOSocket has
            // built one; an already connected socket is left alone.
            if (socket?.connected() == false) {
                Log.d(TAG, "socket.io connect ")
                socket!!.connect()
            }
        })

        model.loadShopUser().observe(this, Observer<ShopUser> { user ->
            if (user == null) return@Observer
            // Runs each time a shop user is set: registers push and uploads the Firebase token.
            MyPush.register()
            getFirebaseMsgToken()
        })

        val nav_view = findViewById<BottomNavigationView>(R.id.nav_view)
        // Badge on the chat tab, fed by the unread counts of all rooms below.
        val badger = nav_view.getOrCreateBadge(R.id.navigation_chat_room)
        model.loadChatRooms().observe(this, Observer { chatRooms ->
            var count = 0
            if (chatRooms != null)
                for (room in chatRooms) {
                    // Room names start with the lower user id before a '-'. For room "3-8", user 3
                    // adds newMessagesForLowId, and user 8 or anyone else adds
                    // newMessagesForHighId. Missing counts add 0.
                    var lowId = room.room!!.split("-")[0]
                    count += if (lowId == model.loadUser().value?.id.toString()) room.newMessagesForLowId ?: 0 else room.newMessagesForHighId ?: 0
                }

            // A total of zero hides the badge rather than showing "0".
            if (count == 0) {
                badger.isVisible = false
            } else {
                badger.isVisible = true
                badger.number = count
            }
        })

        model.buyingDone.observe(this, Observer<Boolean> {
            if (it != true) return@Observer
            // Reset first so the success dialog shows once per purchase, even if LiveData
            // redelivers.
            model.buyingDone.value = false
            val title = resources.getString(R.string.buy_succeed)
            val message = resources.getString(R.string.buy_thanks)
            val newFragment = ShowDialog.newInstance(title, message, R.drawable.succeed_big)
            newFragment.show(supportFragmentManager, "dialog")
        })

        model.showShopId.observe(this, Observer<Int> { shopId ->
            if (shopId != null) showShop(shopId)
        })


        nav_view.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // Coupon and link checks wait until Home reports its loading is done.
        model.homeLoadingDone.observe(this, Observer { loadingDone ->
            if (loadingDone) doChores()
        })
    }

    /**
     * Switches the GV server parameters and then, if a countryCode exists, rebuilds server-bound
     * clients and requests initial values. The old GV.app_server is kept so the socket and OSS
     * client are rebuilt only on a real change. Example: "china" to "oversea" gives serverChanged
     * true, a new socket, a new OSS client and a cleared country list. Starting "oversea" again
     * gives false and keeps the existing socket.
     */
    fun setServersAndGetInitialValues(server: String) {
        Log.d(TAG, "setServersAndGetInitialValues")
        val location = model.loadLocation().value
        if (location == null) {
            Log.d(TAG, "no location, quit ")
            return
        }
        val oldApp_Server = GV.app_server
        GV.setServerParams(server)
        // country must be non-null; city and address fall back to the default city string.
        val countryCode = location.countryCode!!
        val country = location.country!!
        val city = location.city ?: resources.getString(R.string.default_city)
        val address = location.address ?: resources.getString(R.string.default_city)
        // An empty code still sets the server parameters above but stops here, before any socket
        // or network work.
        if (countryCode != "") {
            val serverChanged = if (server != oldApp_Server) true else false
            Log.d(TAG, "setServersAndGetInitialValues $server $oldApp_Server $serverChanged")
            getIOSocket(serverChanged)
            ac.initOssClient(serverChanged)
            if (serverChanged) model.countries.value = null
            Log.d(TAG, "$countryCode, $country $city $address ")
            getInitialValues(countryCode, country, city, address)
        } else {
            Log.d(TAG, "no countryCode, quit ")
        }
    }

    fun getCouponCode(): String? { // returns the code found between the markers in the clipboard text, else null
        // Only the first clip item is read. A missing clip becomes the text "null", which holds no
        // marker, so null is returned. Example: "xZAB@12-ab@BAZy" yields "12-ab". The end marker
        // is searched from the start marker onward, so an earlier end marker is ignored.
        var clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        var data = clipboard.getPrimaryClip()
        var code = data?.getItemAt(0)?.text
        var s = code.toString()
        var left = s.indexOf("ZAB@")
        if (left != -1) {
            var right = s.indexOf("@BAZ", left)
            if (right != -1) {
                return s.substring(left + 4, right)
            }
        }
        return null
    }

    fun pickCoupon(pickCode: String, sid: String) {
        // A blank code or a request already in flight makes the call do nothing.
        if (!doing && !pickCode.isBlank()) {
            doing = true
            NetCall.getInstance().pickCoupon(pickCode, sid, object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    Log.e(TAG, "pickCoupon failure $e")
                    // Every failure path falls back to opening the recommended product, so a
                    // linked product still opens when the coupon cannot be claimed.
                    showRecommendedProduct()
                    doing = false
                }

                override fun onResponse(call: Call?, response: Response?) {
                    val body = response?.body()?.string()
                    var resp: ReplyData?
                    try {
                        // Dates in the reply are parsed with the pattern "yyyy-MM-dd HH:mm".
                        // Unparseable bodies are logged and handled like a failure.
                        resp = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(
                            body,
                            ReplyData::class.java
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, body)
                        Log.e(TAG, "pickCoupon json ${e.toString()}")
                        showRecommendedProduct()
                        doing = false
                        return
                    }
                    if (resp?.status == ReplyData.Status.fail) {
                        Log.e(TAG, "pickCoupon return fail ${resp.message!!}")
                        showRecommendedProduct()
                        doing = false
                    } else if (resp?.status == ReplyData.Status.success) {
                        Log.e(TAG, "pickCoupon return success ${resp.message!!}")
                        // Model writes and the dialog are posted to the UI thread; doing is
                        // cleared only after they run.
                        runOnUiThread {
                            resp.coupon?.let { model.putMyCoupon(it) }
                            // The returned myId is stored as the shop user's inviterId; this needs
                            // a shop user already loaded.
                            if (resp.myId != null) {
                                var shopUser = model.loadShopUser().value!!
                                shopUser.inviterId = resp.myId
                                model.saveShopUser(shopUser)
                            }
                            if (resp.coupon != null) {
                                val country = model.loadCountry().value!!
                                // The coupon value is converted for the current country by
                                // MyHelper.getExportMoney, and the country's currency sign is
                                // appended in the title.
                                val number = MyHelper.getExportMoney(resp.coupon!!.value, country)
                                var title = resources.getString(R.string.grab_coupon_title)+": $number${model.loadCountry().value?.currencySign}"
                                var message = resources.getString(R.string.grab_coupon_message)
                                var dialog = ShowDialog.newInstance(title, message,R.drawable.coupon_red)
                                // Confirming opens the recommended product only if a link supplied
                                // one; otherwise the dialog has no callback.
                                if (recommendedProductId != null) {
                                    dialog.callback = object : ShowDialog.ShowDialogCallback {
                                        override fun onConfirm() {
                                            showRecommendedProduct()
                                        }

                                        override fun onCancel() {
                                        }

                                    }
                                }
                                dialog.show(supportFragmentManager, "dialog")
                            }
                            doing = false
                        }
                    } else {
                        // A null reply or a status that is neither fail nor success is treated
                        // like a failure.
                        showRecommendedProduct()
                        doing = false
                    }

                }
            })
        }
    }

    fun showRecommendedProduct() {
                 Log.e(TAG,"${recommendedProductId}")
                // Zero is treated as "no product". The start is posted to the UI thread because
                // network callbacks call this method.
                if (recommendedProductId != null && recommendedProductId!=0) {
                    Log.e(TAG,"bbbbbb")
                    runOnUiThread {
                        val intent = Intent(this, ShowProduct::class.java)
                        intent.putExtra("productId", recommendedProductId!!)
                        startActivity(intent)
                    }
            }
    }

    fun showShop(shopId:Int){
        val intent = Intent(this, ShowShop::class.java)
        intent.putExtra("shopId", shopId)
        startActivity(intent)
        // Cleared after launching so the observer in onCreate does not open the same shop again.
        model.showShopId.value=null
    }


    override fun onResume() {
        super.onResume()
        this.hideSystemUI()

        // Repeats the clipboard and link checks each time the user returns, once Home has loaded.
        if (model.homeLoadingDone.value == true) doChores()
        // A null or non-zero pickCountryFlag sends the user to PickCountry on every resume.
        if (model.pickCountryFlag.value == null || model.pickCountryFlag.value!=0) {
            Log.d(TAG, "pickCountry from onResume ")
            pickCountry(false)
        }
    }


    fun doChores() {
        // Posting to the decor view defers the check to a later pass of the main loop, after the
        // window is set up. "china" checks the clipboard, "oversea" checks dynamic links, and any
        // other server value checks notification access instead.
        window.decorView.post {
            if (GV.app_server == "china")
              checkClipBoard()
            else if (GV.app_server == "oversea")
                checkDynamicLinks()
            else checkNotificationEnabled()
        }
    }


    fun checkClipBoard() {
        var shopUser = model.loadShopUser().value
        var pickCode = getCouponCode()
        // Codes whose part before the first '-' equals the user's own shop-user id are ignored.
        // Example: "12-ab" with shop user 12 is skipped, while user 7 claims it. The clipboard is
        // cleared only when a claim is made.
        if (shopUser != null && pickCode != null && pickCode.split('-')[0]!= shopUser.id.toString() ) {
            pickCoupon(pickCode, "")
            clearClipBoard()
        }
    }

    fun clearClipBoard() {
        var clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replacing the clip with empty text stops the same code from being claimed on the next
        // resume.
        var clip = ClipData.newPlainText("","")
        clipboard.setPrimaryClip(clip)
    }


    fun checkDynamicLinks() {
        //Firebase
        val dynamicLinksMy = Firebase.dynamicLinks
        // Firebase resolves the link from the launching intent asynchronously. The activity-bound
        // listeners are dropped when the activity stops.
        val pendingDynamicLinkData = dynamicLinksMy.getDynamicLink(getIntent())
        pendingDynamicLinkData.addOnSuccessListener(this) { pendingDynamicLinkData ->
            // Get deep link from result (may be null if no link is found)
            var deepLink: Uri? = null
            if (pendingDynamicLinkData != null) {
                deepLink = pendingDynamicLinkData.link
            }
            Log.d(TAG, "deep link is " + deepLink?.toString())

            // The link carries pid, optional couponCode and optional sid as query parameters.
            // Nothing happens unless pid is present and not "0".
            var pickCode = deepLink?.getQueryParameter("couponCode")?.trim()
            var pid = deepLink?.getQueryParameter("pid")
            var sid = deepLink?.getQueryParameter("sid")
            Log.d(TAG, "deep link is " + pid + " " + pickCode)
            if (pid != null && pid != "0") {
                recommendedProductId = pid!!.toInt()
                // With a coupon, pickCoupon opens the product after its dialog or on failure. The
                // user's own code is not claimed here.
                if (pickCode != null && !pickCode.isBlank()) {
                    var shopUser = model.loadShopUser().value
                    if (shopUser!= null && pickCode.split('-')[0] != shopUser.id.toString() ) pickCoupon(pickCode, sid.toString())
                    //here do not showRecommendedProduct() which will be done in pickCoupon
                } else {
                    // With no coupon, the product opens directly.
                    val intent = Intent(this, ShowProduct::class.java)
                    intent.putExtra("productId", pid!!.toInt())
                    startActivity(intent)
                }
            }

        }.addOnFailureListener(this) { e -> Log.w(TAG, "getDynamicLink:onFailure", e) }

        // product link copied to the clipboard
        var clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Runs right away, independent of the asynchronous link lookup above. It reads a product
        // id that follows the marker in lowercased clipboard text.
        var data = clipboard.getPrimaryClip()
        var code = data?.getItemAt(0)?.text
        var link = code.toString().trim().toLowerCase()
        if (link.contains("zebra#")) {
            // Only the segment after the first '#' is used. Example: "see zebra#42" splits into
            // ["see zebra", "42"] and opens product 42. A non-numeric segment opens nothing.
            var parts = link.split("#")
            if (parts.size >= 2 && parts[1].toIntOrNull() != null) {
                // Clears the clipboard before opening, so the product is not reopened on the next
                // resume.
                clipboard.setText("")
                val intent = Intent(this, ShowProduct::class.java)
                var productId = parts[1].toInt()
                intent.putExtra("productId", productId)
                startActivity(intent)
            }
        }
    }


    fun fixCountryIfCanNotGetLocation() {
        // Fallback for when Baidu returns no usable fix: after 2000 ms, if no location is saved,
        // the user picks a country manually.
        timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // Runs on the UI thread so it reads the same LiveData value the observers see.
                    if (model.loadLocation().value == null) {
                        Log.d(TAG, "pickCountry from timer")
                        pickCountry(false)
                        // Both branches cancel the timer, so despite the 2000 ms period the check
                        // runs once.
                        timer!!.cancel()
                    } else {
                        timer!!.cancel()
                    }
                }
            }
        }

        timer!!.schedule(task, 2000, 2000)
    }

    fun pickCountry(hasLocation: Boolean) {
        val intent = Intent(this, PickCountry::class.java)
        // Every caller in this activity passes false.
        intent.putExtra("hasLocation", hasLocation)
        startActivity(intent)
    }


    //--------- StatusBarColor-----------------------------

    fun setStatusBarGradiant(resId: Int) {
        // Status and navigation bars become transparent and the drawable becomes the window
        // background, so the gradient shows behind the status bar. Only API 21 and up can color
        // system bars.
        if (Build.VERSION.SDK_INT >= 21) {
            val drawable = resources.getDrawable(resId)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(android.R.color.transparent)
            window.navigationBarColor = resources.getColor(android.R.color.transparent)
            window.setBackgroundDrawable(drawable)
        }
    }

    fun setStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= 21) {
            // A solid status bar color is used, with a transparent navigation bar.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.navigationBarColor = resources.getColor(android.R.color.transparent)
            window.statusBarColor = color
        }
    }

    /**
     * Unlike the tab listener, this always replaces the container with a new Home. It runs from a
     * network callback that may land after state is saved, where commit() would throw;
     * commitAllowingStateLoss does not.
     */
    fun showHomeFragment() {
        Log.d(TAG, "maddog showHome")
        val transaction = supportFragmentManager.beginTransaction()
        home = Home.newInstance("", "")
        transaction.replace(R.id.fragmentContainer, home!!, "home")
        transaction.commitAllowingStateLoss()
        current = home
    }

    //----Menu and Badge----

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val menuItem = menu?.findItem(R.id.navigation_chat_room)
        val actionView = menuItem?.actionView
        val bg = actionView?.findViewById<FrameLayout>(R.id.message_red_bg)

        val txt = actionView?.findViewById<TextView>(R.id.message_count)

        return super.onPrepareOptionsMenu(menu)
    }


    //---- exit the app ------------

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the down event of Back counts, and it is always consumed. Example: a press at 10000
        // ms shows the toast, a press at 11500 ms finishes, and a press at 12500 ms shows the
        // toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(applicationContext, resources.getString(R.string.double_hit_to_quit), Toast.LENGTH_SHORT).show()
                exitTime = System.currentTimeMillis()
            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are removed before disconnecting, so no socket event reaches this destroyed
        // activity.
        socket?.off()
        socket?.disconnect()
    }

    fun getIOSocket(switchingServer: Boolean): Socket {
        // The listeners below are added once, to a new socket: added again they would double each message.
        if (socket != null && !switchingServer) return socket!!
        // GV.io_server_url must already match the chosen server; setServersAndGetInitialValues
        // calls GV.setServerParams before calling this method.
        val io_server_url = GV.io_server_url
        if (socket == null || switchingServer) {
            try {
                Log.d(TAG, "socket.io server is $io_server_url")
                socket = IO.socket(io_server_url)
            } catch (e: URISyntaxException) {
                Log.e(TAG, "socket.io exception")
                e.printStackTrace()
            }

        }

        val ioSocket = socket
        // On each connect the socket joins under the loaded user's id. If no user is loaded yet,
        // no join is sent until a later connect.
        ioSocket!!.on(Socket.EVENT_CONNECT, Emitter.Listener {
            Log.d(TAG, "socket.io connected")

            var user = model.loadUser().value
            if (user != null) {
                Log.d(TAG, "socket.io connected-join user.id is " + user.id)
                ioSocket.emit("join", user.id)
            }
        }).on(Socket.EVENT_DISCONNECT, Emitter.Listener {
            Log.d(TAG, "socket.io disconnect")
        }).on("chat") { args: Array<Any> ->
            runOnUiThread {
                // Chat events carry sender id (Int), room name (String) and message at indexes 0,
                // 1 and 2. The date is the local receipt time. Socket callbacks run off the UI
                // thread, so the handling is posted.
                val chat = ShopChat()
                chat.fromUserId = args[0] as Int
                chat.toUserId = model.loadUser().value!!.id
                chat.message = args[2].toString()
                chat.date = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
                var room = args[1] as String
                // The room is created or updated for every message. The chat is saved to the open
                // conversation only when it comes from the user whose conversation is loaded. The
                // sound plays for every message.
                model.createNewChatRoomIfNecessaryFor(chat, room)
               var loadToId = model.loadChatToId().value
                if (chat.fromUserId == loadToId) model.saveChat(chat)
                ac.playNotificationSound()
                Log.d(TAG, "socket.io chat message ${chat.message} ")
            }
        }


        return ioSocket
    }

    //---- check if has notification access

    fun checkNotificationEnabled() {
        // Runs only when the server value is neither "china" nor "oversea".
        Log.d(TAG, "notification checking")
        val mContext = applicationContext
        if (mContext == null) {
            Log.d(TAG, "notification checking not context, return")
            return
        }
        val notification = NotificationManagerCompat.from(mContext)
        // Nothing is shown when notifications are already allowed.
        if (!notification.areNotificationsEnabled()) {
            Log.d(TAG, "notification, no request it")
            val title = resources.getString(R.string.enable_notification_title)
            val message = resources.getString(R.string.enable_notification_explain)
            val newFragment = ShowDialog.newInstance(title, message, 0)
            newFragment.callback = object : ShowDialog.ShowDialogCallback {
                override fun onConfirm() {
                    // The settings intent carries both the "app_package"/"app_uid" extras read by
                    // older Android versions and Settings.EXTRA_APP_PACKAGE read by newer ones.
                    val intent = Intent()
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    intent.putExtra("app_package", packageName)
                    intent.putExtra("app_uid", applicationInfo.uid)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    startActivity(intent)
                }

                override fun onCancel() {}

            }
            newFragment.show(supportFragmentManager, "dialog")
        }
    }

    //----- get initial values from Server

    fun getInitialValues(countryCode: String, country: String, city: String, address: String) {
        // Sends location details and, on success, fills the model and shows Home. A transport
        // failure shows a network dialog, a parse error is only logged, and a fail status shows a
        // default ShowDialog.
        NetCall.getInstance().getInitialValues(countryCode, country, city, address, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, e.toString())
                val title = resources.getString(R.string.network_issue)
                val message = resources.getString(R.string.please_try_later)
                val newFragment = ShowDialog.newInstance(title, message, 0)
                newFragment.show(supportFragmentManager, "dialog")
            }

            override fun onResponse(call: Call?, response: Response?) {
                val body = response?.body()?.string()
                var resp: ReplyData?
                try {
                    resp = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(
                        body,
                        ReplyData::class.java
                    )
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                    Log.e(TAG, body)
                    return
                }
                if (resp?.status == ReplyData.Status.fail) {
                    Log.e(TAG, "return fail ${resp.message!!}")
                    runOnUiThread {
                        val newFragment = ShowDialog()
                        newFragment.show(supportFragmentManager, "dialog")
                    }

                } else if (resp?.status == ReplyData.Status.success) {
                    runOnUiThread {

                        // All model and UI updates run on the UI thread, in this order: CDN url,
                        // session, model, status bar, Home, then the version check.
                        GV.cdn_url = resp!!.cdn_url
                        Log.e(TAG, "getInit token present: " + (resp.token != null))
                        // A non-empty token starts a login session keyed by the returned user's
                        // id, so the reply must then include a user.
                        if (resp.token != null && resp.token != "")
                            session.createLoginSession(resp.user!!.id.toString(), resp.token)
                        model.initModel(resp)

                        // Relies on initModel having set myColor, since the value is forced with
                        // !!.
                        val parseColor = Color.parseColor(model.myColor.value!!)
                        setStatusBarColor(parseColor)
                        showHomeFragment()

                        if (resp.app_version != null) checkVersion(resp.app_version!!)
                    }
                }
            }
        })


    }


    //------  location permission


    @NeedsPermission(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    /**
     * Reached only once location permission is granted. It starts Baidu updates and the 2-second
     * fallback together.
     */
    fun getLocation() {
        getLocationViaBaidu()

        fixCountryIfCanNotGetLocation()

    }

    /**
     * Passes results to the generated helper so the annotated granted, denied and never-ask
     * callbacks run.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Every denial path ends in a manual country pick, so startup can continue without location.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun onLocationDenied() {
        Log.d(TAG, "pickCountry from onLocationDenied ")
        pickCountry(false)
    }

    @OnShowRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        val title = resources.getString(R.string.location_rational_title)
        val message = resources.getString(R.string.location_rational_explain)
        val newFragment = ShowDialog.newInstance(title, message, 0)
        newFragment.callback = object : ShowDialog.ShowDialogCallback {
            override fun onConfirm() {
                request.proceed()
            }

            override fun onCancel() {
                Log.d(TAG, "pickCountry from showRationaleForLocation onCancel ")
                pickCountry(false)
            }
        }
        newFragment.show(supportFragmentManager, "dialog")

    }

    @OnNeverAskAgain(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    fun onLocationNeverAskAgain() {
        Log.d(TAG, "pickCountry from onLocationNeverAskAgain ")
        pickCountry(false)
    }
    //------ firebase token

    fun getFirebaseMsgToken() {
        // The token is fetched asynchronously. A failure is only logged, and a successful task
        // with a null token still sends null.
        val instance = FirebaseInstanceId.getInstance()
        instance.getInstanceId().addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "firebase getInstanceId failed", task.exception)
                return@OnCompleteListener
            }

            // Get new Instance ID token
            val token = task.result?.token
            Log.d(TAG, "firebase token received")
            sendRegistrationToServer(token)

        })
    }


    /**
     * The result is only logged; a failed upload is not retried.
     */
    private fun sendRegistrationToServer(token: String?) {
        Log.d(TAG, "sendRegistrationTokenToServer")
        NetCall.getInstance().saveFirebaseToken(token, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "saveFirebaseToken failure $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                val body: String? = response?.body()?.string()
                var resp: ReplyData?
                try {
                    resp = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(body, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, body)
                    Log.e(TAG, "saveFirebaseToken json ${e.toString()}")
                    return
                }
                if (resp?.status == ReplyData.Status.fail) {
                    Log.e(TAG, "saveFirebaseToken return fail ${resp.message!!}")
                    return
                } else if (resp?.status == ReplyData.Status.success) {
                    Log.e(TAG, "saveFirebaseToken return success ${resp.message!!}")
                }

            }
        })
    }



    //-------- get baidu location

    fun getLocationViaBaidu() {
        // Each call builds a new client and listener and starts continuous updates.
        Log.d(TAG, "location use baidu")
        //声明LocationClient类
        baiduLocationClient = LocationClient(applicationContext)

        baiduLocationListener = object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation) {
                Log.d(TAG, "baidu location onReceive")
                // Fixes without a country or country code are dropped; the timer fallback covers
                // the case where none ever arrive.
                if (location.countryCode == null || location.country == null) {
                    Log.d(TAG, "baidu location receive null location/countryCode/country, don't worry, fixCountryIfCanNotGetLocation later")
                    return
                }
                try {
                    var oldLocation = model.loadLocation().value
                    // A fix with the same country and code whose address is empty, missing or
                    // unchanged saves nothing, so observers are not re-triggered, and the client
                    // keeps running.
                    if (location.countryCode == oldLocation?.countryCode && location.country == oldLocation?.country && (location.addrStr == "" || location.addrStr == null || location.addrStr == oldLocation?.address)) {
                        Log.d(TAG, "baidu location same as old value, continue to retrieve new values ${location.country} ${location.city} ${location.addrStr}")
                    } else {
                        val mLocation = MyLocation()
                        mLocation.country = location.country
                        mLocation.countryCode = location.countryCode
                        mLocation.city = location.city ?: resources.getString(R.string.default_city)
                        // A missing street address becomes the country and city joined by a space.
                        mLocation.address = location.addrStr ?: (mLocation.country + " " + mLocation.city)
                        Log.d(TAG, "baidu location, save ${location.countryCode} to model")
                        // Saving the location re-triggers the onCreate observer, which picks the
                        // server again and refetches initial values.
                        model.saveLocation(mLocation)
                        // The client stops only once city and address are both non-empty. A fix
                        // with a country but no address is saved, and updates continue until a
                        // fuller one arrives.
                        if (location.city != null && location.city != "" && location.addrStr != null && location.addrStr != "") {
                            baiduLocationClient!!.stop()
                            Log.d(TAG, "baidu location, got full address, stop")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                }
            }

        }
        baiduLocationClient!!.registerLocationListener(baiduLocationListener)


        //声明定位参数配置类
        val option = LocationClientOption()

        // With auto-notify mode on, the SDK keeps pushing fixes to the listener without further
        // calls, which is why the listener stops the client itself.
        option.run {
            setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
            setIgnoreKillProcess(true)
            setIsNeedAddress(true)
            setIsNeedLocationPoiList(true)
            setIsNeedLocationDescribe(true)
            setOpenAutoNotifyMode(5000, 1, 1)
        }


        //设置locationClientOption
        baiduLocationClient!!.setLocOption(option)

        //启动定位
        baiduLocationClient!!.start()
    }


    //---- check app version



    fun checkVersion(app_version: String) {
        // Server and installed version names are both parsed as floats, and toFloat throws if
        // either is not numeric. Example: server "2.1" against installed "2.0" shows the update
        // dialog, and equal values show nothing.
        var newVersion = app_version.toFloat()
        GV.appVersion = packageManager.getPackageInfo("com.ralnoro.myshop", 0).versionName
        if (GV.appVersion.toFloat() < newVersion)
            runOnUiThread {
                val title = this.getResources().getString(R.string.new_version_title)
                val message = this.getResources().getString(R.string.new_version_msg)
                val newFragment = ShowDialog.newInstance(title, message, 0)
                newFragment.callback = object : ShowDialog.ShowDialogCallback {
                    override fun onConfirm() {
                        val intent = Intent(Intent.ACTION_VIEW)
                        // The market URI is GV.app_market with this package name appended.
                        intent.data = Uri.parse(GV.app_market + "com.ralnoro.myshop")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }

                    override fun onCancel() {}

                }
                newFragment.show(supportFragmentManager, "dialog")
            }    }


}
