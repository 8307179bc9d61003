/*
 * Holds the title and address views of one library cell and passes a tap on the whole cell to the
 * adapter's listener as a position.
 */
package com.telvobex.android.mon.webapp.ui

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telvobex.android.mon.webapp.R

class LACLibraryListViewHolder(
    itemView: View,
    private val onClickListener: OnLACLibraryListCellClickListener?
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    private val name: TextView = itemView.findViewById(R.id.title)
    private val address: TextView = itemView.findViewById(R.id.address)

    init {
        itemView.setOnClickListener(this)
    }

    fun setName(text: String?) {
        this.name.text = text
    }

    fun setAddress(text: String?) {
        this.address.text = text
    }

    override fun onClick(view: View) {
        // bindingAdapterPosition is read at tap time, so it follows moves since binding. It is -1
        // when the holder is unbound, which the adapter filters out.
        onClickListener?.onClick(bindingAdapterPosition)
    }

    fun interface OnLACLibraryListCellClickListener {
        fun onClick(position: Int)
    }
}
