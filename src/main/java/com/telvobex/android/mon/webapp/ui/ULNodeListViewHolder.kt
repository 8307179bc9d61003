/*
 * Holds the single text view of a node cell and passes a tap anywhere on the cell to the adapter
 * as a position.
 */
package com.telvobex.android.mon.webapp.ui

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telvobex.android.mon.webapp.R

class ULNodeListViewHolder(
    itemView: View,
    private val onClickListener: OnULNodeListCellClickListener?
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    private val name: TextView = itemView.findViewById(R.id.ul_node_list_cell_text)

    init {
        itemView.setOnClickListener(this)
    }

    fun setText(text: String?) {
        this.name.text = text
    }

    override fun onClick(view: View) {
        // The position is read when the tap happens, so it can be -1 if the holder has been
        // unbound.
        onClickListener?.onClick(bindingAdapterPosition)
    }

    fun interface OnULNodeListCellClickListener {
        fun onClick(position: Int)
    }
}
