/*
 * Runs a phone-number login screen with two paths, chosen by the stored location's country code.
 * When that code is "0" or "CN", the server sends the SMS and later checks the typed code itself.
 * Otherwise the server first reserves the number and returns a code, Firebase phone auth sends and
 * verifies the SMS, and only a successful Firebase sign-in triggers the server login with that
 * returned code. Both paths end in loginWithSms, which stores the session, refreshes the shared
 * view model, joins the socket room and opens any pending activity. A one-second Timer counts the
 * send button down from 60, and setButtonsWork restores both buttons on failure paths and when the
 * countdown ends.
 */
package com.ralnoro.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.SessionManager
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R

import io.socket.client.Socket

import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LoginSms : Activity(), View.OnClickListener {

    /**
     * Built in onCreate and handed to every Firebase verifyPhoneNumber call, so the send and
     * resend requests report back through the same handlers.
     */
    private lateinit var  sendSmscallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    /**
     * Assigned only on the Firebase branch of onCreate; the other branch never reaches
     * signInWithPhoneAuthCredential, which is the only reader.
     */
    private lateinit var auth: FirebaseAuth

    lateinit var resendToken: PhoneAuthProvider.ForceResendingToken
    internal var timer : Timer? = null
    private var verificationInProgress = false
    internal val tag = "LoginSms"
    /**
     * Countdown value shown on the send button; each timer tick decrements it, and setButtonsWork
     * puts it back to 60 so the next send starts a full minute again.
     */
    internal var secondsLeft = 60
    /**
     * Filled by onCodeSent and passed to verifyPhoneNumberWithCode when the user presses enter on
     * the Firebase path.
     */
    internal var storedVerificationId = ""

    /**
     * Set by the send methods and read by signInWithPhoneAuthCredential, so Firebase login uses
     * the number that was sent to, not the one currently typed.
     */
    var mobile = ""

    val ac: AppController = AppController.getInstance()
    val session: SessionManager = ac.session
    val model: MainViewModel = ac.model
    /**
     * Property initializers run when the activity is constructed, so a missing location value or
     * country code throws before onCreate.
     */
    var countryCode: String = (model.loadLocation().value?:throw NullPointerException()).countryCode!!
    var country = (model.loadLocation().value?:throw NullPointerException()).country!!

    /**
     * City and address fall back to string resources when the loaded location lacks them; both are
     * only forwarded to the server login.
     */
    var city: String = model.loadLocation().value?.city ?: ac.resources.getString(R.string.default_city)
    var address: String = model.loadLocation().value?.address ?: ac.resources.getString(R.string.default_address)
    /**
     * On the Firebase path this holds the code returned by the server's reserve call, and that
     * code, not the typed one, is sent to loginWithSms after Firebase succeeds.
     */
    var smscode =""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_login_sms)

        // Restoring here brings back the verification id, number and server code before the
        // listeners and callbacks below can use them.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState)
        }

        findViewById<TextView>(R.id.btn_send_sms).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_enter).setOnClickListener(this)
        findViewById<TextView>(R.id.login_with_pwd).setOnClickListener(this)
        // Only the hint text depends on the server setting; the send/verify path still depends on
        // countryCode alone.
        if(GV.app_server == "china"){
            findViewById<EditText>(R.id.edit_mobile).hint = ""
        }else{
            findViewById<EditText>(R.id.edit_mobile).hint = "+"+(model.loadCountry().value?.countryCodePhone)+"XXXXXXXXXXX"
        }

        // The same country-code test is repeated in onClick; because countryCode is read once at
        // construction, both tests always agree.
        if (countryCode != "0" && countryCode != "CN") {
            auth = FirebaseAuth.getInstance()
        }
        findViewById<TextView>(R.id.user_policy).setOnClickListener {
            val intents = Intent()
            intents.action = "android.intent.action.VIEW"
            val contentUrl = Uri.parse(GV.user_policy_url)
            intents.data = contentUrl
            startActivity(intents)
        }
        // Firebase drives this object: onCodeSent starts the countdown, onVerificationCompleted
        // signs in directly when the SMS is detected automatically, and onVerificationFailed shows
        // an error and re-enables the buttons.
        sendSmscallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                Log.d(tag, "onVerificationCompleted:$credential")
                signInWithPhoneAuthCredential(credential)
            }

            override fun onVerificationFailed(e: FirebaseException) {
                Log.d(tag, "onVerificationFailed " + e.toString())
                e.printStackTrace()
                Log.w(TAG, "onVerificationFailed", e)
                // Invalid-credential errors get the "check your number" message, while quota and
                // all other errors share the generic login exception text.
                if (e is FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    this@LoginSms.runOnUiThread {
                        Toast.makeText(applicationContext,
                                resources.getString(R.string.login_mobile_check),
                                Toast.LENGTH_LONG).show()
                    }
                } else if (e is FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    this@LoginSms.runOnUiThread {
                        Toast.makeText(applicationContext,
                                resources.getString(R.string.login_exception),
                                Toast.LENGTH_LONG).show()
                    }
                } else {
                    this@LoginSms.runOnUiThread {
                        Toast.makeText(applicationContext,
                                resources.getString(R.string.login_exception),
                                Toast.LENGTH_LONG).show()
                    }

                }

                // Runs for every failure type so the buttons disabled by sendSmsOutOfChina become
                // usable again.
                setButtonsWork()
            }

            override fun onCodeSent(verificationId: String,
                                    token: PhoneAuthProvider.ForceResendingToken) {
                Log.d(TAG, "onCodeSent:$verificationId")
                storedVerificationId = verificationId
                resendToken = token
                this@LoginSms.timer = Timer()
                // The first tick fires at delay 0, so the button shows 59 immediately; after 60
                // ticks it shows 0, the buttons are restored and the timer is cancelled.
                val task = object : TimerTask() {
                    override fun run() {
                        runOnUiThread {

                            secondsLeft--
                            findViewById<TextView>(R.id.btn_send_sms).text = secondsLeft.toString()
                            if (secondsLeft == 0) {
                                setButtonsWork()
                                timer!!.cancel()
                            }
                        }

                    }
                }
                this@LoginSms.timer!!.schedule(task, 0, 1000)


            }
        }
        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            this@LoginSms.finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Clearing the pending target means a later successful login will not jump to an activity
        // requested before the user backed out.
        ac.gotoActivityClass = null
        this.finish()
    }

    /**
     * Send and enter each pick the server-only path or the Firebase path with the same
     * country-code test used in onCreate.
     */
    override fun onClick(v: View) {
        when (v.id) {

            R.id.btn_send_sms -> {
                if (countryCode != "0" && countryCode != "CN") {
                    Log.d(tag,"send out of china")
                    sendSmsOutOfChina()
                }else {
                    sendSmsInChina()
                }
            }

            R.id.btn_enter -> {
                if (countryCode != "0" && countryCode != "CN") {
                    Log.d(tag,"enter out of china")
                    enterOutOfChina()
                }else {
                    enterInChina()
                }
            }

            R.id.login_with_pwd -> {
                startActivity(Intent(this, LoginPwd::class.java))
                this.finish()
            }

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, verificationInProgress)
        outState.putString(KEY_VERIFY_ID, storedVerificationId)
        outState.putString(KEY_VERIFY_MOBILE, mobile)
        outState.putString("smscode", smscode)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        verificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS)
        // Missing keys fall back to "0" instead of null, because every field restored here is
        // non-null.
        storedVerificationId = savedInstanceState.getString(KEY_VERIFY_ID)?:"0"
        mobile = savedInstanceState.getString(KEY_VERIFY_MOBILE)?:"0"
        smscode = savedInstanceState.getString("smscode")?:"0"
    }

    /**
     * Asks Firebase to send the SMS with a 60-second timeout, scoped to this activity; the result
     * arrives later through sendSmscallbacks.
     */
    internal fun startPhoneNumberVerification(phoneNumber: String) {
        Log.d(tag, "startPhoneNumberVerification $phoneNumber")
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                sendSmscallbacks)
        Log.d(tag, "endPhoneNumberVerification")
        verificationInProgress = true
    }

    /**
     * Any exception, including the one from the non-null assertion on a null id or one thrown
     * while building the credential, only restores the buttons without a message.
     */
    private fun verifyPhoneNumberWithCode(verificationId: String?, code: String) {
        try {
            val credential = PhoneAuthProvider.getCredential(verificationId!!, code)
            signInWithPhoneAuthCredential(credential)

        }catch (e:Exception) {
            setButtonsWork()
        }

    }

    /**
     * Same request as startPhoneNumberVerification, but the force-resending token from onCodeSent
     * asks Firebase to send a new SMS for a number it has already handled.
     */
    private fun resendVerificationCode(phoneNumber: String, token: PhoneAuthProvider.ForceResendingToken) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                sendSmscallbacks,
                token)
    }
    /**
     * Firebase success alone does not log the user in; the server login that follows uses the
     * stored mobile and smscode fields.
     */
    internal fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Log.d(tag, "signInWithCredential:success")
                    val user = task.result?.user
                    loginWithSms(mobile,smscode,country,city,address)
                } else {
                    Log.w(tag, "signInWithCredential:failure", task.exception)
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        Toast.makeText(this, resources.getString(R.string.login_failed), Toast.LENGTH_LONG).show()
                    }
                    // Only invalid-credential failures show a toast, but every failed sign-in
                    // re-enables the buttons.
                    setButtonsWork()
                }
            }
    }


    /**
     * The OkHttp callback runs off the main thread, so toasts, session and model updates and
     * finish are posted with runOnUiThread; setButtonsWork posts its own work.
     */
    fun loginWithSms(mobile:String,smscode:String,country:String,city:String,address:String) {
        NetCall.getInstance().loginWithSms(mobile,smscode,country,city,address,object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                setButtonsWork()
                Log.e(tag,"loginWithSms fail" +e)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response?) {
                val str = response?.body()?.string()
                var rd:ReplyData? = null
                try {
                    // Replies carry dates in "yyyy-MM-dd HH:mm" form; a body that fails to parse
                    // re-enables the buttons and ends the call.
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(str,ReplyData::class.java)
                } catch (e: Exception) {
                    setButtonsWork()
                    Log.e(tag,str)
                    Log.e(tag,"loginSms json "+e.toString())
                    return
                }

                if (rd?.status != ReplyData.Status.success) {
                    runOnUiThread {
                        // The server message is used as a string resource name and looked up
                        // through getStringByName, falling back to the name "login_exception" when
                        // the reply or its message is null.
                        Toast.makeText(this@LoginSms, getStringByName(this@LoginSms,rd?.message ?: "login_exception"),Toast.LENGTH_LONG).show()
                    }
                    setButtonsWork()
                    Log.e(tag,"loginSms return fail "+rd?.message)

                } else {
                    val user = rd!!.user!!
                    val token = rd!!.token!!

                    runOnUiThread {
                        // The session is stored before the model is initialised and the socket
                        // joins the user's room, so screens opened next already see the login.
                        session.createLoginSession(user.id.toString(), token)
                        ac.model.initModel(rd!!)
                        val mainActivity = ac.mainActivity
                        val socket:Socket? = mainActivity?.socket
                        Log.d(tag, "socket.io login-join user.id is " + user.id)
                        socket?.emit("join", user.id)

                        // A target set earlier by another screen is opened once and then cleared,
                        // so it is not reused by a later login.
                        if (ac.gotoActivityClass != null) {
                            val intent = Intent(this@LoginSms, ac.gotoActivityClass!!)
                            startActivity(intent)
                            ac.gotoActivityClass = null
                        }
                    }

                    // Posted after the block above, so the activity finishes only after the
                    // session is saved and any pending screen has been started.
                    runOnUiThread {
                        this@LoginSms.finish()
                    }

                }
            }
        })
    }
    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }

    /**
     * Disables the send button and shows a wait label before validating, so every early return
     * must call setButtonsWork to undo it.
     */
    fun sendSmsInChina() {
        findViewById<TextView>(R.id.btn_send_sms).text=resources.getString(R.string.wait)
        findViewById<TextView>(R.id.btn_send_sms).isEnabled = false

        mobile = findViewById<EditText>(R.id.edit_mobile).text.toString().trim()
        // Accepts a bare 11-character number, or a 14-character one containing "+86"; for example,
        // "+86" followed by 11 digits has length 14 and passes, while 12 digits with no prefix
        // fail.
        if (mobile.length != 11) {
            if(!mobile.contains("+86") || mobile.length != 14) {
                Toast.makeText(this, resources.getString(R.string.login_mobile_check), Toast.LENGTH_LONG).show()
                setButtonsWork()
                return
            }
        }

        findViewById<EditText>(R.id.edit_sms).requestFocus()

        // On this path the server sends the SMS itself, and the countdown starts only after it
        // reports success.
        NetCall.getInstance().sendSms(mobile,object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                setButtonsWork()
                Log.e(tag,"sendSms failure " +e)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response?) {
                val str = response?.body()?.string()
                var rd:ReplyData ?= null
                try {
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(str,ReplyData::class.java)
                }catch (e:Exception) {
                    setButtonsWork()
                    Log.e(tag,str)
                    Log.e(tag,"sendSms json "+e.toString())
                    return
                }

                if (rd?.status!= ReplyData.Status.success) {
                    runOnUiThread {
                        // Unlike the other paths, this message is shown as returned instead of
                        // being looked up as a resource name.
                        Toast.makeText(this@LoginSms,rd?.message ?: resources.getString(R.string.login_exception),Toast.LENGTH_LONG).show()
                    }
                    setButtonsWork()
                    Log.w(tag,"sendSms return fail "+rd?.message)
                }else {

                    this@LoginSms.timer = Timer()
                    val task = object : TimerTask() {
                        override fun run() {
                            runOnUiThread {
                                secondsLeft--
                                findViewById<TextView>(R.id.btn_send_sms).text = secondsLeft.toString()
                                if (secondsLeft == 0) {
                                    setButtonsWork()
                                    timer!!.cancel()
                                }
                            }
                        }
                    }
                    this@LoginSms.timer!!.schedule(task, 0, 1000)
                }
            }
        })
    }

    fun sendSmsOutOfChina() {
        findViewById<TextView>(R.id.btn_send_sms).text=resources.getString(R.string.wait)
        findViewById<TextView>(R.id.btn_send_sms).isEnabled = false

        mobile = findViewById<EditText>(R.id.edit_mobile).text.toString().trim()
        // Requires a "+" somewhere and more than 6 characters; for example, "+12345" (length 6) is
        // rejected and "+123456" passes.
        if ((  !mobile.contains("+")  ) || mobile.length <= 6) {
            Toast.makeText(this,resources.getString(R.string.login_mobile_check),Toast.LENGTH_LONG).show()
            setButtonsWork()
            return
        }

        findViewById<EditText>(R.id.edit_sms).requestFocus()


        // The number is reserved on the server first; Firebase verification starts only after the
        // server accepts it, and its reply supplies the code later sent to loginWithSms.
        NetCall.getInstance().reserveMobile(mobile,object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                setButtonsWork()
                Log.e(tag,"sendSms failure " +e)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response?) {
                val str = response?.body()?.string()
                var rd:ReplyData ?= null
                try {
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(str,ReplyData::class.java)
                }catch (e:Exception) {
                    setButtonsWork()
                    Log.e(tag,str)
                    Log.e(tag,"sendSms json "+e.toString())
                    return
                }

                if (rd?.status!= ReplyData.Status.success) {
                    runOnUiThread {
                        Toast.makeText(this@LoginSms,getStringByName(this@LoginSms,rd?.message ?: "login_exception"),Toast.LENGTH_LONG).show()
                        setButtonsWork()
                    }
                    Log.w(tag,"sendSms return fail "+rd?.message)
                }else {
                    Log.d(tag,"get smscode")
                    // Throws if a successful reply lacks this field, so Firebase verification
                    // never starts in that case.
                    smscode = rd!!.whatever!!

                    startPhoneNumberVerification(mobile)
                }
            }
        })
    }
    /**
     * Validates with the same rules as sendSmsInChina and sends the typed code straight to the
     * server; these early returns leave the buttons as they are because this path never disabled
     * them.
     */
    fun enterInChina() {
        val mobile = findViewById<EditText>(R.id.edit_mobile).text.toString().trim()
        val s = findViewById<EditText>(R.id.edit_sms).text.toString().trim()
        if (mobile.length != 11) {
                if(!mobile.contains("+86") || mobile.length != 14) {
            Toast.makeText(applicationContext,
                    resources.getString(R.string.login_mobile_check), Toast.LENGTH_LONG).show()
            return
            }
        }
        if (s.isEmpty()) {
            Toast.makeText(applicationContext, resources.getString(R.string.login_sms_check), Toast.LENGTH_LONG).show()
            return
        }
        loginWithSms(mobile,s,country,city,address)

    }
    /**
     * Disables the enter button before validating, so each early return calls setButtonsWork to
     * enable it again.
     */
    fun enterOutOfChina() {
        findViewById<TextView>(R.id.btn_enter).text=resources.getString(R.string.wait)
        findViewById<TextView>(R.id.btn_enter).isEnabled = false

        val mobile = findViewById<EditText>(R.id.edit_mobile).text.toString().trim()
        val s = findViewById<EditText>(R.id.edit_sms).text.toString().trim()
        // The second operand is reached only when "+" is present, so the whole test reduces to "no
        // plus sign, or 6 characters or fewer".
        if ( (  (  !mobile.contains("+")) || mobile.contains("+")&&mobile.length <= 6) ) {
            Toast.makeText(applicationContext,
                    resources.getString(R.string.login_mobile_check), Toast.LENGTH_LONG).show()
            setButtonsWork()
            return
        }
        if (s.isEmpty()) {
            Toast.makeText(applicationContext, resources.getString(R.string.login_sms_check), Toast.LENGTH_LONG).show()
            setButtonsWork()
            return
        }
        // A number containing "+++++" skips Firebase and sends the typed code directly to the
        // server, as the server-only path does.
        if (mobile.contains("+")&&mobile.contains("+++++")){
            loginWithSms(mobile,s,country,city,address)
        }
        else {
            verifyPhoneNumberWithCode(storedVerificationId, s)
        }
    }

    /**
     * Shared reset used by failure paths and by the countdown end: it restores the idle labels,
     * enables both buttons and sets secondsLeft back to 60.
     */
    fun setButtonsWork(){
        runOnUiThread {
            findViewById<TextView>(R.id.btn_send_sms).text=resources.getString(R.string.login_sms)
            findViewById<TextView>(R.id.btn_send_sms).isEnabled = true
            findViewById<TextView>(R.id.btn_enter).text=resources.getString(R.string.login_enter)
            findViewById<TextView>(R.id.btn_enter).isEnabled = true

            secondsLeft = 60
        }
    }

    /**
     * The KEY_ constants name the Bundle entries written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    companion object {

        private const val KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress"

        private const val STATE_INITIALIZED = 1
        private const val STATE_CODE_SENT = 2
        private const val STATE_VERIFY_FAILED = 3
        private const val STATE_VERIFY_SUCCESS = 4
        private const val STATE_SIGNIN_FAILED = 5
        private const val STATE_SIGNIN_SUCCESS = 6
        private const val KEY_VERIFY_ID = "key_verify_id"
        private const val TAG = "LoginSms"
        private const val KEY_VERIFY_MOBILE = "key_verify_mobile"
    }
}
