/*
 * Runs a product search screen with two views: clickable keyword chips (saved searches and the
 * country's hot keywords) and a two-column grid of paged results with a sort menu. Entry comes
 * from an intent extra (a category or a preset keyword) or from the search box, a chip or a sort
 * button; each path resets the shared criteria and paging fields, clears the adapter and calls
 * showResults. showResults starts getSearchProductsByCriteria, whose OkHttp callback hands each
 * page to the UI thread, where it is appended and currentPos moves forward. The searching and
 * noMore flags and the asked snapshot keep scroll-triggered loads from overlapping, repeating or
 * landing in a newer search.
 */
package com.ralnoro.myshop.buying

import android.graphics.Point
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.setPadding
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowDialog
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.CatSub
import com.ralnoro.myshop.domain.Country
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.main.home.LoadingMore
import com.ralnoro.myshop.main.home.ProductItem
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * The criteria fields, paging fields and adapter are shared by every entry path, so any new search
 * must reset all of them together before fetching.
 */
class SearchProduct : AppCompatActivity() {
    private val TAG = "SearchProduct"

    /**
     * Holds the ProductItem rows of the current search only; every new search or sort clears it.
     */
    val adapter = GroupAdapter<ViewHolder>()
    var displaySize: Point = Point()

    /**
     * searching blocks a second request while one is in flight; noMore stops paging once the
     * server returns an empty page.
     */
    var loadingMore: Boolean = false
    var searching: Boolean = false
    var noMore: Boolean = false
    /**
     * Offset sent with each request, equal to the products received so far for the current
     * criteria, e.g. pages of 20 and 20 give 40.
     */
    var currentPos: Int = 0
    /**
     * The sort button that is underlined now, with its text before the markup was added, so the
     * markup can be taken off when another button is picked.
     */
    var currentMenu: TextView? = null
    var currentMenuPlainText: String? = null

    val ac = AppController.getInstance()
    val session = ac.session
    val model = ac.model
    /**
     * Read once when the activity is built, so the country LiveData must already hold a value or
     * the !! throws.
     */
    val countryCodeIso = model.loadCountry().value!!.countryCodeIso
    private lateinit var auth: FirebaseAuth

