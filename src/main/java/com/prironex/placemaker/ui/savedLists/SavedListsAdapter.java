/*
 * Shows saved list metadata as rows, each with a name, a stop count, a last-modified date and a
 * sync status. Taps on a row are forwarded to a Callback with that row's ListMetaData. setLists
 * must supply a list before the count is read, since getItemCount uses it directly. setLists and
 * removeList both redraw every row. Each bind gives the holder the callback and its metadata,
 * which the click listener set in the holder's constructor then reports.
 */
package com.prironex.placemaker.ui.savedLists;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.prironex.placemaker.ListMetaData;
import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SavedListsAdapter extends RecyclerView.Adapter<SavedListsAdapter.ViewHolder> {

    private static final String TAG = "SavedListsAdapter";

    // Receives list selections and swipes
    private SavedListsAdapter.Callback callback;
    private Context context;
    private ArrayList<ListMetaData> lists;
    /**
     * Default pattern and locale, shared with the calendar across every bind.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat();
    private Calendar calendar = Calendar.getInstance();

    public SavedListsAdapter(Context _context, Callback _callback) {
        context = _context;
        callback = _callback;
    }

    public void setLists(ArrayList<ListMetaData> _lists) {
        lists = _lists;
        notifyDataSetChanged();
    }

    public ArrayList<ListMetaData> getLists() {
        return (lists);
    }

    /**
     * Only the first entry with a matching uuid is removed; with no match the list and display
     * stay unchanged.
     */
    public void removeList(String uuid) {

        for (int i = 0; i < lists.size(); i++) {
            ListMetaData metaData = lists.get(i);
            if (metaData.uuid.equals(uuid)) {
                lists.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.saved_lists_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        // Recycled holders are rebound to new rows, so the callback and metadata are set again on
        // every bind.
        holder.callback = callback;
        ListMetaData metaData = lists.get(position);
        holder.listMetaData = metaData;
        Log.d(TAG, "Element " + position + " set.");
        if (position < lists.size()) {

            String listName = metaData.name;
            // An empty name is shown as "(unnamed)".
            if (listName.isEmpty()) {
                listName = "(unnamed)";
            }
            holder.titleTextView.setText(listName);

            Long mod = metaData.getDisplayLastModifiedDateAsUnixTimeMillis();
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseUser user = mAuth.getCurrentUser();

            String syncStatus = "";
            // Sync status appears only when signed in, by comparing version numbers. Cloud 3 and
            // local 2 show " (cloud is newer)", and equal versions show " (syncd)".
            if (user != null) {
                syncStatus = " (syncd)";

                if (metaData.firebaseVersion > metaData.localVersion) {
                    syncStatus = " (cloud is newer)";
                } else if (metaData.firebaseVersion < metaData.localVersion) {
                    syncStatus = " (local is newer)";
                }
            }

            // The context must be a MainActivity for this cast; debug mode appends both raw
            // version numbers.
            if (((MainActivity) this.getContext()).getIsDebugMode()) {
                syncStatus = syncStatus + " v=" + metaData.localVersion + " fbv =" + metaData.firebaseVersion;
            }

            String dateString = "";
            // Without a date the date part is dropped entirely, giving text such as "2 stops
            // (local is newer)".
            if (mod != null) {
                calendar.setTimeInMillis(mod);
                dateString = formatter.format(calendar.getTime());
                dateString = ", " + dateString;
            }

            holder.descriptionTextView.setText(this.getStopCountString(metaData.stops) + dateString + syncStatus);
        } else {
            holder.titleTextView.setText("BLAH");
            holder.descriptionTextView.setText("BLAH2");
        }

    }

    /**
     * Forwards the swiped row's metadata to the callback unchanged.
     */
    public void swipeLeft(ListMetaData list) {
        callback.swipeLeft(list);
    }

    /**
     * Uses singular wording only for exactly one stop, so 0 gives "0 stops" and 7 gives "7 stops".
     */
    String getStopCountString(int stops) {

        switch (stops) {
            case 0:
                return ("0 stops");
            case 1:
                return ("1 stop");
            default:
                return (String.valueOf(stops) + " stops");
        }
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    public Context getContext() {
        return context;
    }

    // Callback interface for list selection and swipes
    public interface Callback {
        void savedListAdapterListSelected(ListMetaData list);
        void swipeLeft(ListMetaData list);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set on each bind and read by the click listener, so a click reports the row's current
         * data.
         */
        public ListMetaData listMetaData;
        protected Callback callback;

        private final TextView titleTextView;
        private final TextView descriptionTextView;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                    callback.savedListAdapterListSelected(listMetaData);
                }
            });

            titleTextView = v.findViewById(R.id.saved_list_item_title);
            descriptionTextView = v.findViewById(R.id.saved_list_item_description);
        }
    }
}
