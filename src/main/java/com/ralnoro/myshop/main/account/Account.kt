/*
 * Builds the account tab of the shop app: the user's name and photo, earnings, shortcuts to
 * orders, coupons, favourites and addresses, the shop-owner block, and admin-only actions.
 * onCreateView subscribes to the shared model's user, shop user and shop LiveData, and each
 * emission re-runs the matching setup method, which fills text and rebinds click listeners.
 * Picking a new head photo goes from the gallery into onActivityResult, which scales it, saves it,
 * uploads it to Aliyun OSS and then calls NetCall. The two OkHttp callbacks parse the server's
 * ReplyData on a background thread and hop to the UI thread for toasts.
 */
package com.ralnoro.myshop.main.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.ralnoro.account.Feedback
import com.ralnoro.account.SetPwd
import com.ralnoro.account.SetUserInfo
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyCallback
import com.ralnoro.basis.MyHelper
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.myshop.R
import com.ralnoro.myshop.account.LikeProduct
import com.ralnoro.myshop.account.LikeStore
import com.ralnoro.myshop.account.MyAddress
import com.ralnoro.myshop.account.MyBonus
import com.ralnoro.myshop.account.MyCoupon
import com.ralnoro.myshop.account.MyHistory
import com.ralnoro.myshop.account.MyOrder
import com.ralnoro.myshop.buying.ShoppingCart
import com.ralnoro.myshop.buying.ShowShop
import com.ralnoro.myshop.domain.Shop
import com.ralnoro.myshop.domain.ShopUser
import com.ralnoro.myshop.domain.User
import com.ralnoro.myshop.main.MainActivity
import com.ralnoro.shopadmin.DeliveryList
import com.ralnoro.shopadmin.NewOrEditShop
import com.ralnoro.shopadmin.ShopCoupon
import com.ralnoro.shopadmin.SysValueList
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.math.BigDecimal

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Hosted only by MainActivity: onCreateView casts the attached context to it and logout casts
 * activity to it, so another host throws ClassCastException.
 */
class Account : Fragment() {

    /**
     * Filled in onCreate from the arguments bundle that newInstance builds.
     */
    private var param1: String? = null
    private var param2: String? = null

    val TAG = "Account"
    /**
     * ac, session and model come from the AppController singleton when the fragment is
     * constructed, so this fragment shares them with the rest of the app.
     */
    val ac = AppController.getInstance()
    val session = ac.session
    val model = AppController.getInstance().model

    lateinit var mContext: Context
    lateinit var user_photo: CircleImageView

