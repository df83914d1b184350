/*
 * Shows a list of SysValue entries in a RecyclerView, fed by the sysValues LiveData on the model
 * shared through AppController. onCreate registers an observer on that LiveData and then calls
 * getSysValues. getSysValues fetches the data through an OkHttp callback on a background thread,
 * parses the JSON with Gson and posts the result to the model on the UI thread. The observer then
 * rebuilds the rows. The "new" button opens SysValueEdit with an id of 0.
 */
package com.ralnoro.shopadmin

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.SysValue
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SysValueList:AppCompatActivity(){
    val TAG="SysValueList"
    val adapter=GroupAdapter<ViewHolder>()
    val model=AppController.getInstance().model
    var doing=false

    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sys_value)
        findViewById<TextView>(R.id.general_title).text="SysValueList"
        val back:ImageView=findViewById<ImageView>(R.id.general_left_back)

        back.setOnClickListener {
            finish()
        }

        val mLayoutManager=LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        findViewById<RecyclerView>(R.id.sysvalues_recycle).layoutManager=mLayoutManager
        findViewById<RecyclerView>(R.id.sysvalues_recycle).adapter=adapter
        // The observer is tied to this activity's lifecycle, so it fires on each setValue while
        // the screen is active, including updates made by other code holding the same model.
        model.sysValues.observe(this, Observer {
            sysValues:Array<SysValue>?->
            Log.e(TAG,"111111")
            // A null array leaves the existing rows in place, while an empty array clears the
            // list.
            if(sysValues==null)return@Observer
            Log.e(TAG,"22222")
            // Clearing first stops repeated emissions from stacking duplicate rows.
            adapter.clear()
            for (s in sysValues){
                Log.e(TAG,"33333")
                val line=SysValueLine(s)
                adapter.add(line)
            }
        })

        val doSysValue:RelativeLayout=findViewById(R.id.new_sysvalue)
        doSysValue.setOnClickListener {
            val intent=Intent(this, SysValueEdit::class.java)
            intent.putExtra("sysValueId",0)
            startActivity(intent)
        }
        // This is called after the observer is registered, so the fetched array reaches the
        // adapter.
        getSysValues()
    }
    fun getSysValues(){
        Log.e(TAG,"getSysValues call ")
        NetCall.getInstance().getSysValuesByApp(object:Callback{
            override fun onFailure(call:Call?,e: IOException?){
                Log.e(TAG,"getSysValues failure "+e)
            }
            override fun onResponse(call:Call?,response:Response?){
                // onResponse runs on OkHttp's worker thread, and str is null if there is no
                // response or body.
                val str=response?.body()?.string()
                // If parsing fails, the raw body is logged and the method returns without touching
                // the model, so the current rows stay.
                var rd = try {
                    Gson().newBuilder()
                        .setDateFormat("yyyy-MM-dd")
                        .create()
                        .fromJson(str, ReplyData::class.java)
                }catch (e:Exception){
                    Log.e(TAG,str)
                    Log.e(TAG,"getSysValues json "+e.toString())
                    return
                }

                if(rd!=null&&rd.status==ReplyData.Status.fail){
                    runOnUiThread{
                        // The message is used as the name of a string resource. Toasts need the UI
                        // thread.
                        Toast.makeText(this@SysValueList, getStringByName(this@SysValueList,rd.message!!), Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG,"getSysValues return fail "+rd.message!!)
                    return
                }
                // Statuses other than fail and success fall through without any effect.
                if(rd!=null&&rd.status==ReplyData.Status.success){
                    Log.e(TAG,"getSysValues return success "+rd.message)
                    // LiveData.setValue must run on the main thread, hence runOnUiThread.
                    runOnUiThread{
                        model.sysValues.setValue(rd.sysValues)
                    }
                }
            }
        })
    }
    override fun onResume(){
        super.onResume()
        // Runs on every resume, so it is applied again after returning from SysValueEdit.
        hideSystemUI(this)
    }
}
