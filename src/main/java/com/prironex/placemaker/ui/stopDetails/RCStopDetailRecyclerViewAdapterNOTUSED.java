/*
 * Turns one stop's RCListItemInfo into rows of label and value pairs for a RecyclerView, one field
 * per position. onCreateViewHolder picks a layout by view type, and getItemViewType returns 1 for
 * every position, so rows use the type1 layout. onBindViewHolder chooses the label string and the
 * place field from the row position, reading string resources through the owning fragment.
 */
package com.prironex.placemaker.ui.stopDetails;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prironex.placemaker.R;
import com.prironex.placemaker.RCListItemInfo;

/**
 * {@link RecyclerView.Adapter} that displays the detail fields of a stop
 * for a {@link RCStopDetailFragmentNOTUSED}.
 */
public class RCStopDetailRecyclerViewAdapterNOTUSED
        extends RecyclerView.Adapter<RCStopDetailRecyclerViewAdapterNOTUSED.ViewHolder> {

    private final RCListItemInfo item;
    private final RCStopDetailFragmentNOTUSED.OnListFragmentInteractionListener mListener;
    public final RCStopDetailFragmentNOTUSED stopDetailFragment;

    public RCStopDetailRecyclerViewAdapterNOTUSED(RCListItemInfo item, RCStopDetailFragmentNOTUSED.OnListFragmentInteractionListener listener, RCStopDetailFragmentNOTUSED stopDetailFragment) {
        this.item = item;
        mListener = listener;
        this.stopDetailFragment = stopDetailFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any other view type falls back to the plain stop detail layout.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_stop_detail_type1, parent, false);

        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_stop_detail, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The field shown depends on the item's position in the list
        switch (position) {
            // Position 1 shows the formatted address, 2 the postal code and 4 the notes. Positions
            // 0 and 3, and any position above 4, show their index as the label with fixed
            // placeholder text.
            case 1:
                holder.fieldNameView.setText(stopDetailFragment.getResources().getString(R.string.stop_detail_address));
                // The value is read from the place only when one is attached; otherwise just the
                // label is written.
                if (item.getPlace() != null) {
                    holder.fieldValueView.setText(item.getPlace().formattedAddress);
                }
                break;
            case 2:
                holder.fieldNameView.setText(stopDetailFragment.getResources().getString(R.string.stop_detail_postalcode));
                if (item.getPlace() != null) {
                    holder.fieldValueView.setText(item.getPlace().postalCode);
                }
                break;
            case 4:
                holder.fieldNameView.setText(stopDetailFragment.getResources().getString(R.string.stop_detail_notes));
                if (item.getPlace() != null) {
                    holder.fieldValueView.setText(item.getPlace().notes);
                }
                break;
            default:
                holder.fieldNameView.setText(Integer.toString(position));
                holder.fieldValueView.setText("Still Have Work To Do");
        }
        // Each bind attaches a listener whose body is empty, which also makes the row view
        // clickable.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView fieldNameView;
        public final TextView fieldValueView;

        /**
         * Both TextViews are looked up once here so that binding does not search the view tree
         * again. Both row layouts must therefore contain field_name and field_content views.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            fieldNameView = view.findViewById(R.id.field_name);
            fieldValueView = view.findViewById(R.id.field_content);
        }

        @Override
        public String toString() {
            return "HELLO";
        }
    }
}