    /**
     * Firebase auth is set up here only when the country code is not "0"; logout repeats the same
     * test before auth.signOut(), because reading the lateinit auth without it throws. Keep the
     * two tests identical.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        // The country LiveData must already hold a value, or the !! throws before the view exists.
        val country = model.loadCountry().value!!
        if (country.countryCodeBaidu != "0" ) {
            auth = FirebaseAuth.getInstance()
        }
    }

    /**
     * Each of the three observers below fires again whenever its LiveData changes. Listeners are
     * then set afresh, and the latest binding replaces the old one.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        Log.d(TAG, "mylife account oncreate view")
        val root = inflater.inflate(R.layout.main_account, container, false)
        // mContext is set in onAttach, which always runs before onCreateView.
        val mainActivity = mContext as MainActivity
        // Tied to viewLifecycleOwner, so callbacks stop when the view is destroyed and are
        // delivered only once the view is started. That is why setupUserInfo can use
        // requireView().
        model.loadUser().observe(viewLifecycleOwner, Observer { user ->
            setupUserInfo(root, user)
        })
        model.loadShopUser().observe(viewLifecycleOwner, Observer { shopUser ->
            setupShopUserInfo(root, shopUser)
            setupButtons(root, shopUser)
        })
        model.loadShop().observe(viewLifecycleOwner, Observer { shop ->
            setupShopBlock(root, shop)
        })
        root.findViewById<TextView>(R.id.feedback).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val intent = Intent(context, Feedback::class.java)
                context!!.startActivity(intent)
            }
        })
        return root
    }

    /**
     * Called again on every user emission. A null user means nobody is logged in: the name becomes
     * a "tap to change" prompt and the name and settings clicks do nothing.
     */
    fun setupUserInfo(root: View, user: User?) {
        Log.d(TAG, "setupUserInfo")

        val tv_username = root.findViewById(R.id.user_name) as TextView
        // The shop user may not be loaded (logged out): it is null then. The click handlers below
        // capture this snapshot, not later updates.
        val shopUser = model.loadShopUser().value
        // Adds an "agent" label when the shop user's rights contain "agent"; a null shop user or
        // null rights give an empty label.
        val agent = if (shopUser?.rights?.contains("agent") ?: false) "agent" else ""
        val username = user?.username ?: context!!.resources.getString(R.string.tap_to_change_username)
        tv_username.text = "$username $agent V${GV.appVersion}"

        tv_username.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (user == null) {
                    return
                }
                val intent = Intent(context, SetUserInfo::class.java)
                context!!.startActivity(intent)
            }
        })

        user_photo = root.findViewById<CircleImageView>(R.id.user_photo)
        // Kotlin string concatenation turns a null id or version into the text "null". The version
        // goes into the ?v= query, so a new version produces a new URL and a new cache key for the
        // image.
        val photo = GV.cdn_url + GV.users_path + "/head-" + user?.id + ".png?v=" + user?.version
        Log.d(TAG, photo)
        // Both placeholder and error show the default avatar, so a missing head image on the CDN
        // simply leaves the default.
        Picasso.get().load(photo)
            .placeholder(activity!!.resources.getDrawable(R.drawable.user_photo_default))
            .error(activity!!.resources.getDrawable(R.drawable.user_photo_default))
            .into(user_photo)
        // Removes this URL from Picasso's memory cache, so the next setup run fetches the image
        // again instead of reusing the cached bitmap.
        Picasso.get().invalidate(photo)

        // Opening the gallery needs a loaded shop user. The result comes back to onActivityResult
        // under REQUEST_USER_HEAD_PHOTO.
        user_photo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (shopUser == null) {
                    return
                }
                Log.d(TAG, "user photo clicked")

                val intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                startActivityForResult(intent, REQUEST_USER_HEAD_PHOTO)
            }
        })
        val country = model.loadCountry().value!!
        // When the country code equals "----", the four account actions are hidden and never get
        // listeners. In every other case they are bound in the else branch.
        if (country.countryCodeBaidu == "----") {
            requireView().findViewById<TextView>(R.id.action_settings).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.action_set_pwd).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.action_check_bonus).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.action_logout).visibility = View.GONE
        } else {
            root.findViewById<View>(R.id.action_settings).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (user == null) {
                        return
                    }
                    val intent = Intent(context, SetUserInfo::class.java)
                    context!!.startActivity(intent)
                }
            })
            root.findViewById<View>(R.id.action_set_pwd).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(context, SetPwd::class.java)
                    context!!.startActivity(intent)
                }
            })

            root.findViewById<View>(R.id.action_check_bonus).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(context, MyBonus::class.java)
                    intent.putExtra("menu", "bonus")
                    context!!.startActivity(intent)
                }
            })
            // Logout order: tell the socket server to leave with the user id, clear the session
            // and the model, sign out of Firebase when auth was set up, then switch the bottom
            // navigation to home.
            root.findViewById<View>(R.id.action_logout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val context = activity as MainActivity
                    // The !! requires a logged-in user, and the id is read before model.clear()
                    // runs.
                    val user = model.loadUser().value!!
                    context.socket?.emit("leave", user.id)
                    Log.d(TAG, "socket.io logout-leave user.id is " + user.id)

                    session.logoutUser()
                    model.clear()
                    val country = model.loadCountry().value!!
                    if (country.countryCodeBaidu != "0" ) {
                        auth.signOut() // for firebase login
                    }

                    val navView: BottomNavigationView = context.findViewById(R.id.nav_view)
                    navView.selectedItemId = R.id.navigation_home
                }
            })

            // Admin-only. The button shows and gets a listener only when the shop user's rights
            // contain "admin". A null shop user or null rights hide it.
            val maneuver = root.findViewById<View>(R.id.action_maneuverProducts)
            val shopUser = model.loadShopUser().value
            val isAdmin = shopUser?.rights?.contains("admin") ?: false
            if (isAdmin) {
                maneuver.visibility = View.VISIBLE
                maneuver.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The server reply is handled by maneuverCallback on an OkHttp background
                        // thread.
                        NetCall.getInstance().maneuverProducts(maneuverCallback)
                    }
                })
            } else {
                maneuver.visibility = View.GONE
            }

            // Same admin test as above, re-read from the model, controlling the system values
            // screen.
            val sysValue = root.findViewById<View>(R.id.action_sysValues)
            val shopUser1 = model.loadShopUser().value
            val isAdmin1 = shopUser1?.rights?.contains("admin") ?: false
            if (isAdmin1) {
                sysValue.visibility = View.VISIBLE
                sysValue.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val intent = Intent(context, SysValueList::class.java)
                        startActivity(intent)
                    }
                })
            } else {
                sysValue.visibility = View.GONE
            }
        }
    }

    /**
     * Shows balance plus frozen as "earned", with null values counted as zero. Example: balance
     * 12.50 and frozen 3.00 pass 15.50 to MyHelper.getExportMoney with the current country, which
     * may be null here because no !! is used.
     */
    fun setupShopUserInfo(root: View, shopUser: ShopUser?) {
        Log.d(TAG, "setupUserInfo")

        val tv_earned = root.findViewById(R.id.user_info) as TextView
        val balance = shopUser?.balance ?: BigDecimal.valueOf(0)
        val forzen = shopUser?.frozen ?: BigDecimal.valueOf(0)
        val country = model.loadCountry().value
        val earned = MyHelper.getExportMoney(balance.add(forzen), country)
        val earnedString = resources.getString(R.string.earned) + ": " + earned +
                " (" + context!!.resources.getString(R.string.tap) + ')'
        tv_earned.text = earnedString

        // Tapping the amount opens MyBonus on its "bonus" menu, the same target as the check-bonus
        // action, but only once a shop user exists.
        tv_earned.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (shopUser == null) {
                    return
                }
                val intent = Intent(context, MyBonus::class.java)
                intent.putExtra("menu", "bonus")
                context!!.startActivity(intent)
            }
        })
    }

    /**
     * Runs on each shop user emission. Only the cart checks login, sending a logged-out user to
     * SMS login; the other shortcuts open their screens regardless.
     */
    fun setupButtons(root: View, shopUser: ShopUser?) {

        root.findViewById<View>(R.id.myorder_cart).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (shopUser == null) {
                    session.loginSms()
                    return
                }
                val intent = Intent(context, ShoppingCart::class.java)
                startActivity(intent)
            }
        })

        // The four order shortcuts open the same MyOrder screen and differ only in the "menu"
        // extra. orderType "buyer" separates them from the shop-side order list in setupShopBlock.
        root.findViewById<View>(R.id.myorder_deliver).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, MyOrder::class.java)
                intent.putExtra("menu", "deliver")
                intent.putExtra("orderType", "buyer")
                context!!.startActivity(intent)
            }
        })

        root.findViewById<View>(R.id.myorder_pick).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, MyOrder::class.java)
                intent.putExtra("menu", "pick")
                intent.putExtra("orderType", "buyer")
                context!!.startActivity(intent)
            }
        })

        root.findViewById<View>(R.id.myorder_rate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, MyOrder::class.java)
                intent.putExtra("menu", "rate")
                intent.putExtra("orderType", "buyer")
                context!!.startActivity(intent)
            }
        })

        root.findViewById<View>(R.id.myorder_complete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, MyOrder::class.java)
                intent.putExtra("menu", "complete")
                intent.putExtra("orderType", "buyer")
                context!!.startActivity(intent)
            }
        })

        root.findViewById<View>(R.id.my_coupons).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, MyCoupon::class.java)
                intent.putExtra("menu", "unused")
                context!!.startActivity(intent)
            }
        })

        root.findViewById<View>(R.id.like_products).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, LikeProduct::class.java)
                context!!.startActivity(intent)
            }
        })

        root.findViewById<View>(R.id.my_stores).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, LikeStore::class.java)
                context!!.startActivity(intent)
            }
        })

        root.findViewById<View>(R.id.my_histories).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, MyHistory::class.java)
                context!!.startActivity(intent)
            }
        })

        root.findViewById<View>(R.id.my_addresses).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, MyAddress::class.java)
                context!!.startActivity(intent)
            }
        })

    }

    /**
     * A shop counts as open only when approved is exactly true. A null shop, or approved null or
     * false, shows "open shop" and hides the three shop-owner entries. Example: a shop record
     * whose approval is still null shows "open shop" and hides my_shop.
     */
    fun setupShopBlock(root: View, shop: Shop?) {
        // set open text
        val open = root.findViewById<TextView>(R.id.shop_open_or_edit_text)
        if (shop == null) {
            open.text = resources.getString(R.string.open_shop)
        } else {
            if ((shop.approved == null) || (shop.approved == false)) {
                open.text = resources.getString(R.string.open_shop)
            } else {
                open.text = resources.getString(R.string.edit_shop)
            }
        }

        // The open/edit button checks the user rather than the shop user, and sends a logged-out
        // visitor to SMS login.
        root.findViewById<View>(R.id.shop_open_or_edit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (model.loadUser().value == null) {
                    session.loginSms()
                    return
                }
                val intent = Intent(context, NewOrEditShop::class.java)
                context!!.startActivity(intent)
            }
        }
        )

        val shop_orders = root.findViewById<View>(R.id.shop_orders)
        val my_shop = root.findViewById<View>(R.id.my_shop)
        val deliveries = root.findViewById<View>(R.id.deliveries)
        // The shop coupons entry is bound in every case, approved or not; its visibility is not
        // changed here.
        root.findViewById<View>(R.id.shop_coupons).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, ShopCoupon::class.java)
                intent.putExtra("menu", "unused")
                context!!.startActivity(intent)
            }
        })


        if ((shop == null) || (shop!!.approved == null) || (shop!!.approved == false)) {
            shop_orders.visibility = View.GONE
            my_shop.visibility = View.GONE
            deliveries.visibility = View.GONE
        } else {
            shop_orders.visibility = View.VISIBLE
            my_shop.visibility = View.VISIBLE
            deliveries.visibility = View.VISIBLE
            // Shop-side order list: the same MyOrder screen as the buyer shortcuts, but with
            // orderType "shop".
            shop_orders.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(context, MyOrder::class.java)
                    intent.putExtra("menu", "deliver")
                    intent.putExtra("orderType", "shop")
                    startActivity(intent)
                }
            })

            my_shop.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(context, ShowShop::class.java)
                    // The shop id goes as a Serializable extra under "shopId" for ShowShop to
                    // read.
                    intent.putExtra("shopId", shop!!.id as Serializable)
                    context!!.startActivity(intent)
                }
            })

            deliveries.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    context!!.startActivity(Intent(context, DeliveryList::class.java))
                }
            })
        } // else
    }

    /**
     * Stores the host context for the MainActivity cast in onCreateView.
     */
    override fun onAttach(context: Context) {
        Log.d(TAG, "mylife account attach")
        super.onAttach(context)
        mContext = context
    }

    /**
     * Handles the reply to addUserHeadVersion. OkHttp calls it off the main thread, so the toast
     * is posted through runOnUiThread, and activity?. skips it when the fragment is detached.
     */
    private var addUserHeadVersionCallback = object : Callback {
        override fun onFailure(call: Call?, e: IOException?) {
            Log.e(TAG, "uploadCallBack failure " + e.toString())
        }

        override fun onResponse(call: Call?, response: Response?) {
            // The body can be read only once, so the string is kept and used for both the log and
            // parsing.
            val resStr = response?.body()?.string()
            Log.i(TAG, resStr)
            var rd : ReplyData? = null
            try {
                // this is used to deal the date json string
                val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                rd = gson.fromJson(resStr, ReplyData::class.java)

            } catch (e: Exception) {
                Log.e(TAG, "uploadCallBack json " + e.toString())
                return
            }

            // A fail status shows a toast whose text comes from getStringByName on the server
            // message. A null rd, which Gson returns for an empty body, matches neither branch and
            // is ignored.
            if (rd?.status == ReplyData.Status.fail) {

                activity?.runOnUiThread(Runnable{
                    Toast.makeText(
                        activity,
                        activity?.let { it.getStringByName(rd!!.message!!) },
                        Toast.LENGTH_LONG
                    ).show()
                })

                Log.e(TAG, "uploadCallBack return fail ${rd!!.message!!}")
                return
            }

            if (rd?.status == ReplyData.Status.success) {
            }
        }
    }

    /**
     * Handles the reply to maneuverProducts. It parses like addUserHeadVersionCallback, but also
     * confirms success with a "succeed" toast on the UI thread.
     */
    private var maneuverCallback = object : Callback {
        override fun onFailure(call: Call?, e: IOException?) {
            Log.e(TAG, "meneuverCallback failure " + e.toString())
        }

        override fun onResponse(call: Call?, response: Response?) {
            val resStr = response?.body()?.string()
            Log.i(TAG, resStr)
            var rd : ReplyData? = null
            try {
                // this is used to deal the date json string
                val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                rd = gson.fromJson(resStr, ReplyData::class.java)

            } catch (e: Exception) {
                Log.e(TAG, "meneuverCallback json " + e.toString())
                return
            }

            if (rd?.status == ReplyData.Status.fail) {

                activity?.runOnUiThread(Runnable{
                    Toast.makeText(
                        activity,
                        activity?.let { it.getStringByName(rd!!.message!!) },
                        Toast.LENGTH_LONG
                    ).show()
                })

                Log.e(TAG, "meneuverCallback return fail ${rd!!.message!!}")
                return
            }

            if (rd?.status == ReplyData.Status.success) {
                activity?.runOnUiThread(Runnable{
                    Toast.makeText(
                        activity,
                        "succeed",
                        Toast.LENGTH_LONG
                    ).show()
                })
            }
        }
    }


    /**
     * Set only in onCreate, and only when the country code is not "0".
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Does nothing, not even the super call, when no user is loaded. Otherwise it handles only a
     * successful gallery pick with a non-null result intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val user = model.loadUser().value ?: return

        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_USER_HEAD_PHOTO && resultCode== Activity.RESULT_OK && data != null) {
            val uri: Uri? = data.data
            val act = activity
            // Scales the image to exactly 200 by 200 pixels without keeping the aspect ratio, then
            // shows it at once before any upload.
            val photoBm = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(act?.contentResolver, uri), 200, 200, false)
            user_photo.setImageBitmap(photoBm)
            // save
            val photoFile = File(act?.getExternalFilesDir(null), HEAD_FILE)
            val fos = FileOutputStream(photoFile)
            photoBm.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos!!.flush()
            fos.close()

            // upload to cloud
            val ossObject_prefix = GV.app_path + GV.users_path + "/head-" + user.id!!
            val objectName = "${ossObject_prefix}.png"
            // Set to 1 before the upload, because this flow uploads a single file.
            ac.totalUploads = 1
            ac.uploadFileToAliyunOss(objectName, photoFile.absolutePath, object : MyCallback {
                override fun onFail(message: String?) {
                    Log.d(TAG, "update photo $message")
                }
                // Only after the upload succeeds is the server asked for a new head version.
                // addUserHeadVersionCallback handles that reply. An upload failure is only logged.
                override fun onSuccess() {
                    Log.d(TAG, "update photo success")
                    NetCall.getInstance().addUserHeadVersion(addUserHeadVersionCallback)
                }
            })

        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Puts both params in the arguments bundle, which survives fragment recreation, and onCreate
     * reads them back.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Account().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}

/**
 * The request code used both by the photo click's startActivityForResult and by the check in
 * onActivityResult, so the two must match.
 */
const val REQUEST_USER_HEAD_PHOTO = 0
const val HEAD_FILE = "my_head_photo.png"

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
