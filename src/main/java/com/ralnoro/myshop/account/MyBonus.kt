/*
 * Shows the signed-in user's bonus balance, frozen amount and bonus history, and lets the user ask
 * to withdraw the balance. onCreate observes the shared model's shop user to render the status
 * line and wire the withdraw button, observes the model's bonus list to fill the adapter, then
 * fetches fresh data with getMyBonuses. Server replies are parsed with Gson into ReplyData, and
 * model and view changes are posted through runOnUiThread. The doing flag guards the withdraw flow
 * from the first tap until a dialog closes or the server answers.
 */
package com.ralnoro.myshop.account

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyHelper
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowDialog
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Bonus
import com.ralnoro.myshop.domain.ShopUser
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import java.io.IOException
import java.math.BigDecimal
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MyBonus : AppCompatActivity() {
    // Set while a withdraw action is in progress to ignore repeated taps
    var doing = false
    private val TAG = "MyBonus"
    /**
     * Holds one MyBonusLine per Bonus and is cleared and rebuilt on every change to the model's
     * bonus list.
     */
    val adapter = GroupAdapter<ViewHolder>()
    /**
     * Application-wide model taken from the AppController singleton, so updates saved here are
     * seen by any other observer of the same LiveData.
     */
    val model = AppController.instance.model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_my_bonus)
        var t = findViewById<TextView>(R.id.general_title)
        t.text = resources.getString(R.string.bonus)
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {
            finish()
        }
        // Requires the country to be loaded already, because the !! throws otherwise. This value
        // formats every amount for as long as the activity lives.
        val country = model.loadCountry().value!!
        val shopUser = model.loadShopUser()
        // Each new user value redraws the status line and sets a new click listener. The listener
        // therefore checks the balance and frozen amount of the latest emitted user.
        shopUser.observe(this, Observer<ShopUser> { user ->
            val total_str = MyHelper.getExportMoney(user.balance, country)
            val frozen_str = MyHelper.getExportMoney(user.frozen, country)
            findViewById<TextView>(R.id.bonus_status).text = "${resources.getString(R.string.total)} " +
                    "$total_str ${resources.getString(R.string.frozen)} $frozen_str"
            findViewById<TextView>(R.id.bonus_withdraw).setOnClickListener {
                if (doing) return@setOnClickListener
                doing = true
                // Frozen is checked before the minimum, so a user with frozen 5 and balance 0 sees
                // the frozen explanation, not the too-small one.
                if (user.frozen > BigDecimal.valueOf(0)) {
                    var s = resources.getString(R.string.bonus_withdraw_frozen)
                    var tips = resources.getString(R.string.bonus_withdraw_frozen_explain)
                    val dialog = ShowDialog.newInstance(s, tips, 0)
                    dialog.show(supportFragmentManager, "withdraw_after_transfer")
                    // Only an information dialog follows, with no request, so the guard is
                    // released at once.
                    doing = false
                } else if (user.balance < GV.minWithdraw) {
                    val min_withdraw = MyHelper.getExportMoney(GV.minWithdraw, country)
                    var s = resources.getString(R.string.bonus_withdraw_too_small)
                    var tips = resources.getString(R.string.bonus_withdraw_too_small_explain) +
                            " $min_withdraw ${country.currencySign}"
                    val dialog = ShowDialog.newInstance(s, tips, 0)
                    dialog.show(supportFragmentManager, "withdraw_too_small")
                    doing = false
                } else {
                    var s = resources.getString(R.string.bonus_withdraw_confirm)
                    var tips = resources.getString(R.string.bonus_withdraw_explain)
                    val dialog = ShowDialog.newInstance(s, tips, 0)
                    // On this path doing stays true until the user cancels or withdrawBalance gets
                    // an answer.
                    dialog.callback = object : ShowDialog.ShowDialogCallback {
                        override fun onConfirm() {
                            withdrawBalance()
                        }

                        override fun onCancel() {
                            doing = false
                        }
                    }
                    dialog.showCancel = true
                    dialog.show(supportFragmentManager, "withdraw_confirm")
                }
            }
        })
        val layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.bonus_recycle).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.bonus_recycle).adapter = adapter
        model.bonuses.observe(this, object : Observer<Array<Bonus>> {
            override fun onChanged(bonuss: Array<Bonus>?) {
                // A null emission leaves the current rows as they are.
                if (bonuss == null) return
                adapter.clear()
                for (item in bonuss) {
                    adapter.add(MyBonusLine(item))
                }
            }
        })
        // Runs after both observers are registered, so the values posted from the reply are
        // rendered.
        getMyBonuses()
    }


    fun getMyBonuses() {
        NetCall.getInstance().getMyBonuses(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getMyBonuses failure $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                var jsonString = response?.body()?.string()
                var rd: ReplyData? = null
                try {
                    // Dates in the reply must match yyyy-MM-dd. Any parse exception logs the raw
                    // body and drops the reply.
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd")
                        .create().fromJson(jsonString, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, jsonString)
                    Log.e(TAG, "getMyBonuses json $e")
                    return
                }

                if (rd?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        // The server message is treated as the name of a string resource and
                        // resolved through getStringByName.
                        Toast.makeText(this@MyBonus, getStringByName(this@MyBonus, rd!!.message!!), Toast.LENGTH_LONG)
                            .show()
                    }
                    Log.e(TAG, "getMyBonuses return fail ${rd!!.message!!}")
                } else if (rd?.status == ReplyData.Status.success) {
                    Log.e(TAG, "getMyBonuses return success ${rd!!.message!!}")
                    runOnUiThread {
                        // Replacing the bonus list rebuilds the adapter through the observer
                        // above. Saving the user updates the status line and the withdraw
                        // listener.
                        model.bonuses.value = rd!!.bonuses
                        model.saveShopUser(rd!!.shopUser)
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the system bars are hidden again after the activity returns to
        // the foreground.
        hideSystemUI(this)
    }

    /**
     * Called only from the confirm dialog. The guard is released on a network failure, a parse
     * error, a fail status and a success status.
     */
    fun withdrawBalance() {
        NetCall.getInstance().withdrawBalance(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "withdrawBalance failure $e")
                doing = false
            }

            override fun onResponse(call: Call?, response: Response?) {
                var jsonString = response?.body()?.string()
                var rd: ReplyData? = null
                try {
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd")
                        .create().fromJson(jsonString, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, jsonString)
                    Log.e(TAG, "withdrawBalance json $e")
                    doing = false
                    return
                }

                if (rd?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        Toast.makeText(this@MyBonus, getStringByName(this@MyBonus, rd!!.message!!), Toast.LENGTH_LONG)
                            .show()
                    }
                    Log.e(TAG, "withdrawBalance return fail ${rd!!.message!!}")
                    doing = false
                } else if (rd?.status == ReplyData.Status.success) {
                    Log.e(TAG, "getMyBonuses return success ${rd!!.message!!}")
                    runOnUiThread {
                        // The returned bonus record is added to the model's list, and the local
                        // user is updated without a refetch. The whole balance moves to frozen, so
                        // balance 120 with frozen 0 becomes balance 0 with frozen 120.
                        model.putBonus(rd!!.bonus!!)
                        // Requires the user to be loaded already, because the !! throws otherwise.
                        var user = model.loadShopUser().value!!
                        user.frozen = user.balance
                        user.balance = BigDecimal.valueOf(0)
                        model.saveShopUser(user)
                        val total_str = MyHelper.getExportMoney(user.balance, model.loadCountry().value)
                        val frozen_str = MyHelper.getExportMoney(user.frozen, model.loadCountry().value)
                        // The status line is also written directly here, with fixed English labels
                        // in place of the string resources used in onCreate.
                        findViewById<TextView>(R.id.bonus_status).text = "Total $total_str Frozen $frozen_str"
                    }
                    doing = false
                }
            }
        })
    }

}
