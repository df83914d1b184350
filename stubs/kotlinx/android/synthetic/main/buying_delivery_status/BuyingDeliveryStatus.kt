// Stand-in for the Kotlin Android Extensions plugin (removed, not served here): its generated accessors for buying_delivery_status.
package kotlinx.android.synthetic.main.buying_delivery_status

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.myshop.R

/**
 * Each read calls findViewById again, where the plugin's accessors cache the found views per
 * activity.
 */
val Activity.general_left_back: ImageView get() = findViewById(R.id.general_left_back)
val Activity.general_title: TextView get() = findViewById(R.id.general_title)
val Activity.delivery_stops_recycle: RecyclerView get() = findViewById(R.id.delivery_stops_recycle)
val Activity.bottombar: TextView get() = findViewById(R.id.bottombar)
val Activity.delivery_address_name: TextView get() = findViewById(R.id.delivery_address_name)
val Activity.delivery_address_mobile: TextView get() = findViewById(R.id.delivery_address_mobile)
val Activity.delivery_address_address: TextView get() = findViewById(R.id.delivery_address_address)
val Activity.delivery_number: TextView get() = findViewById(R.id.delivery_number)
