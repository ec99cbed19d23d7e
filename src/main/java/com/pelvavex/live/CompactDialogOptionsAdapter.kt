package com.pelvavex.live

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R

/** The actions of an options dialog, one focusable tile each (icon and label). */
class CompactDialogOptionsAdapter(
    private val context: Context,
    private val options: List<DialogOption>
) : RecyclerView.Adapter<CompactDialogOptionsAdapter.OptionViewHolder>() {

    class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgIcon: ImageView = itemView.findViewById(R.id.img_option_icon)
        val tvLabel: TextView = itemView.findViewById(R.id.tv_option_label)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder =
        OptionViewHolder(LayoutInflater.from(context).inflate(R.layout.live_item_compact_option, parent, false))

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val option = options[position]
        holder.imgIcon.setImageResource(option.iconRes)
        holder.tvLabel.text = option.label
        holder.itemView.setOnClickListener { option.action() }
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.live_bg_dialog_option_focused else R.drawable.live_bg_dialog_option_normal)
        }
    }

    override fun getItemCount(): Int = options.size
}
