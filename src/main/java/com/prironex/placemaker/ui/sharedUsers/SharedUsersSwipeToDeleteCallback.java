/*
 * Lets the user remove a shared user by swiping a row left, painting a red background and a delete
 * icon behind the row as it moves. Drag-to-reorder is off. getSwipeDirs blocks swiping on the
 * current user's own row, and on every row when the adapter reports no write access. A completed
 * left swipe passes the row's position to the adapter's userDeleted.
 */
package com.prironex.placemaker.ui.sharedUsers;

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

import com.prironex.placemaker.R;

public class SharedUsersSwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private SharedUsersAdapter mAdapter;
    private Drawable deleteIcon;
    private final ColorDrawable deleteBackgroundColor;

    public SharedUsersSwipeToDeleteCallback(SharedUsersAdapter adapter) {
        // No drag directions, and left as the only swipe direction; getSwipeDirs narrows this
        // further for each row.
        super(0, ItemTouchHelper.LEFT);

        mAdapter = adapter;
        // The adapter's context must be non-null.
        deleteIcon = ContextCompat.getDrawable(mAdapter.getContext(), R.drawable.ic_delete_24px);
        int color = ResourcesCompat.getColor(mAdapter.getContext().getResources(), R.color.colorSwipeRed, null);
        deleteBackgroundColor = new ColorDrawable(color);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSwiped( RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // The holder's current position in the adapter, used as the index into the users list.
        int adapterPosition = viewHolder.getAdapterPosition();

        switch (swipeDir) {
            case ItemTouchHelper.LEFT:
                Log.d("Constraints", "swipe left");
                mAdapter.userDeleted(adapterPosition);

                break;
            case ItemTouchHelper.RIGHT:
                Log.d("Constraints", "swipe left");

                break;
        }
    }

    @Override
    public void onChildDraw(
        @NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
        float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The default drawing moves the row by dX first; the background and icon are then painted
        // on the same canvas.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        // get the swiped item's view
        View itemView = viewHolder.itemView;

        // icon position
        int iconMarginVertical = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        // The icon is centred vertically, and the same gap is reused as its inset from the right
        // edge. For a 100 px row and a 24 px icon, the gap is 38, so the icon spans top+38 to
        // top+62. With the row's right edge at 1080, it spans 1018 to 1042 horizontally.
        int iconTop = itemView.getTop() + (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + deleteIcon.getIntrinsicHeight();

        // swipe left
        if (dX < 0) {
            int iconLeft = itemView.getRight() - iconMarginVertical - deleteIcon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMarginVertical;
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // The red fill runs from 20 px left of the row's moving edge to the row's right edge.
            // With dX of -200 and the right edge at 1080, it spans 860 to 1080.
            deleteBackgroundColor.setBounds(itemView.getRight() + (int) dX - 20,
                    itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else { // view is unSwiped
            // Zero bounds draw nothing, so a row at rest or moving right shows neither background
            // nor icon.
            deleteIcon.setBounds(0, 0, 0, 0);
            deleteBackgroundColor.setBounds(0, 0, 0, 0);
        }

        // draw views
        deleteBackgroundColor.draw(canvas);
        deleteIcon.draw(canvas);
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The current user's own row can never be swiped away. The match is exact string equality,
        // unlike the normalised duplicate check in the fragment.
        if (((SharedUsersAdapter.ViewHolder) viewHolder).email.equals(mAdapter.getCurrentUserEmail())) {
            return 0;
        }

        // Users who can write get the left direction set in the constructor; everyone else gets
        // none.
        if (mAdapter.canWrite()) {
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        return 0; // read only
    }
}
