// Stand-in for the Kotlin Android Extensions plugin (removed, not served here): its generated accessors for buying_question_list.
package kotlinx.android.synthetic.main.buying_question_list

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.myshop.R

val Activity.general_title: TextView get() = findViewById(R.id.general_title)
val Activity.general_left_back: ImageView get() = findViewById(R.id.general_left_back)
val Activity.new_question: TextView get() = findViewById(R.id.new_question)
val Activity.questions_recycle: RecyclerView get() = findViewById(R.id.questions_recycle)
