/*
 * Extension helpers for activities and fragments. They set full-screen and system-bar flags, show
 * toasts and a failure dialog on the UI thread, and look up string and color resources by name.
 * The functions marked @JvmName wrap the extensions so that Java code can call them with the
 * activity as a plain argument.
 */
package com.ralnoro.basis

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ralnoro.myshop.R

 /**
  * The sticky immersive flags go on the given layout, not the decor view. They hide both the
  * status bar and the navigation bar while keeping the layout stable.
  */
 fun Activity.getImmersive(mLayout: View){
    mLayout.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
}

fun Activity.setStatusBarFullTransparentInAndroid9(){
    //too old end, dismiss
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        return
    }

    //let the window extend under the status bar
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
    }


}

@JvmName("setStatusBarFullTransparentInAndroid9Of")
fun setStatusBarFullTransparentInAndroid9(activity: Activity) = activity.setStatusBarFullTransparentInAndroid9()

@JvmName("hideSystemUIOf")
fun hideSystemUI(activity: Activity) = activity.hideSystemUI()

fun Activity.hideSystemUI() {
    // Enables sticky immersive mode.
    val decorView = window.decorView
    // Only the navigation bar is hidden here, and the status bar stays visible, unlike
    // getImmersive.
    decorView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Lay the content out as if the navigation bar were hidden.
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
    )
}

fun Activity.showMessage( message : String)
{
    // Posting through runOnUiThread lets this be called from any thread.
    runOnUiThread {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    }
}

fun AppCompatActivity.showFailDialog()
{
    runOnUiThread {
        val title = resources.getString(R.string.dialog_failed_title)
        val message = resources.getString(R.string.dialog_failed_message)
        // The dialog is shown through supportFragmentManager under the tag "dialog", which is why
        // this needs an AppCompatActivity.
        val dialog = ShowDialog.newInstance(title, message, R.drawable.alert)
        dialog.show(supportFragmentManager, "dialog")
    }
}

@JvmName("showFailDialogOf")
fun showFailDialog(activity: AppCompatActivity) = activity.showFailDialog()

fun Fragment.showToast( text : String)
{
    // The fragment must be attached when this is called, because with no activity the !! throws.
    activity!!.runOnUiThread(java.lang.Runnable {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    })
}

fun Activity.getStringByName (aString: String): String
{
    val packageName = this.getPackageName()
    // getIdentifier returns 0 when no string resource has that name. In that case the name itself
    // is returned, so an unknown key shows up as its raw text.
    var id = resources.getIdentifier(aString, "string", packageName)
    if ( id == 0 )
        return aString
    else
    return this.getString(id)
}

@JvmName("getStringByNameOf")
fun getStringByName(activity: Activity, aString: String) = activity.getStringByName(aString)

fun Activity.getColorByName (aString: String): Int
{
    val packageName = this.getPackageName()
    // This returns a resource id, not a resolved color value. An unknown name falls back to the id
    // of colorGreyLight.
    var id = resources.getIdentifier(aString, "color", packageName)
    if ( id == 0 )
        return R.color.colorGreyLight
    else
        return id
}
