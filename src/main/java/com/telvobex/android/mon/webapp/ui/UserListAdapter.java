package com.telvobex.android.mon.webapp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvobex.android.mon.webapp.R;
import com.telvobex.android.mon.webapp.storage.entity.UserData;

import java.util.Collections;
import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<UserListViewHolder> {
    private List<UserData> users;
    private UserListAdapter(List<UserData> users) {
        super();
        this.users = users;
    }

    public UserListAdapter() {
        // Starts with an immutable empty list. setUsers replaces the reference and never adds to
        // this list.
        this(Collections.emptyList());
    }

    private boolean isEditingEnabled = false;

    @NonNull
    @Override
    public UserListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the cell itself.
        View recyclerViewContentView = inflater.inflate(R.layout.user_list_cell, parent, false);
        return new UserListViewHolder(recyclerViewContentView, new UserListViewHolder.OnUserListCellClickListener() {
            @Override
            public void onClick(int index) {
                // The user is looked up when the click happens. The checks drop clicks on a cell
                // that is no longer bound (-1) and on positions beyond the current list, e.g. after
                // setUsers shrank it.
                if (index >= 0 && index < users.size() && onUserSelectListener != null)
                    onUserSelectListener.onUserSelect(users.get(index), isEditingEnabled);
            }
        });

    }

    @Override
    public void onBindViewHolder(@NonNull UserListViewHolder holder, int position) {
        holder.setText(users.get(position).login);
        holder.setIconVisibility(isEditingEnabled);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Update data set of the users
     */
    public void setUsers(List<UserData> newUsersList) {
        // The list is kept, not copied. Later changes made by the caller show only after another
        // notify.
        users = newUsersList;
        notifyDataSetChanged();
    }

    /**
     * Switch to edit mode:
     *  - user list has "Remove" icons
     */
    public void setEditingEnabled(boolean isEnabled) {
        isEditingEnabled = isEnabled;
        // A full rebind makes every visible cell show or hide its remove icon.
        notifyDataSetChanged();
    }

    public interface OnUserSelectListener {
        void onUserSelect(UserData user, boolean isEditing);
    }

    private OnUserSelectListener onUserSelectListener = null;
    public void setOnUserSelectListener(OnUserSelectListener listener) {
        this.onUserSelectListener = listener;
    }
}
