/*
 * Shows one shop's header and a two-column grid of its products, loaded from the server one page
 * at a time in the chosen sort order. onCreate sets up the grid, the scroll listener and the sort
 * menu, and then calls menuTouched, which starts the first load. Reaching the bottom of the list
 * calls getShopWithProducts again for the next page. The fields currentSort, lastSort, currentPos,
 * searching and noMore are shared by these methods: they keep one request in flight at a time and
 * stop paging after an empty page. Network callbacks hand their results to runOnUiThread, which
 * drops pages whose sort or offset no longer match.
 */
package com.ralnoro.myshop.buying

import android.graphics.Point
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.SessionManager
import com.ralnoro.basis.ShowDialog
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.basis.setStatusBarFullTransparentInAndroid9
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Shop
import com.ralnoro.myshop.main.home.ProductItem
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException
import java.util.Locale

class ShowShop : AppCompatActivity(){
    val TAG="ShowShop"

    var displaySize= Point()

    /**
     * Read from the "shopId" intent extra, which defaults to 0 when absent, and sent as a string
     * with every request.
     */
    var shopId: Int?=null
    /**
     * Taken from the reply whenever the header is rebuilt, and used for the header, the toolbar
     * name and the avatar.
     */
    var shop: Shop?=null
    private val adapter=GroupAdapter<ViewHolder>()

    private val ac= AppController.instance

    fun getAdapter() : GroupAdapter<ViewHolder>  {return this.adapter}
    fun getAc() : AppController  {return this.ac}
    fun getModel() : MainViewModel  {return this.model}
    fun getSession() : SessionManager {return this.session}
    private val model = AppController.instance.model
    private val session= ac.session
    /**
     * Matches the tag of one menu TextView; the lowercased value is both the label lookup name and
     * the sort parameter of the request.
     */
    var currentSort="Popularity"
    /**
     * The sort of the list currently shown, set when a page at offset 0 arrives; the initial value
     * matches no tag, so the first load always goes to the server.
     */
    var lastSort="whatever"
    /**
     * Offset of the next page, equal to the number of products loaded under currentSort; 0 means a
     * fresh list.
     */
    var currentPos=0
    /**
     * True while a request is in flight; getShopWithProducts returns early while it is set.
     */
    var searching:Boolean=false
    var noMore:Boolean=false

