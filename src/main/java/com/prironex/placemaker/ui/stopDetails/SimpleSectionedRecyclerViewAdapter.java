/*
 * Merges a base adapter's rows with header rows into a single RecyclerView list. setSections sorts
 * the headers and gives each one its position in the merged list. Every position query checks
 * sectionAt first, and a base row is mapped back through sectionedPositionToPosition before the
 * base adapter creates or binds it. View types are shifted by one so that a header and a base row
 * never share a type.
 */
package com.prironex.placemaker.ui.stopDetails;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a base adapter and inserts section header rows before given base positions. Header rows
 * are inflated from sectionResourceId and show their title in textResourceId; every other row is
 * created and bound by the base adapter with its own position.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SimpleSectionedRecyclerViewAdapter";
    // Base view types are shifted by one so that 0 is free for headers.
    private static final int SECTION_TYPE = 0;

    private final Context mContext;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    /**
     * Raw type, so binding passes the base adapter its own holders unchecked.
     */
    private final RecyclerView.Adapter mBaseAdapter;
    /**
     * Starts empty, so until setSections is called the base rows pass straight through with
     * unchanged positions.
     */
    private Section[] mSections = new Section[0];

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              RecyclerView.Adapter baseAdapter) {
        mContext = context;
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;
        // Only whole-set changes of the base adapter are forwarded, and they redraw header rows
        // and base rows alike.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    /**
     * Sections are sorted by base position; each header sits before its base position, shifted by
     * the headers before it. For example, sections at 12, 12 and 15 land at 12, 13 and 17.
     */
    public void setSections(Section[] sections) {
        // Cloned so that sorting leaves the caller's array order alone. The Section objects
        // themselves are shared, and their sectionedPosition is overwritten below.
        mSections = sections.clone();
        Arrays.sort(mSections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });
        for (int i = 0; i < mSections.length; i++) {
            // Adding i is correct only because the array is sorted, so exactly i headers come
            // before this one.
            mSections[i].sectionedPosition = mSections[i].firstPosition + i;
            Log.d(TAG, "section " + mSections[i].title + " at " + mSections[i].sectionedPosition);
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan over the headers; null means the position holds a base row.
     */
    private Section sectionAt(int position) {
        for (Section section : mSections) {
            if (section.sectionedPosition == position) {
                return section;
            }
        }
        return null;
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        if (sectionAt(sectionedPosition) != null) {
            // A header position has no base row, so it maps to NO_POSITION.
            return RecyclerView.NO_POSITION;
        }
        // Counts the headers at or before the position, which relies on mSections being sorted.
        // With headers at 12, 13 and 17, merged position 15 passes two headers and gives base
        // position 13. Merged position 18 passes three and gives 15.
        int offset = 0;
        for (Section section : mSections) {
            if (section.sectionedPosition > sectionedPosition) {
                break;
            }
            offset++;
        }
        return sectionedPosition - offset;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        }
        // Undoes the +1 added by getItemViewType, so a base type 0 arrives here as 1 and goes back
        // to the base adapter as 0.
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Section section = sectionAt(position);
        if (section != null) {
            ((SectionViewHolder) holder).title.setText(section.title);
        } else {
            // The base adapter binds with its own position, never with the merged one.
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (sectionAt(position) != null) {
            return SECTION_TYPE;
        }
        return mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // Each section adds one row, duplicates included, so sections at 12 and 12 add two rows.
        return mBaseAdapter.getItemCount() + mSections.length;
    }
}
