/*
 * Builds one plain View per colour in the list, a square cell painted with a GradientDrawable that
 * has a grey border. Binding sets that drawable's colour and makes a tap pass the colour to the
 * listener registered with setClickListener.
 */
package com.prironex.placemaker.ui.stopDetails;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows each colour as a square swatch; a tap hands the colour to the click listener.
 */
public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ViewHolder> {
    private static final String TAG = "ColorPickerAdapter";
    /**
     * Converted to pixels in onCreateViewHolder, so on a screen of density 2.0 a cell is round(48
     * × 2.0) = 96 px wide and high.
     */
    private static final int CELL_SIZE_DP = 48;

    private final Context mContext;
    /**
     * Kept as given, not copied, so getItemCount and binding always read the caller's current
     * list.
     */
    private final ArrayList<Integer> mColors;
    private ItemClickListener mClickListener;

    public interface ItemClickListener {
        void onItemClick(int color);
    }

    public ColorPickerAdapter(Context context, ArrayList<Integer> colors) {
        mContext = context;
        mColors = colors;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        mClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        float density = mContext.getResources().getDisplayMetrics().density;
        int size = Math.round(CELL_SIZE_DP * density);
        View view = new View(mContext);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new ViewHolder(view, density);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final int color = mColors.get(position);
        holder.swatch.setColor(color);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before any swatch is tapped, because it is called here
                // without a check.
                mClickListener.onItemClick(color);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mColors.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final GradientDrawable swatch = new GradientDrawable();

        /**
         * Density is passed in so the border width follows the cell: one dp, rounded and never
         * below 1 px. Density 0.75 gives 1 px and density 1.5 gives 2 px.
         */
        public ViewHolder(@NonNull View itemView, float density) {
            super(itemView);
            // A thin grey border keeps a white swatch visible on a white background.
            swatch.setStroke(Math.max(1, Math.round(density)), Color.GRAY);
            itemView.setBackground(swatch);
        }
    }
}