    /**
     * Total vertical scroll distance, used only for the toolbar fade.
     */
    var offsetY:Int=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_show_shop)

        shopId=intent.getIntExtra("shopId",0)

        windowManager?.defaultDisplay?.getSize(displaySize)

        setStatusBarFullTransparentInAndroid9(this)

        findViewById<ImageView>(R.id.left_back_alone).setOnClickListener{
            finish()
        }

        val layoutManager=GridLayoutManager(this, 2, RecyclerView.VERTICAL,false)
        // the shop header takes the full width, products take one column each
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                when (position) {
                    0 -> {
                        return 2
                    }
                    else -> {
                        return 1
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.shop_recycle).layoutManager=layoutManager
        findViewById<RecyclerView>(R.id.shop_recycle).adapter=adapter
        findViewById<RecyclerView>(R.id.shop_recycle)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {

                // Runs on scroll state changes rather than on every scrolled pixel. When the list
                // cannot scroll further down, it asks for the next page, and getShopWithProducts
                // ignores the call while busy or exhausted.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if( ! recyclerView.canScrollVertically(1)){
                        getShopWithProducts()
                    }

                    // An index of 2 or more means position 1 is not fully visible, so the header
                    // has scrolled away, and the sticky toolbar and sort menu are shown in its
                    // place.
                    if(layoutManager.findFirstCompletelyVisibleItemPosition() >= 2){
                        findViewById<View>(R.id.toolbar).visibility=View.VISIBLE
                        findViewById<LinearLayout>(R.id.shop_menu).visibility=View.VISIBLE
                    }else{
                        findViewById<View>(R.id.toolbar).visibility=View.GONE
                        findViewById<LinearLayout>(R.id.shop_menu).visibility=View.GONE
                    }


                }


            })
        // Listeners are attached first, then the default "Popularity" page is fetched; the menu
        // stays hidden until scrolling reveals it.
        setupShopMenu()
        menuTouched(currentSort)
        findViewById<LinearLayout>(R.id.shop_menu).visibility=View.GONE
    }


    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }




    /**
     * Resets paging for the chosen sort and clears searching, so the request goes out even while
     * an older one is pending; the older reply is then dropped by the sort and offset check. Then
     * it restyles the menu, underlining and bolding only the entry whose tag equals the sort.
     */
    fun menuTouched(sort:String){
        Log.d(TAG,"shopmenu2 touched $sort")
        currentSort=sort
        currentPos=0
        noMore=false
        searching=false
        //grab new things
        getShopWithProducts()
        //change menu
        val layout=findViewById<LinearLayout>(R.id.shop_menu)
        for (tv in layout.children) {
            tv as TextView
            // The lowercased tag is the name passed to getStringByName for the label text.
            val entry=tv.tag.toString().lowercase(Locale.getDefault())
            val str=this.getStringByName(entry)
            if (tv.tag.toString() == currentSort) {
                val h="<u><b>${str}</b></u>"
                tv.text= Html.fromHtml(h)
                Log.d(TAG,"shopmenu2 set to $h ")
            }else{
                tv.text= str
                Log.d(TAG,"shopmenu2 others to $str ")
            }
        }

    }

    /**
     * Styles the menu like menuTouched does, but without fetching. Each click reloads with that
     * entry's sort and scrolls to position 2, where the scroll listener keeps the menu visible.
     */
    fun setupShopMenu(){
        val layout=findViewById<LinearLayout>(R.id.shop_menu)
        for (tv in layout.children) {
            tv as TextView
            val entry=tv.tag.toString().lowercase(Locale.getDefault())
            val str=this.getStringByName(entry)
            if (tv.tag.toString() == currentSort) {
                tv.text= Html.fromHtml("<u><b>${str}</b></u>")
            }else{
                tv.text= str
            }

            tv.setOnClickListener{
                menuTouched(tv.tag.toString())
                findViewById<RecyclerView>(R.id.shop_recycle).smoothScrollToPosition(2)

            }
        }
    }

    /**
     * Fades the toolbar in with scroll distance: an offset from 0 to 79 maps to alpha offset/100,
     * so 40 gives 0.4, and any offset of 80 or more gives full opacity.
     */
    fun setupTopbarTransparentAndChangingWhenScroll(){
        findViewById<View>(R.id.toolbar).alpha=0f
        findViewById<RecyclerView>(R.id.shop_recycle).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                offsetY+=dy
                when {
                    // Scrolling back above the top is clamped to 0 and keeps the toolbar fully
                    // transparent.
                    offsetY < 0 -> { offsetY = 0
                    if(findViewById<View>(R.id.toolbar).alpha != 0f) {
                        findViewById<View>(R.id.toolbar).alpha=0f
                    }
                    }
                    offsetY in 0..79 -> {
                        if(findViewById<View>(R.id.toolbar).alpha != offsetY/100f) {
                            findViewById<View>(R.id.toolbar).alpha=offsetY/100f
                        }
                    }
                    offsetY in 80..150 -> {
                        if(findViewById<View>(R.id.toolbar).alpha != 1f) {
                            findViewById<View>(R.id.toolbar).alpha=1f

                        }
                    }
                    else -> {
                        if(findViewById<View>(R.id.toolbar).alpha != 1f) {
                            findViewById<View>(R.id.toolbar).alpha=1f

                        }

                    }
                }
            }

        })
    }

    /**
     * The checks run in order: an exhausted list, then a request in flight, then a sort that is
     * already shown. Only after all three does a request go out.
     */
    fun getShopWithProducts(){
        Log.d(TAG,"getShopWithProducts")
        if(noMore){
            Log.d(TAG,"no more")
            return
        }
        if(searching){
            Log.d(TAG,"searching, return")
            return
        }
        searching=true
        Log.d(TAG,"currentSort is $currentSort lastSort is $lastSort currentPos is $currentPos")
        // Example: the same sort is tapped again with a header and 20 products shown, so itemCount
        // is 21 and currentPos becomes 20.
        if(currentSort==lastSort && currentPos==0 ) {
            Log.d(TAG,"same , return")
            // The list stays (header first), so paging goes on from its end and the next request may go out.
            currentPos=adapter.itemCount-1
            searching=false
            return

        }
        Log.d(TAG,"grab more")
        // The sort and offset this request asks for: its page is dropped if another sort was tapped meanwhile
        val sort=currentSort
        val pos=currentPos
        // Sends the shop id, the lowercased sort and the offset; the callback methods run off the
        // main thread.
        NetCall.getInstance().getShopWithProducts(shopId.toString()
            ,currentSort.lowercase(Locale.getDefault()),currentPos.toString(), object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG,e.toString())
                    // Cleared so that a later scroll to the bottom can retry; the dialog is shown
                    // on the UI thread.
                    searching=false
                    runOnUiThread{
                        val title=getString(R.string.net_work_error)
                        val explain=getString(R.string.net_work_error_explain)
                        val dialog= ShowDialog.newInstance(title,explain,0)
                        dialog.show(supportFragmentManager,"dialog")
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    var rd: ReplyData?
                    var str: String?=null
                    try {
                        str = response.body()?.string()
                        // Dates in the reply are parsed with this pattern.
                        rd=Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                            .fromJson(str,ReplyData::class.java)
                    } catch (e:Exception){
                        Log.e(TAG,e.toString())
                        Log.e(TAG,str.toString())
                        searching=false
                        runOnUiThread{
                            val title=getString(R.string.program_error)
                            val explain=getString(R.string.program_error_explain)
                            val dialog= ShowDialog.newInstance(title,explain,0)
                            dialog.show(supportFragmentManager,"dialog")
                        }
                        return
                    }
                    // The server reported failure: the flag is freed and the same error dialog as
                    // for a parse failure is shown.
                    if(rd?.status==ReplyData.Status.fail){
                        Log.e(TAG,"getShopWithProducts return fail ${rd.message}")
                        searching=false
                        runOnUiThread{
                            val title=getString(R.string.program_error)
                            val explain=getString(R.string.program_error_explain)
                            val dialog= ShowDialog.newInstance(title,explain,0)
                            dialog.show(supportFragmentManager,"dialog")
                        }

                        return
                    }
                    if(rd?.status==ReplyData.Status.success){
                        val reply = rd!!
                        runOnUiThread{
                            // A mismatch means menuTouched already started a newer request that
                            // owns the searching flag, so the flag is left alone.
                            if(sort!=currentSort || pos!=currentPos) return@runOnUiThread
                            // Cleared with the page shown, so a scroll in between cannot ask for the same offset again.
                            searching=false
                            // Offset 0 means a new list, so the old items go and lastSort records
                            // the sort now shown.
                            if(currentPos==0) {adapter.clear()
                                lastSort=currentSort
                            }
                            // The header is added only to an empty adapter, which happens on the
                            // first page of each list.
                            if(adapter.itemCount==0){//already clear, head wont be automatically reset

                                shop=reply.shop
                                adapter.add(ShowShopHead(shop!!,this@ShowShop
                                    ,"${currentSort}"))
                                findViewById<TextView>(R.id.buying_topbar_store_name)
                                    .text=shop!!.name
                                // userVersion goes in the query string, so a new version gives a
                                // new avatar URL.
                                val path= StringBuilder().append(GV.cdn_url).append(GV.users_path)
                                    .append("/head-").append("${shop!!.userId}").append(".png?v=")
                                    .append("${shop!!.userVersion}").toString()

                                Picasso.get().load(path).placeholder(R.drawable.user_photo_default)
                                .into (findViewById<ImageView>(R.id.buying_topbar_store_photo))



                            }
                            val products = reply.products!!
                            // An empty page marks the end of the list. Later scroll-to-bottom
                            // calls return early until menuTouched resets noMore.
                            if (products.isEmpty()){noMore=true
                                return@runOnUiThread}
                            // i counts from 0 within each page, not across the whole list.
                            for((i,product) in products.withIndex()){
                                adapter.add(ProductItem(product,i))
                            }
                            // Example: 20 products arriving at offset 0 make the next request ask
                            // for offset 20.
                            currentPos+=products.size
                            // Moves the toolbar to the top of its parent's drawing order, so it
                            // stays above the grid after items are added.
                            findViewById<View>(R.id.toolbar).bringToFront()

                        }
                    }
                }

            } )
    }

}
