/*
 * Adds left-swipe deletion to the saved lists RecyclerView. When a swipe completes,
 * ItemTouchHelper calls onSwiped, which passes the row's ListMetaData to the adapter's swipeLeft.
 * While the row moves, onChildDraw paints a red background and a delete icon in the gap it
 * uncovers. Dragging is disabled.
 */
package com.prironex.placemaker.ui.savedLists;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.prironex.placemaker.ListMetaData;
import com.prironex.placemaker.R;

public class SavedListsSwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private SavedListsAdapter mAdapter;
    private Drawable deleteIcon;
    private final ColorDrawable deleteBackgroundColor;

    public SavedListsSwipeToDeleteCallback(SavedListsAdapter adapter) {
        // No drag directions; LEFT is the only swipe direction registered.
        super(0,ItemTouchHelper.LEFT);
        mAdapter = adapter;
        // The icon and colour are loaded once through the adapter's context and reused for every
        // draw.
        deleteIcon = ContextCompat.getDrawable(mAdapter.getContext(), R.drawable.ic_delete_24px);
        int swipeColor = ResourcesCompat.getColor(mAdapter.getContext().getResources(), R.color.colorSwipeRed, null);
        deleteBackgroundColor = new ColorDrawable(swipeColor);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Assumes every row holder is a SavedListsAdapter.ViewHolder carrying its ListMetaData.
        ListMetaData listMetaData = ((SavedListsAdapter.ViewHolder)viewHolder).listMetaData;
        switch (direction) {
            case ItemTouchHelper.LEFT:
                Log.d("Constraints","swipe left");
                mAdapter.swipeLeft(listMetaData);
                break;
            // Only LEFT is registered in the constructor, and this branch performs no action.
            case ItemTouchHelper.RIGHT:
                Log.d("Constraints","swipe left");

                break;
        }

    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        int backgroundCornerOffset = 20;

        // Centres the icon vertically and uses the same gap from the right edge. Example: a 120 px
        // row with a 48 px icon gives a 36 px margin, so the icon occupies 36 to 84 px from the
        // top.
        int iconMargin = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - deleteIcon .getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + deleteIcon.getIntrinsicHeight();
        int iconLeft = 0;
        int iconRight = 0;

        if (dX < 0) {
            iconLeft = itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth();
            iconRight = itemView.getRight() - iconMargin;
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            // The background spans from the row's right edge leftward by the swipe distance plus
            // 20 px. Example: with dX -200 it starts 220 px left of the right edge, covering the
            // corner area behind the moving row.
            deleteBackgroundColor.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            deleteBackgroundColor.draw(c);
            deleteIcon.draw(c);
        } else {
            // Empty bounds draw nothing when the row is not offset to the left.
            deleteIcon.setBounds(0, 0, 0, 0);
            deleteBackgroundColor.setBounds(0, 0, 0, 0);
            deleteBackgroundColor.draw(c);
            deleteIcon.draw(c);
        }

    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true; // This true to allow swipe
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false; // This prevents drag
    }

}
