/*
 * Shows the shop's home page. One Groupie adapter in a two-column grid holds a sliding banner, a
 * category icon row, a one-time gift item and pages of ProductItems fetched through NetCall. A
 * load starts from showPopularProducts, a menu tap or a scroll to the bottom, and each goes
 * through getHomePageProductsByCatMain. That method uses currentCatMainId, tags and currentPos as
 * the request, and searching and noMore as guards. Replies arrive on a network thread and are
 * applied on the UI thread, where the offset advances and the last category and tags are recorded.
 * A Timer advances the banner every six seconds until the view is destroyed.
 */
package com.ralnoro.myshop.main.home

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowDialog
import com.ralnoro.myshop.R
import com.ralnoro.myshop.account.MyCoupon
import com.ralnoro.myshop.buying.SearchProduct
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.domain.CatMain
import com.ralnoro.myshop.domain.Country
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.main.MainActivity
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// Fragment argument keys
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

// 这个页面是进入shop后的主页面，用来显示分类大图、banners（）以及流水账的产品。
class Home : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Receives onButtonPressed calls and is set back to null in onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Set by loadNewUserGifts so the gift item is added on the first successful reply only, not
     * once per page.
     */
    var loadedNewUserGifts = false
    val TAG = "Home"

    /**
     * A fragment field, so its items stay across view recreation. onCreateView adds the banner and
     * icon row first, and the reply handler adds the gift item and products after them.
     */
    val adapter = GroupAdapter<ViewHolder>()

    /**
     * Initialized only when the country's countryCodeBaidu is not "0". logout checks the same
     * condition before signOut, because reading an uninitialized lateinit property throws.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Container for the menu TextViews built in setupMenus.
     */
    var menu:LinearLayout ? =null
    // the menu entry currently selected and its text before underlining
    var currentMenu: TextView? = null
    var currentMenuPlainText: String? = null
    // default noMore to false, if no more product then true
    var noMore:Boolean = false
    // true while a product request is in progress, keeps from sending another search request
    var searching: Boolean = false
    // set once the menus have been added
    var showedMenu:Boolean = false

    // whether the banner slideshow has started
    var playing = false
    /**
     * Display size in pixels, filled in onCreate. The banner takes its full width and one sixth of
     * its height.
     */
    var displaySize: Point = Point()
    /**
     * Drives the banner slideshow: created in loadSliddingBanners and cancelled in onDestroyView.
     */
    private var timer: Timer? = null

    // ProductItems currently loaded in the adapter, removed when a new list is loaded
    var products:MutableList<ProductItem> = mutableListOf()

    // id of the selected CatMain
    var currentCatMainId = ""

    val app = AppController.instance
    val session = app.session
    val model = AppController.instance.model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // Must run before onCreateView, which sizes the banner from displaySize. If there is no
        // activity, the point stays 0 by 0.
        activity?.windowManager?.defaultDisplay?.getSize(displaySize)

        // A country must already be loaded in the model; !! throws if it is null.
        val country = model.loadCountry().value!!
        if (country.countryCodeBaidu != "0") {
            auth = FirebaseAuth.getInstance()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.main_home, container, false)

        // Without a stored color, this light default is written back to the model so later reads
        // get the same value.
        if (model.myColor.value == null) {
            model.myColor.value = "#F0FFFF"
        }

        val colorString = model.myColor.value!!
        // parseColor throws IllegalArgumentException on a malformed color string.
        val color = Color.parseColor(colorString)

        val bvHomeMain = view.findViewById(R.id.toolbar) as View
        view.setBackgroundColor(color)
        bvHomeMain.setBackgroundColor(color)

        val recyclerViewBackground = view.findViewById(R.id.shop_home_recycle) as RecyclerView
        recyclerViewBackground.setBackgroundColor(color)

        val arrayCatMain = model.loadCatMains().value
        if (arrayCatMain != null ) {
            if (arrayCatMain.size > 0 ) {
                if (showedMenu != true) {
                }
            }
        }

        // The adapter is attached to the grid before the banner and icon row are added. They land
        // at positions 0 and 1, which the span lookup draws full width.
        setupSearchBox(view)
        setupContentViews(view)

        loadSliddingBanners()

        loadIconRow()

        // Only a logged-in session opens the coupon list on its unused tab. Otherwise the SMS
        // login starts instead.
        val bvTopBarMyGifts  = view.findViewById(R.id.home_topbar_my_coupons) as View
        bvTopBarMyGifts.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
               if (session.isLoggedIn) {
                   val intent = Intent(context, MyCoupon::class.java)
                   intent.putExtra ("menu", "unused")
                   context!!.startActivity(intent)
               } else {

                   session.loginSms()
               }
            }
        })




        // an empty tag lets the server return all products
        showPopularProducts("")


        // show the flag of the selected country
        val toolSwitchLocationDisplay = view.findViewById(R.id.home_location) as ImageView
        // EURO has its own flag file. Every other country uses its ISO code, e.g. code FR gives
        // flag_FR.png under the countries path. The world icon shows until the image loads.
        val observeCountry = Observer<Country> { country ->
            if (country == null) return@Observer
            var countryFlagUrl:String
            if (country.countryName == "EURO") {
                countryFlagUrl = GV.cdn_url + GV.countries_path + "/flag_EURO.png"
            } else {
                countryFlagUrl = GV.cdn_url + GV.countries_path + "/flag_" + country.countryCodeIso + ".png"
            }
            Picasso.get().load(countryFlagUrl).placeholder(R.drawable.location_world).into(toolSwitchLocationDisplay)
        }
        // Tied to viewLifecycleOwner, so updates stop with this view and never reach an ImageView
        // from an earlier view.
        model.loadCountry().observe(viewLifecycleOwner, observeCountry)
        toolSwitchLocationDisplay.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // The host activity must be MainActivity; the cast throws otherwise.
                val mainActivity = context as MainActivity
                mainActivity.pickCountry(true)
            }
        })



        return view
    }

    /**
     * Switches to whichever of the "china" and "oversea" server settings is not current, then
     * reloads the popular list from offset 0.
     */
    fun reloadHomePageForAnotherServer() {
        if (GV.app_server == "china") {
            (activity as MainActivity).setServersAndGetInitialValues("oversea")
        } else {
            (activity as MainActivity).setServersAndGetInitialValues("china")
        }
        showPopularProducts("")
        Toast.makeText(activity, "connect to ${GV.app_server} server", Toast.LENGTH_LONG).show()
    }

    /**
     * Ends the session, clears the model and signs out of Firebase when auth was set up. The token
     * and id are logged before and after so the change can be seen.
     */
    fun logout() {
        Log.d(TAG, "log out")
        Log.d(TAG, "token ${session.token} id ${session.id}")
        session.logoutUser()
        model.clear()
        val country = model.loadCountry().value!!
        // The same condition as in onCreate, so auth is only touched when it was initialized.
        if (country.countryCodeBaidu != "0") {
            auth.signOut()
        }
        Log.d(TAG, "token ${session.token} id ${session.id}")
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Builds one tappable TextView per category into the home_menu row, with a made-up "Popular"
     * entry first. Tapping an entry underlines it and loads that category from its first page.
     */
    fun setupMenus(view:View, catMains:Array<CatMain>) {
        showedMenu = true
        // set up menus and related actions

        // the first menu entry is a made-up "Popular" category with id 0
        val menu1 = CatMain()
        menu1.id = 0
        menu1.name = "Popular"

        val arrayCatMain = mutableListOf<CatMain>(menu1)
        arrayCatMain.addAll(catMains)
        menu = view.findViewById<LinearLayout>(R.id.home_menu)
        for (catMain in arrayCatMain ) {
            // This local TextView shadows the menu field, so the container is reached below as
            // this.menu.
            val menu = TextView(activity)
            menu.text = catMain.name
            menu.textSize = 15f
            menu.setTextColor(ContextCompat.getColor(context!!, R.color.colorWhite))

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The start margin is 20 pixels, not dp.
            params.marginStart = 20
            menu.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    val menu = view as TextView
                    // Only one entry is styled at a time: the previous one gets its saved plain
                    // text back before the new one is underlined.
                    if (currentMenu != null) {
                        currentMenu!!.text = currentMenuPlainText
                    }
                    // Saved before styling, because after the next line the view's text holds the
                    // HTML-formatted version.
                    currentMenuPlainText = menu.text.toString()
                    currentMenu = menu
                    menu.text = Html.fromHtml("<u><b>" + menu.text + "</b></u>")
                    currentCatMainId = catMain.id.toString()
                    // Resets paging so the category starts at its first page. If it matches the
                    // last loaded category and tags, the re-tap check in
                    // getHomePageProductsByCatMain keeps the current list instead of fetching.
                    currentPos = 0
                    noMore = false
                    searching = false

                    getHomePageProductsByCatMain()

                }
            })
            this.menu?.addView(menu, params)
        }

    }


    // used to check whether catmain id and tags are unchanged since the last load
    var currentPos:Int = 0

    /**
     * Tag filter sent with every request.
     */
    var tags:String = ""

    /**
     * Marker values that no loaded category or tags have yet. The first comparison therefore fails
     * and a request goes out.
     */
    var lastCatMainId:String = "whatever"
    var lastTags:String = "whetever"
    /**
     * Starts a fresh listing for category "0" filtered by the given tag. HomeIconRow calls this
     * with its category tags.
     */
    fun showPopularProducts(mytag:String) {
        Log.d(TAG, "tag ${mytag} clicked")
        currentCatMainId = "0"
        currentPos = 0
        tags = mytag
        // Resetting the last values to a marker keeps the re-tap check from matching, so tapping
        // the same tag twice still fetches the list again.
        lastCatMainId = "whatever"
        lastTags = "whatever"

        noMore = false
        searching = false

        // Cleared here and set back to true once the first page of this load has been shown.
        model.homeLoadingDone.value = false

        getHomePageProductsByCatMain()
    }


    fun setupSearchBox(view: View) {
       val bvSearchBoxButton = view.findViewById(R.id.search_box_button) as View
        bvSearchBoxButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {

                val intent = Intent(context, SearchProduct::class.java)
                startActivity(intent)

            }
        })
    }


    /**
     * Fetches the next page for the current category and tags, starting at offset currentPos. When
     * currentPos is 0 the shown products are replaced; otherwise the new ones are appended. Calls
     * while a request is in flight, after an empty page, or before a country is chosen return at
     * once.
     */
    fun getHomePageProductsByCatMain () {
        // only one search can run at a time
        if (noMore) return

        if (searching) return

        // only when country has been selected
        if (model.loadCountry().value == null) return
        // Claimed before the request goes out. Every failure and success path below clears it
        // again.
        searching = true

        Log.d(TAG, "currentCatMainId is ${currentCatMainId} lastCatMainId is ${lastCatMainId} currentPos ${currentPos}")

        // if cat main and tags are unchanged, keep the existing product list
        if ( (currentCatMainId == lastCatMainId) && (tags == lastTags) && (currentPos == 0)) {
            Log.d(TAG, "getHomePageProductsByCatMain re tapping, quit get products")
            // The list stays, so paging goes on from its end and the next request may go out.
            currentPos = products.size
            searching = false
            return
        }


        val countryItem = model.loadCountry().value!!
        val countryCodeIso = countryItem.countryCodeIso
        val nc = NetCall.getInstance()

        // Sends the current country code, category id, tags and offset, with "popularity" as one
        // of the criteria.
        nc.getProductsByCriteria(countryCodeIso, currentCatMainId, "", tags, "", "popularity", currentPos, object : Callback {
            // Runs on OkHttp's background thread. The error dialog is posted to the UI thread and
            // skipped when the fragment has no activity.
            override fun onFailure(call: Call?, e: IOException?) {

                Log.e(TAG, e.toString())
                activity?.runOnUiThread {
                    if (activity?.supportFragmentManager != null) {
                        val dialog = ShowDialog.newInstance(
                                resources.getString(R.string.net_work_error),
                                resources.getString(R.string.net_work_error_explain),
                                0
                        )
                        dialog.show(activity!!.supportFragmentManager, "dialog")
                    }
                }
                // Cleared so that the next scroll to the bottom can retry.
                searching = false
            }

            override fun onResponse(call: Call?, response: Response?) {

                // The whole body is read into a string once. str is null when there is no response
                // or body.
                val str = response?.body()?.string()

                val rd:ReplyData?
                val gson_rd:Gson
                try {
                    // Reply dates use the yyyy-MM-dd HH:mm format. Any parse exception shows the
                    // program error dialog and ends this load.
                    gson_rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                    rd = gson_rd.fromJson(str, ReplyData::class.java)
                } catch (e:Exception) {
                    Log.e(TAG, e.toString())
                    Log.e(TAG, str)
                    searching = false
                    activity?.runOnUiThread{
                        val dialog = ShowDialog.newInstance(
                                resources.getString(R.string.program_error),
                                resources.getString(R.string.program_error_explain),
                                0
                        )
                        dialog.show(activity!!.supportFragmentManager, "dialog")
                    }
                    return
                }

                // A fail status shows a default dialog and leaves the list unchanged.
                if (rd != null && rd.status == ReplyData.Status.fail) {
                    Log.e(TAG, "getHomePageProductsByCatMain return fail ${rd.message!!}")
                    searching = false
                    activity?.runOnUiThread{
                        val dialog = ShowDialog()
                        dialog.show(activity!!.supportFragmentManager, "dialog")
                    }
                    return
                }

                if (rd != null && rd.status == ReplyData.Status.success) {
                    Log.e(TAG, "getHomePageProductsByCatMain return success ${rd.message!!}")
                    // If the fragment was detached while the request ran, the reply is dropped.
                    if (context == null) {
                        searching = false
                        return
                    }

                        activity?.runOnUiThread{
                            // Cleared with the page shown, so a scroll in between cannot ask for the same offset again.
                            searching = false

                            // Freebies come with every reply but are shown only once.
                            if (loadedNewUserGifts != true) {
                                loadNewUserGifts(rd.freebies)
                            }

                            // remove listing loaded products from group adapter
                            if (currentPos == 0) {
                                adapter.removeAll(products)
                                products.clear()
                            }

                            // An empty page stops paging until a menu tap or showPopularProducts
                            // resets noMore.
                            if (rd.products!!.size == 0 ) {
                                noMore = true
                            }

                            // index counts from 0 within this page only. ProductItem uses its
                            // parity to choose its side margins.
                            for ((index, product) in rd.products!!.withIndex()) {
                                val productItem = ProductItem(product, index)
                                adapter.add(productItem)
                                products.add(productItem)
                            }

                            // Recorded only on success, so a failed load is not taken for a re-tap
                            // next time.
                            lastCatMainId = currentCatMainId
                            lastTags = tags


                            // currentPos is the offset for the next page
                            currentPos = currentPos + rd.products!!.size

                            // Set once per load. LiveData setValue notifies observers even when
                            // the value is unchanged, so later pages skip it.
                            if (model.homeLoadingDone.value != true) {
                                model.homeLoadingDone.value = true
                            }

                        }



                    return
                }
            }
        })
    }

    /**
     * Adds the gift item after the items already in the adapter, which on the first reply is
     * position 2.
     */
    fun loadNewUserGifts(products: Array<Product>?) {
        val exclusiveAndLatest = ExclusiveAndLatest(products)
        adapter.add(exclusiveAndLatest)
        loadedNewUserGifts = true
    }

    fun loadIconRow() {
        // Holds this fragment so each tile can call showPopularProducts.
        val iconRow = HomeIconRow(this)
        adapter.add(iconRow)
    }

    fun loadSliddingBanners() {
        // The banner is as wide as the display and one sixth of its height, in pixels.
        val slidingBanner = SlidingBanner(displaySize.x, displaySize.y/6)
        adapter.add(slidingBanner)

        // The Timer runs on its own thread. The first tick fires at once and then every 6000 ms,
        // and playSlide moves the work to the UI thread.
        timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                playSlide(slidingBanner)
            }
        }
        timer!!.schedule(timerTask, 0, 6000)
    }

    /**
     * Advances the banner pager by one page per tick and shows the matching entry of the
     * banner_text array.
     */
    fun playSlide(slidingBanner:SlidingBanner) {

        activity?.runOnUiThread {

            // A tick can arrive after the fragment leaves its activity or before the pager is
            // bound; both cases skip that tick.
            if (activity == null) return@runOnUiThread

            if (slidingBanner.bannerPager == null) return@runOnUiThread


            val currentItemNumber = slidingBanner.bannerPager!!.currentItem
            val nextItemNumber = currentItemNumber + 1

            // The first tick shows the page the pager is already on, with its text. Only later
            // ticks advance.
            if (playing != true) {
                slidingBanner.bannerPager!!.setCurrentItem(currentItemNumber)

                // set the banner text
                val textViewBannerText = view!!.findViewById<TextView>(R.id.banner_text)

                if (textViewBannerText != null) {
                    textViewBannerText.text =
                            resources.getStringArray(R.array.banner_text)[currentItemNumber]
                }
               playing = true
            } else {
                // Wraps after the page at index 3: currentItem 3 gives next 4, so the pager
                // returns to page 0 with text 0.
                if  (nextItemNumber == 4 ){
                    slidingBanner.bannerPager!!.setCurrentItem(0)

                    // display banner text
                    val textViewBannerText = view!!.findViewById<TextView>(R.id.banner_text)

                    if (textViewBannerText != null) {
                        textViewBannerText.text =
                                resources.getStringArray(R.array.banner_text)[0]
                    }
                } else {
                    slidingBanner.bannerPager!!.setCurrentItem(nextItemNumber)

                    // display Banner Text
                    val textViewBannerText = view!!.findViewById<TextView>(R.id.banner_text)

                    if (textViewBannerText != null) {
                        textViewBannerText.text =
                                resources.getStringArray(R.array.banner_text)[nextItemNumber]
                    }
                }

            }

        }
    }


    /**
     * Shows the shared adapter in a two-column grid and loads the next product page whenever the
     * user reaches the bottom.
     */
    fun setupContentViews(view:View) {
        val rvRecyclerView = view.findViewById(R.id.home_content_views) as RecyclerView
        val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Positions 0 to 2 (banner, icon row and gift item in their usual order) span both
                // columns. Each product takes one column.
                return if (position <= 2) 2 else 1
            }
        }
        rvRecyclerView.layoutManager = layoutManager
        rvRecyclerView.adapter = adapter

        // this scroll listener will respond to user scroll to the bottom of products
        // list and will fetch new incoming products and add to listing
        rvRecyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val direction = 1 //check for scroll down
                // Fires on any scroll state change while the list cannot move further down.
                // getHomePageProductsByCatMain itself ignores the call while a request runs or
                // after an empty page.
                if (!recyclerView.canScrollVertically(direction)) {

                    // not when searching or no more products
                    getHomePageProductsByCatMain()
                }
            }
        })
    }

    /**
     * Opens a product named by clipboard text with a "zebra#" marker.
     */
    fun goToProductIfNecessary() {
        if (activity == null) {
            Log.d(TAG, "maddog goToProduct, activity null, return")
            return
        }
        val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // Example: "Zebra#123 " becomes "zebra#123", splits into "zebra" and "123", and opens
        // product 123. Text without a number after the first '#' opens nothing.
        val text = clipboard.text.toString().trim().lowercase()
        if (text.contains("zebra#")) {
            val pieces = text.split("#")
            if (pieces.size >= 2) {
                val productId = pieces[1].toIntOrNull()
                if (productId != null) {
                    // The clipboard is emptied first, so the same text does not open the product
                    // again on the next check.
                    clipboard.text = ""
                    val intent = Intent(activity!!, ShowProduct::class.java)
                    intent.putExtra("productId", productId)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Does nothing when no listener is set.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // the banner timer started in onCreateView ends with the view
        timer?.cancel()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Lets this fragment communicate an interaction to its activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment Home.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Home().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
