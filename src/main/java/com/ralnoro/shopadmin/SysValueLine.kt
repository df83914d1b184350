/*
 * Shows one SysValue as a Groupie list row with its name, value, type, region and weight, and
 * opens SysValueEdit for that record when its edit label is tapped. The record goes to the editor
 * as the "sysValue" intent extra, which is the key the editor reads to fill its form.
 */
package com.ralnoro.shopadmin

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView

import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.SysValue
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class SysValueLine(val sv: SysValue) : Item<ViewHolder>() {

    private val TAG = "SysValueLine"
    val model: MainViewModel = AppController.getInstance().model

    override fun getLayout(): Int {
        return R.layout.sys_value_line;
    }

    /**
     * The row is stretched to the parent's width and sized to its content in height each time it
     * is bound, whatever the inflated layout set.
     */
    override fun bind(viewHolder: ViewHolder, position: Int) {

        var convertView = viewHolder.itemView;
        val context: Context = convertView.context;
        convertView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        convertView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        val nameLabel = convertView.findViewById<TextView>(R.id.sysvalue_name)
        nameLabel.text = sv.name;
        val valueLabel = convertView.findViewById<TextView>(R.id.sysvalue_value)
        valueLabel.text = sv.value;
        val typeLabel = convertView.findViewById<TextView>(R.id.sysvalue_type)
        typeLabel.text = sv.type;
        val regionLabel = convertView.findViewById<TextView>(R.id.sysvalue_region)
        regionLabel.text = sv.region;
        val weightLabel = convertView.findViewById<TextView>(R.id.sysvalue_weight)
        weightLabel.text = sv.weight.toString();

        //edit
        val edit = convertView.findViewById<TextView>(R.id.sysvalue_edit);
        // The view's own context starts the editor. Saving there updates the shared model, not
        // this row's sv.
        edit.setOnClickListener {
                val intent = Intent(context, SysValueEdit::class.java);

                intent.putExtra("sysValue", sv);

                context.startActivity(intent);
        };

    }

}
