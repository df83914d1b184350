// Stand-in for the Kotlin Android Extensions plugin (removed, not served here): its generated accessors for buying_delivery_status_line.
package kotlinx.android.synthetic.main.buying_delivery_status_line.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralnoro.myshop.R

val View.delivery_name: TextView get() = findViewById(R.id.delivery_name)
val View.delivery_date: TextView get() = findViewById(R.id.delivery_date)
val View.delivery_line_dot: ImageView get() = findViewById(R.id.delivery_line_dot)
val View.delivery_note: TextView get() = findViewById(R.id.delivery_note)
val View.delivery_line_above: View get() = findViewById(R.id.delivery_line_above)
val View.delivery_line_below: View get() = findViewById(R.id.delivery_line_below)
