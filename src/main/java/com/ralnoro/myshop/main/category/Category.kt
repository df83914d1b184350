/*
 * Shows a product category browser: a vertical list of main categories beside a three-column grid
 * of sub-categories, plus top-bar shortcuts to search, shopping cart, coupons and a country flag.
 * The data comes from the host activity's MainViewModel. The main category array fills the list
 * once through showMainMenu, which then selects the first entry. Each change of the selected main
 * category rebuilds the grid through showSubMenu. The view must be set up by setupMenus before any
 * observer fires, because both show methods write to the adapters that setupMenus attaches.
 */
package com.ralnoro.myshop.main.category

import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.SessionManager
import com.ralnoro.myshop.R
import com.ralnoro.myshop.account.MyCoupon
import com.ralnoro.myshop.buying.SearchProduct
import com.ralnoro.myshop.buying.ShoppingCart
import com.ralnoro.myshop.domain.CatMain
import com.ralnoro.myshop.domain.Country
import com.ralnoro.myshop.main.MainActivity
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

/**
 * These argument keys are written by newInstance and read back in onCreate, so both must use the
 * same strings.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class Category : Fragment() {
    private val TAG: String = "Category"

    private var param1: String? = null
    private var param2: String? = null
    /**
     * This is cleared in onDetach, and onButtonPressed does nothing while it is null.
     */
    private var listener: OnFragmentInteractionListener? = null

    // 主菜单外观。
    lateinit var mainMenulayoutManager: LinearLayoutManager
    lateinit var subMenuLayoutManager: GridLayoutManager
    /**
     * The adapters belong to the fragment, not to its view, so they keep their items when the view
     * is destroyed and setupMenus attaches them again to the new RecyclerViews.
     */
    val adapterMainMenu = GroupAdapter<ViewHolder>()
    val adapterSubMenu = GroupAdapter<ViewHolder>()
    /**
     * onCreate fills this with the display size in pixels. It stays (0, 0) if the fragment has no
     * activity at that moment, which makes every sub-menu cell 0 wide.
     */
    var displaySize = Point()
    /**
     * showMainMenu sets this and nothing resets it, so the main list is built at most once per
     * fragment instance, even when the view is recreated or the category LiveData emits again.
     */
    var showedMainMenu: Boolean = false

    // for data model.
    val app = AppController.getInstance()
    val session = app.session
    /**
     * onCreateView assigns this from MainActivity before any observer is registered, and
     * showMainMenu and showSubMenu rely on that.
     */
    lateinit var model: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "category onCreate")
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        // 从函数返回结果的简写，当对象不为空的时候才执行里面的语句。
        activity?.windowManager?.defaultDisplay?.getSize(displaySize)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "category onCreateView")
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.main_category, container, false)
        // 搜索图标。
        v.findViewById<View>(R.id.category_search_entry).setOnClickListener {
            // 向搜索页发请求。
            val childIntent = Intent(context, com.ralnoro.myshop.buying.SearchProduct::class.java)
            startActivity(childIntent)
        }
        // 购物车图标。
        v.findViewById<View>(R.id.category_shopping_cart).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // 向购物车发请求。
                val childIntent = Intent(context, com.ralnoro.myshop.buying.ShoppingCart::class.java)
                startActivity(childIntent)
            }
        })

        // 主菜单
        setupMenus(v)
        // 数据
        model = (activity as MainActivity).model
        // 获取已经观察到的数据，若返回表示的数据不为空，则直接显示。
        val mains = model.loadCatMains().value
        // Reading the current value shows a cached list at once. The observer below also receives
        // that value when it becomes active, and showedMainMenu stops it from building the list a
        // second time.
        if (!mains.isNullOrEmpty()) {
            if (!showedMainMenu) {
                showMainMenu(mains)
            }
        }
        // 观察数据的变化。
        model.loadCatMains().observe(viewLifecycleOwner, object : Observer<Array<CatMain>> {
            override fun onChanged(catMains: Array<CatMain>?) {
                // 允许null参数。A null or empty array builds no menu, as above.
                // 如果没有显示主菜单，则显示主菜单。
                if (!showedMainMenu) {
                    catMains?.takeIf { it.isNotEmpty() }?.let {
                            showMainMenu(catMains)
                    }
                }
            }
        })
        // 获取或者选定的主菜单。
        model.loadSelectedMainMenu().observe(viewLifecycleOwner, object : Observer<CatMain> {
            // This fires for each selection: first the entry that showMainMenu picks, then any
            // later selection saved to the model. Each one replaces the sub-menu grid.
            override fun onChanged(m: CatMain?) {
                // 不允许null参数。
                m?.let {
                    showSubMenu(m)
                }
            }
        })

        // 我的优惠券.
        v.findViewById<View>(R.id.category_topbar_my_coupons).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A logged-in user opens MyCoupon with a fixed "menu" extra. Otherwise
                // session.loginSms() is called instead, and no page is opened.
                if (session.isLoggedIn()) {
                    var childIntent = Intent(context, MyCoupon::class.java)
                    childIntent.putExtra("menu", "unused")
                    context!!.startActivity(childIntent)
                } else {
                    // 登录用户名。
                    session.loginSms()
                }
            }
        })

        // 国旗。
        val mylocation = v.findViewById<View>(R.id.category_location) as ImageView
        // Because this is bound to viewLifecycleOwner, it stops with this view, and a recreated
        // view registers a new observer.
        model.loadCountry().observe(viewLifecycleOwner, object : Observer<Country> {
            override fun onChanged(t: Country?) {
                if (t == null) {
                    return
                }
                var countryFlagUrl: String
                var imageCreator : RequestCreator
                // The special name "EURO" gets its own file. Any other country uses its ISO code,
                // so a code "FR" gives GV.cdn_url + GV.countries_path + "/flag_FR.png".
                if (t.countryName == "EURO") {
                    countryFlagUrl = GV.cdn_url + GV.countries_path + "/flag_EURO.png"
                }else {
                    countryFlagUrl = GV.cdn_url + GV.countries_path + "/flag_" + t.countryCodeIso + ".png"
                }
                Log.d(TAG, countryFlagUrl)
                // The world placeholder is shown in the location icon while the flag is loading.
                imageCreator = Picasso.get().load(countryFlagUrl).placeholder(R.drawable.location_world)
                imageCreator.into(mylocation)
            }
        })

        return v
    }

    /**
     * This must run before the first showMainMenu or showSubMenu call, because the lateinit layout
     * managers are assigned here.
     */
    fun setupMenus(v: View) {
        mainMenulayoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL, false)
        val mainMenu = v.findViewById<RecyclerView>(R.id.main_menu_recycle)
        mainMenu.layoutManager = mainMenulayoutManager
        mainMenu.adapter = adapterMainMenu
		
        // The grid has three columns, and showSubMenu sizes each cell to one third of seven ninths
        // of the screen width to match.
        subMenuLayoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)
        val subMenu = v.findViewById<RecyclerView>(R.id.sub_menu_recycle)
        subMenu.layoutManager = subMenuLayoutManager
        subMenu.adapter = adapterSubMenu
    }

    /**
     * This replaces every row with one MainMenu per entry and then selects entry 0, so catMains
     * must not be empty. Both callers check this first.
     */
    fun showMainMenu(catMains: Array<CatMain>) {
        showedMainMenu = true
        adapterMainMenu.clear()

        for (main in catMains) {
            Log.d(TAG, "create 1 main menu " + main.name)
            var cellWidth = resources.getDimension(R.dimen.product_margin).toInt()
            adapterMainMenu.add(MainMenu(main, this))
        }
        // 现在默认选择第一个主菜单。
        model.saveSelectedMainMenu(catMains[0])
    }

    /**
     * catSubs must not be null, because of the !!. An empty list leaves the grid empty. Each call
     * clears the grid before adding the new cells, so cells never pile up across selections.
     */
    fun showSubMenu(catMain: CatMain) {
        adapterSubMenu.clear()
        for (cat_sub in catMain.catSubs!!) {
            // With a display 1080 pixels wide: 1080 * 7 = 7560, / 9 = 840, / 3 = 280, so each cell
            // gets width 280 and height 310.
            var subMenuWidth = (displaySize.x.toFloat() * 7 / 9 / 3).toInt() // 宽度
            adapterSubMenu.add(SubMenu(cat_sub, subMenuWidth, subMenuWidth + 30))
        }
        adapterSubMenu.notifyDataSetChanged()
    }

    /**
     * This forwards the uri to the listener, or does nothing when no listener is set.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * Clearing the listener here keeps the fragment from holding the activity after it is
     * detached.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * The framework restores the arguments bundle when it recreates the fragment, so values passed
     * here reach onCreate again.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment Category.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Category().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