    /**
     * _keyword, _catSubId and _sort are the criteria sent with each request.
     */
    var _keyword = ""
    var _tags = ""
    var _catMainId = ""
    var _catSubId = ""
    var _sort = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_search_product)
        windowManager?.defaultDisplay?.getSize(displaySize)

        // auth is lateinit and set only for this country case; the sign-out in searchIt checks the
        // same condition before touching it.
        if (model.loadCountry().value!!.countryCodeBaidu != "0")
            auth = FirebaseAuth.getInstance()

        // setupTopbar can already start a fetch from an intent extra; the response arrives
        // asynchronously and is added to the adapter, which setupSearchRecycleArea attaches to the
        // grid.
        setupTopbar()
        setupKeywordsArea()
        setupSearchMenu()
        setupSearchRecycleArea()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }


    fun setupKeywordsArea() {
        // Redraws the saved-keyword chips whenever the stored list changes, e.g. after putKeyword
        // records a successful search.
        model.loadSearchWords().observe(this, Observer<Array<String>> {words ->
            updateMyKeywords(words)
        })

        model.loadCountry().observe(this, Observer<Country> { country ->
            val hotKeys = country.hotKeys?.split(',')?.toTypedArray()
            updateHotKeywords(hotKeys)
        })
    }

    fun setupSearchRecycleArea() {
        // Every item takes one of the two spans, so products are laid out two per row.
        val sizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }

        val gridLayoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        gridLayoutManager.spanSizeLookup = sizeLookup
        findViewById<RecyclerView>(R.id.search_recycle).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.search_recycle).adapter = adapter

        findViewById<RecyclerView>(R.id.search_recycle).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // False once the list cannot scroll further down, so reaching the bottom asks for
                // the next page; the guards in getSearchProductsByCriteria drop repeat calls.
                if (!recyclerView.canScrollVertically(1)) {
                    getSearchProductsByCriteria()
                }
            }
        })
    }

    fun setupTopbar() {
        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.search_button).setOnClickListener {
            searchIt()
        }

        // Tapping the box switches back to the keyword chips and empties it for new input.
        findViewById<EditText>(R.id.search_box).setOnClickListener {
            showKeywords()
            findViewById<EditText>(R.id.search_box).setText("")
        }

        findViewById<EditText>(R.id.search_box).setOnKeyListener { _, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.action == KeyEvent.ACTION_UP)) {
                searchIt()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        // A category extra wins over a keyword extra; with neither, the screen opens on the
        // free-text search view.
        if (intent.hasExtra("catSub")) {
            Log.d(TAG, "have catSub ")
            val catSub = intent.getParcelableExtra<CatSub>("catSub")
            Log.d(TAG, "have catSub ${catSub.name} ")

            findViewById<TextView>(R.id.search_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.search_title).text = catSub.name
            findViewById<EditText>(R.id.search_box).visibility = View.GONE
            findViewById<TextView>(R.id.search_button).visibility = View.GONE

            // The category must carry an id, otherwise the !! throws here.
            _catSubId = catSub.id!!.toString()
            _keyword = ""
            _sort = ""
            noMore = false
            searching = false
            currentPos = 0
            adapter.clear()
            showResults()
        } else if (intent.hasExtra("keyword")) {
            findViewById<TextView>(R.id.search_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.search_title).text = "Coupon Can Use"
            findViewById<EditText>(R.id.search_box).visibility = View.GONE
            findViewById<TextView>(R.id.search_button).visibility = View.GONE

            _catSubId = ""
            _keyword = intent.getStringExtra("keyword")
            _sort = ""
            noMore = false
            searching = false
            currentPos = 0
            adapter.clear()
            showResults()
        } else {
            findViewById<TextView>(R.id.search_title).visibility = View.GONE
            findViewById<EditText>(R.id.search_box).visibility = View.VISIBLE
            findViewById<TextView>(R.id.search_button).visibility = View.VISIBLE
            showKeywords()
        }
    }

    fun searchIt() {
        // Trimmed, so an input of only spaces searches with an empty keyword.
        _keyword = findViewById<EditText>(R.id.search_box).text.toString().trim()

        // Typing "logout" in the search box signs the user out
        if (_keyword == "logout") {
            session.logoutUser()
            model.clear()

            if (model.loadCountry().value!!.countryCodeBaidu != "0")
                auth.signOut()

            finish()
            return
        }

        // The same reset as the other entry paths: start again at offset 0 with an empty list and
        // cleared flags.
        _catSubId = ""
        _sort = ""
        noMore = false
        searching = false
        currentPos = 0
        adapter.clear()
        showResults()
    }

    fun setupSearchMenu() {
        val menu = findViewById<LinearLayout>(R.id.search_menu)

        // Each child of the menu is cast to TextView, and its tag, lowercased, becomes the sort
        // key, e.g. a tag "Price" sends "price".
        for (btn in menu.children) {
            btn.setOnClickListener { view ->
                val button = view as TextView
                // Puts back the previous button's plain text so only one button shows the
                // underline.
                if (currentMenu != null) {
                    currentMenu?.setText(currentMenuPlainText)
                }

                // Saved before the markup is added at the end of the handler, so this is the text
                // to restore later.
                currentMenuPlainText = button.text.toString()
                currentMenu = button
                _sort = button.tag.toString().toLowerCase()
                noMore = false
                searching = false
                currentPos = 0
                adapter.clear()
                getSearchProductsByCriteria()

                // Applied after the fetch has started; it only changes how the button looks.
                button.text = Html.fromHtml("<u>" + "<b>" + button.text + "</b>" + "</u>")
            }
        }
    }

    fun getSearchProductsByCriteria() {
        // A finished result list or a request already in flight makes further calls return at
        // once, so scroll events cannot stack requests.
        if (noMore) return
        if (searching) return

        searching = true
        // What this request asks for: its page is dropped if a new search or sort has started meanwhile
        val asked = listOf(_keyword, _catSubId, _sort, currentPos)
        // Passes currentPos as the paging offset together with the criteria fields.
        NetCall.getInstance().getProductsByCriteria(countryCodeIso, "", _catSubId, "", _keyword, _sort, currentPos,
            object : Callback {
                // Runs on an OkHttp thread; searching is cleared so a later scroll can retry, and
                // the dialog is posted to the UI thread.
                override fun onFailure(call: Call?, e: IOException?) {
                    Log.e(TAG, e.toString())
                    searching = false
                    runOnUiThread {
                        ShowDialog.newInstance(getString(R.string.net_work_error), getString(R.string.net_work_error_explain), 0).show(supportFragmentManager, "dialog")
                    }
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // The body is read once into a string, so it can be both parsed and logged.
                    val res = response?.body()?.string()
                    val rd: ReplyData?

                    try {
                        // Dates in the reply are parsed with this pattern; a parse error or bad
                        // JSON lands in the catch and shows a dialog.
                        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                        rd = gson.fromJson(res, ReplyData::class.java)
                    } catch (ex: Exception) {
                        Log.e(TAG, ex.toString())
                        Log.e(TAG, res)
                        searching = false
                        runOnUiThread {
                            ShowDialog.newInstance(getString(R.string.program_error), getString(R.string.operation_failed_try_again), 0).show(supportFragmentManager, "dialog")
                        }
                        return
                    }

                    // A fail status shows the server's message as a toast and frees the guard for
                    // another try.
                    if (rd?.status == ReplyData.Status.fail) {
                        Log.e(TAG, "getSearchProductsByCriteria return fail ${rd!!.message!!}")
                        searching = false
                        runOnUiThread {
                            Toast.makeText(this@SearchProduct, rd.message, Toast.LENGTH_LONG).show()
                        }
                        return
                    } else if (rd?.status == ReplyData.Status.success) {
                        runOnUiThread {
                            if (asked != listOf(_keyword, _catSubId, _sort, currentPos)) return@runOnUiThread
                            // Cleared with the page shown, so a scroll in between cannot ask for the same offset again.
                            searching = false
                            // An empty page marks the end of the results; later calls return at
                            // the noMore check until a new search resets it.
                            if (rd!!.products!!.size == 0)
                                noMore = true
                            else {
                                // The index passed to ProductItem restarts at 0 for every page.
                                var i = 0
                                for (product: Product in rd.products!!) {
                                    adapter.add(ProductItem(product, i++))
                                    Log.d(TAG, "add product ${product.name}")
                                }

                                // The keyword is added to the saved searches only when the page
                                // has products.
                                model.putKeyword(_keyword)
                                // Moves the offset past what was just added, e.g. 20 plus a page
                                // of 20 gives 40 for the next request.
                                currentPos += rd.products!!.size
                            }
                        }
                    }
                }
            })
    }


    /**
     * Appends a panel as wide as the display and sets loadingMore.
     */
    fun addLoadingMore() {
        adapter.add(LoadingMore(displaySize.x, 50))
        Log.d(TAG, "add a loading more panel")
        loadingMore = true
    }

    fun removeLoadingMore() {
        // Removes whatever group is last, which is the panel only if nothing was added after
        // addLoadingMore.
        adapter.removeGroup(adapter.itemCount-1)
        Log.d(TAG, "remove loading more panel")
        loadingMore = false
    }

    /**
     * Shows the keyword chips and hides the sort menu and result grid; showResults does the
     * reverse.
     */
    fun showKeywords() {
        Log.d(TAG, "showkeywords")
        findViewById<LinearLayout>(R.id.my_keywords_title).visibility = View.VISIBLE
        findViewById<FlexboxLayout>(R.id.my_keywords_list).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.hot_keywords_title).visibility = View.VISIBLE
        findViewById<FlexboxLayout>(R.id.hot_keywords_list).visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.search_menu).visibility = View.GONE
        findViewById<RecyclerView>(R.id.search_recycle).visibility = View.GONE
    }

    fun showResults() {
        Log.d(TAG, "showResults")
        findViewById<LinearLayout>(R.id.my_keywords_title).visibility = View.GONE
        findViewById<FlexboxLayout>(R.id.my_keywords_list).visibility = View.GONE
        findViewById<LinearLayout>(R.id.hot_keywords_title).visibility = View.GONE
        findViewById<FlexboxLayout>(R.id.hot_keywords_list).visibility = View.GONE

        findViewById<LinearLayout>(R.id.search_menu).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.search_recycle).visibility = View.VISIBLE
        // Also starts the first fetch, so callers set the criteria and clear paging state before
        // calling it.
        getSearchProductsByCriteria()
    }

    /**
     * Rebuilds the saved-keyword chips from scratch; blank keys are skipped and every chip except
     * the first gets a start margin of 10.
     */
    fun updateMyKeywords(keys: Array<String>?) {
        findViewById<FlexboxLayout>(R.id.my_keywords_list).removeAllViews()
        keys?.forEach { key ->
            if (key.trim() != "") {
                val keyword = TextView(this)
                keyword.text = key
                keyword.textSize = 15F
                keyword.setPadding(8)
                keyword.gravity = 4
                keyword.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorGreyDark
                    )
                )
                keyword.setBackgroundResource(R.drawable.grey_bg_round_corner)

                val LParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                if (findViewById<FlexboxLayout>(R.id.my_keywords_list).childCount > 0)
                    LParams.marginStart = 10

                findViewById<FlexboxLayout>(R.id.my_keywords_list).addView(keyword, LParams)

                // A tap runs a fresh search on the chip's text and copies that text into the
                // search box.
                keyword.setOnClickListener { view ->
                    _keyword = (view as TextView).text.toString()
                    _catSubId = ""
                    _sort = ""
                    noMore = false
                    searching = false
                    currentPos = 0
                    adapter.clear()
                    showResults()

                    findViewById<EditText>(R.id.search_box).setText(_keyword)
                }
            }
        }
    }

    /**
     * Same chip building and tap behaviour as updateMyKeywords, for the hot keyword list.
     */
    fun updateHotKeywords(keys: Array<String>?) {
        findViewById<FlexboxLayout>(R.id.hot_keywords_list).removeAllViews()
        keys?.forEach { key ->
            if (key.trim() != "") {
                val keyword = TextView(this)
                keyword.text = key
                keyword.textSize = 15F
                keyword.setPadding(8)
                keyword.gravity = 4
                keyword.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorGreyDark
                    )
                )
                keyword.setBackgroundResource(R.drawable.grey_bg_round_corner)

                val LParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                if (findViewById<FlexboxLayout>(R.id.hot_keywords_list).childCount > 0)
                    LParams.marginStart = 10

                findViewById<FlexboxLayout>(R.id.hot_keywords_list).addView(keyword, LParams)

                keyword.setOnClickListener { view ->
                    _keyword = (view as TextView).text.toString()
                    _catSubId = ""
                    _sort = ""
                    noMore = false
                    searching = false
                    currentPos = 0
                    adapter.clear()
                    showResults()

                    findViewById<EditText>(R.id.search_box).setText(_keyword)
                }
            }
        }
    }
}
