/*
 * RecyclerView adapter that lists ULNode titles and reports a tapped node to an optional listener.
 * setNodes swaps in a new list and redraws every row. Each view holder reports a tap as an adapter
 * position, and the adapter looks that position up in the current list.
 */
package com.telvobex.android.mon.webapp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.login.ULNode

class ULNodeListAdapter : RecyclerView.Adapter<ULNodeListViewHolder>() {

    private var nodes: List<ULNode> = emptyList()
    /**
     * While this is null, taps are ignored.
     */
    private var onNodeSelectListener: OnNodeSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ULNodeListViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.activity_ul_node_list_cell, parent, false)
        val listener = ULNodeListViewHolder.OnULNodeListCellClickListener {
            // The position is -1 for an unbound holder, or can lie past the end after setNodes
            // shrinks the list, so such taps are dropped.
            if (it >= 0 && it < nodes.size) {
                onNodeSelectListener?.onNodeSelect(nodes[it])
            }
        }

        return ULNodeListViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ULNodeListViewHolder, position: Int) {
        holder.setText(nodes[position].title)
    }

    override fun getItemCount(): Int {
        return nodes.size
    }

    fun setNodes(nodes: List<ULNode>) {
        this.nodes = nodes
        // Every visible row is rebound because no item-level changes are reported.
        notifyDataSetChanged()
    }

    fun setOnNodeSelectListener(onNodeSelectListener: OnNodeSelectListener?) {
        this.onNodeSelectListener = onNodeSelectListener
    }

    fun interface OnNodeSelectListener {
        fun onNodeSelect(node: ULNode)
    }
}
