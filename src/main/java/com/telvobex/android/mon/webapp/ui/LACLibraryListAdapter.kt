/*
 * RecyclerView adapter that shows Library entries, one cell each with name and full address, and
 * reports a tapped cell as the selected Library. setLibraries replaces the whole list. Each view
 * holder turns a tap into an adapter position, and the adapter maps that position back to an entry
 * in the current list.
 */
package com.telvobex.android.mon.webapp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.rest.entity.Library

class LACLibraryListAdapter : RecyclerView.Adapter<LACLibraryListViewHolder>() {

    private var libraries: List<Library> = emptyList()
    /**
     * While this is null, taps are ignored.
     */
    private var onLibrarySelectListener: OnLibrarySelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LACLibraryListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_lac_node_list_cell, parent, false)
        val listener = LACLibraryListViewHolder.OnLACLibraryListCellClickListener {
            // The position is -1 (RecyclerView.NO_POSITION) when the holder is not bound. It can
            // also lie past the end if the list was replaced, so out-of-range taps are dropped.
            if (it >= 0 && it < libraries.size) {
                onLibrarySelectListener?.onLibrarySelect(libraries[it])
            }
        }
        return LACLibraryListViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: LACLibraryListViewHolder, position: Int) {
        val library = libraries[position]
        holder.setName(library.name)
        holder.setAddress(library.fullAddress)
    }

    override fun getItemCount(): Int {
        return libraries.size
    }

    fun setLibraries(libraries: List<Library>) {
        this.libraries = libraries
        // With no item-level change information, every visible row is rebound.
        notifyDataSetChanged()
    }

    fun setOnLibrarySelectListener(onLibrarySelectListener: OnLibrarySelectListener?) {
        this.onLibrarySelectListener = onLibrarySelectListener
    }

    fun interface OnLibrarySelectListener {
        fun onLibrarySelect(library: Library)
    }
}
