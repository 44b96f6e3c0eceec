/*
 * Shows the search results set by setAutoSuggestResults as numbered rows, and turns a row tap into
 * a call to the Callback given at construction. The result list is held by reference, not copied,
 * and each row reads it when it is bound. Each ViewHolder gets the callback at bind time and
 * reports its own adapter position, which is the result's index in that list.
 */
package com.prironex.placemaker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Rows of the search screen: each result's number (the number of its map marker), title and
 * address. Tapping a row hands its position to the callback.
 */
public class RCSearchAdapter extends RecyclerView.Adapter<RCSearchAdapter.ViewHolder> {

    private static final String TAG = "RCSearchAdapter";

    private Callback callback;
    private Context context;
    private RCPlaceList list;
    private ArrayList<RCSearchAutosuggest> results = new ArrayList<>();

    public RCSearchAdapter(Context _context, Callback _callback) {
        context = _context;
        callback = _callback;
    }

    public void setList(RCPlaceList _list) {
        list = _list;
    }

    public void setAutoSuggestResults(ArrayList<RCSearchAutosuggest> _results) {
        results = _results;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.saved_lists_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The ViewHolder is static and has no link to the adapter, so the callback is handed over
        // on every bind; a recycled holder keeps working.
        holder.callback = callback;
        RCSearchAutosuggest result = results.get(position);
        // Numbers start at 1, so the result at position 2 with the title "Cafe" shows as "3.
        // Cafe".
        holder.titleTextView.setText((position + 1) + ". " + result.title);

        // The postal code is added only when the address does not already hold it.
        String address = result.address != null ? result.address : "";
        if (result.postalCode != null && !address.contains(result.postalCode)) {
            // trim drops the leading space when the address was null or empty, so the postal code
            // "AB1 2CD" on its own gives "AB1 2CD", not " AB1 2CD".
            address = (address + " " + result.postalCode).trim();
        }
        holder.descriptionTextView.setText(address);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public interface Callback {
        void onRightButtonTap(int position);
        void onResultSelected(int position, View view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected Callback callback;
        private final TextView titleTextView;
        private final TextView descriptionTextView;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                    // The adapter position is read at tap time, so it indexes the results list
                    // even after rows have moved.
                    callback.onResultSelected(getAdapterPosition(), v);
                }
            });
            titleTextView = v.findViewById(R.id.saved_list_item_title);
            descriptionTextView = v.findViewById(R.id.saved_list_item_description);
        }
    }
}
