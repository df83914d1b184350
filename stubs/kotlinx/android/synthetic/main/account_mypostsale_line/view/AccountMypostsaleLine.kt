// Stand-in for the Kotlin Android Extensions plugin (removed, not served here): its generated accessors for account_mypostsale_line.
package kotlinx.android.synthetic.main.account_mypostsale_line.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralnoro.myshop.R

val View.user_photo: ImageView get() = findViewById(R.id.user_photo)
val View.product_photo: ImageView get() = findViewById(R.id.product_photo)
val View.user_name: TextView get() = findViewById(R.id.user_name)
val View.product_name: TextView get() = findViewById(R.id.product_name)
val View.user_line: LinearLayout get() = findViewById(R.id.user_line)
val View.product_line: LinearLayout get() = findViewById(R.id.product_line)
val View.view_detail: TextView get() = findViewById(R.id.view_detail)
