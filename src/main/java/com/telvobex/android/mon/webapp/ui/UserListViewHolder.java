/*
 * Holds one user list cell's name text and remove icon, and passes taps anywhere on the cell to a
 * listener as the cell's adapter position.
 */
package com.telvobex.android.mon.webapp.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvobex.android.mon.webapp.R;

class UserListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final OnUserListCellClickListener onClickListener;
    private final TextView name;
    private final ImageView icon;

    UserListViewHolder(View itemView, OnUserListCellClickListener clickListener) {
        super(itemView);
        this.onClickListener = clickListener;
        name = itemView.findViewById(R.id.user_list_cell_name);
        icon = itemView.findViewById(R.id.user_list_cell_icon_remove);
        itemView.setOnClickListener(this);
    }

    public void setText(String username) {
        name.setText(username);
    }

    public void setIconVisibility(boolean visible) {
        if (visible) {
            icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the layout while it is hidden.
            icon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // getBindingAdapterPosition gives NO_POSITION (-1) when the cell is not bound, and the
        // adapter's listener discards such clicks.
        if (onClickListener != null)
            onClickListener.onClick(getBindingAdapterPosition());
    }

    interface OnUserListCellClickListener {
        void onClick(int index);
    }
}
