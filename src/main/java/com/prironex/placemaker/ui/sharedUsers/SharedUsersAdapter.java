/*
 * Shows the users a list is shared with in a RecyclerView, one row per user with the email and a
 * role label derived from a one-letter type code. The adapter keeps the list passed to it by
 * reference, so addUser and userDeleted change the caller's list in place. It also holds the
 * current user's email and write permission, which the swipe callback reads through the getters to
 * decide which rows may be swiped. Row taps report the bound email through Callback.
 */
package com.prironex.placemaker.ui.sharedUsers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prironex.placemaker.ListUsersMetaData;
import com.prironex.placemaker.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SharedUsersAdapter extends RecyclerView.Adapter<SharedUsersAdapter.ViewHolder> {

    public interface Callback {
        void sharedUserAdapterUserSelected(String email);
    }

    private static final String TAG = "SharedUsersAdapter";

    /**
     * This is the same list object the caller passes in, not a copy, and the fragment relies on
     * that to detect edits. It must be set through setUsersAndCurrentUserEmail before the
     * RecyclerView asks for a count or a row.
     */
    private ArrayList<ListUsersMetaData> users;
    private SimpleDateFormat formatter = new SimpleDateFormat();
    private Context context;
    private Callback callback;
    /**
     * currentUserEmail and canWrite are not used for display here; only the swipe callback reads
     * them.
     */
    private String currentUserEmail;
    private boolean canWrite;


    public SharedUsersAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public String getCurrentUserEmail() {
        return currentUserEmail;
    }

    public boolean canWrite() {
        return canWrite;
    }

    /**
     * Sets the users and updates the UI.
     *
     * @param users the users the list is shared with
     * @param currentUserEmail the email of the current user
     */
    public void setUsersAndCurrentUserEmail(ArrayList<ListUsersMetaData> users, String currentUserEmail, boolean canWrite) {
        this.users = users;
        this.currentUserEmail = currentUserEmail;
        this.canWrite = canWrite;
        // A full refresh, because the whole list reference may have been replaced.
        notifyDataSetChanged();
    }

    public void addUser(String email, String type) {
        ListUsersMetaData user = new ListUsersMetaData();
        user.email = email;
        user.type = type;
        // The user is appended at the end, so the inserted position is the new last index. With
        // two users, the new one lands at position 2 and the size becomes 3.
        users.add(user);
        notifyItemInserted(users.size() - 1);
    }

    public ArrayList<ListUsersMetaData> getUsers() {
         return users;
    }

    @Override
    public SharedUsersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.saved_lists_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SharedUsersAdapter.ViewHolder holder, int position) {
        // Holders are recycled between rows, so callback and email are reassigned on every bind. A
        // tap then reports whichever email the holder currently shows.
        holder.callback = callback;
        ListUsersMetaData listUsersMetaData = users.get(position);
        holder.email = listUsersMetaData.email;
        Log.d(TAG, "Element " + position + " set.");
        if (position < users.size()) {
            holder.titleTextView.setText(listUsersMetaData.email);
            holder.descriptionTextView.setText(getUserTypeString(listUsersMetaData.type));
        } else {
            holder.titleTextView.setText("BLAH");
            holder.descriptionTextView.setText("BLAH2");
        }
    }

    /**
     * Maps the one-letter codes that the fragment's add dialog passes in to role labels, and any
     * other code yields "Oops!". A null code throws NullPointerException, because a Java switch on
     * a String dereferences the value.
     */
    String getUserTypeString(String type) {
        switch (type) {
            case "e":
                return "Editor";
            case "c":
                return "Commenter";
            case "r":
                return "Read Only";
            default:
                return "Oops!";
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleTextView;
        private final TextView descriptionTextView;
        protected Callback callback;
        public String email;

        public ViewHolder(View view) {
            super(view);
            // The listener is attached once per holder but reads callback and email at tap time,
            // so it follows later rebinds.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                    callback.sharedUserAdapterUserSelected(email);
                }
            });
            titleTextView = view.findViewById(R.id.saved_list_item_title);
            descriptionTextView = view.findViewById(R.id.saved_list_item_description);

        }
    }

    public Context getContext() {
        return context;
    }


    // used to delete the user from the adapter
    public void userDeleted(int adapterPosition) {
        // Removes a row only when the position is below the current size; otherwise nothing
        // changes and no notification is sent.
        if (adapterPosition < users.size()) {
            users.remove(adapterPosition);
            notifyItemRemoved(adapterPosition);
        }
    }
}
