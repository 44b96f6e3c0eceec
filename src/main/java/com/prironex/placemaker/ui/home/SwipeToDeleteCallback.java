/*
 * Lets the user act on the rows of the home list by swiping and long-press dragging them, while
 * painting a coloured background and icon behind each swiped row. A left swipe goes to the
 * activity's deleteItem and a right swipe to its swipeRight, both with the row position. A drag
 * reorders rows through the adapter. getMovementFlags asks the list held by the shared
 * HomeViewModel which gestures the signed-in user may make on each row. onMove, onSelectedChanged,
 * onSwiped and clearView share the didMove, didSwipe and drag-row fields. Through them, a press
 * that neither moves nor swipes opens the move dialog, and a reorder is reported to the activity
 * once it ends.
 */
package com.prironex.placemaker.ui.home;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.R;
import com.prironex.placemaker.RCListItemInfo;
import com.prironex.placemaker.RCPlaceList;

// Class to handle swipe gestures
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private RCListRecyclerViewAdapter mAdapter;
    private Drawable deleteIcon;
    private final ColorDrawable deleteBackgroundColor;
    private Drawable checkIcon;
    private final ColorDrawable checkBackgroundColor;
    private HomeViewModel homeViewModel;
    /**
     * didMove is set by onMove and didSwipe when a swipe starts or lands, and both are cleared at
     * IDLE so each gesture starts clean.
     */
    private boolean didMove = false;
    private boolean didSwipe = false;
    /**
     * -1 means no press or drag row is recorded; otherwise it holds the row where the current
     * press or drag began.
     */
    private int startDragRow = -1;
    /**
     * Latest target row from onMove, compared with startDragRow in clearView to decide whether a
     * move happened.
     */
    private int endDragRow = -1;

    public SwipeToDeleteCallback(RCListRecyclerViewAdapter adapter) {

        // No drag and swipe in both directions as defaults, which getMovementFlags narrows for
        // each row.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

        // Get the view model through the adapter's activity
        MainActivity rootActivity = (MainActivity) adapter.getContext();
        // The adapter's context must be a MainActivity or the cast throws, and scoping the
        // provider to that activity yields the view model instance other activity-scoped users
        // share.
        homeViewModel = new ViewModelProvider(rootActivity).get(HomeViewModel.class);

        this.mAdapter = adapter;

        deleteIcon = ContextCompat.getDrawable(mAdapter.getContext(), R.drawable.ic_delete_24px);
        int colorRed = ResourcesCompat.getColor(mAdapter.getContext().getResources(), R.color.colorSwipeRed, null);
        deleteBackgroundColor = new ColorDrawable(colorRed);

        checkIcon = ContextCompat.getDrawable(mAdapter.getContext(), R.drawable.ic_tick);
        int colorGreen = ResourcesCompat.getColor(mAdapter.getContext().getResources(), R.color.colorSwipeGreen, null);
        checkBackgroundColor = new ColorDrawable(colorGreen);
    }

    // Allowed swipe and drag directions depend on the user's permissions for the list
    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // A signed-out user is checked against the list's permissions with an empty email.
        String userEmail = "";
        if (currentUser != null) {
            userEmail = currentUser.getEmail();
        }
        RCPlaceList plist = homeViewModel.getList();

        int dragFlags = 0;
        int swipeFlags = 0;

        // Comment permission alone allows only a right swipe, while write permission adds a left
        // swipe and vertical drag. For example, a commenter without write access gets swipe RIGHT
        // and drag 0.
        if (plist.canUserComment(userEmail)) {
            Log.d("Constraints", "can comment");
            swipeFlags = ItemTouchHelper.RIGHT;
        }

        if (plist.canUserWrite(userEmail)) {
            Log.d("Constraints", "can write");
            swipeFlags = swipeFlags | ItemTouchHelper.LEFT;
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    // When a row is selected for movement
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        // Refusing a target of another view type leaves the dragged row where it is.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            Log.d("Constraints", "return false");
            return false;
        }
        didMove = true;
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        // The first from-position of a drag is kept across onMove steps while the end follows each
        // target. Dragging row 2 to 5 gives moves 2→3, 3→4, 4→5, leaving start 2 and end 5.
        if (startDragRow == -1) {
            startDragRow = fromPosition;
        }
        endDragRow = toPosition;
        // Reorders the adapter's data to match the step ItemTouchHelper just made.
        mAdapter.onItemMove(fromPosition, toPosition);
        return true;
    }

    // Called when starting a drag, or ending a drag. change colors
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        Log.d("Constraints", "onSelectedChanged actionState " + actionState);

        switch (actionState) {
            case ItemTouchHelper.ACTION_STATE_DRAG:   // starting a drag
                Log.d("Constraints", "ItemTouchHelper.ACTION_STATE_DRAG:");
                if (viewHolder instanceof RCListRecyclerViewAdapter.ViewHolder) {
                    ((RCListRecyclerViewAdapter.ViewHolder) viewHolder).onItemSelected();
                    // Records the pressed row so that, if the gesture ends with no move or swipe,
                    // IDLE can open the move dialog for it.
                    startDragRow = viewHolder.getAdapterPosition();
                }
                // onSwiped of the previous gesture comes after its IDLE reset, so it is cleared here.
                didSwipe = false;
                break;

            case ItemTouchHelper.ACTION_STATE_SWIPE:
                if (viewHolder instanceof RCListRecyclerViewAdapter.ViewHolder) {
                    ((RCListRecyclerViewAdapter.ViewHolder) viewHolder).onItemSelected();
                }
                didSwipe = true;
                // A swipe is not a press on a row, so no move dialog may follow it.
                startDragRow = -1;
                break;

            case ItemTouchHelper.ACTION_STATE_IDLE:   // not dragging

                // user touched but didn't move and release
                if (!didMove && !(didSwipe)) {

                    // We use the constraint that if the row is clicked, and then we call this,
                    // and then didMove and didSwipe were not set since it was clicked,
                    // that's the exact place the row was clicked. So, show move dialog
                    if (startDragRow >= 0 && startDragRow < mAdapter.getItemCount()) {
                        // The bounds check keeps the dialog from being asked for a row that no
                        // longer exists.
                        mAdapter.displayMoveDialog(startDragRow);
                    }

                }
                didMove = false;
                didSwipe = false;
                startDragRow = -1;
                break;
        }
        // The base class still needs the state change for its own handling.
        super.onSelectedChanged(viewHolder, actionState);
    }

    // Undo colors changed on the item being dragged
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // If moved, tell the activity the move is complete
        if (startDragRow != endDragRow) {
            Log.d("Constraints", "Row Moved");

            MainActivity rootActivity = (MainActivity) mAdapter.getContext();
            rootActivity.moveCompleted();
            // Reported once: a later swipe or press is not a move.
            endDragRow = -1;
        }

        // Restores full opacity on the released row.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof RCListRecyclerViewAdapter.ViewHolder) {
            ((RCListRecyclerViewAdapter.ViewHolder) viewHolder).onItemClear();
        }
    }

    // Handle swipe actions
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        didSwipe = true;
        // Position of the row within this adapter, passed to the activity handlers.
        int position = viewHolder.getBindingAdapterPosition();

        MainActivity rootActivity = (MainActivity) mAdapter.getContext();
        switch (direction) {
            case (ItemTouchHelper.LEFT):
                Log.d("Constraints", "swipe left");

                rootActivity.deleteItem(position);
                break;

            case (ItemTouchHelper.RIGHT):
                Log.d("Constraints", "swipe right");

                rootActivity.swipeRight(position);
                break;
        }
    }

    @Override   // called when swipe gesture moves
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();

        // Common constants
        int margin = (itemHeight - deleteIcon.getIntrinsicHeight()) / 2;
        int intrinsicTop = itemView.getTop() + (itemHeight - deleteIcon.getIntrinsicHeight()) / 2;
        int intrinsicBottom = intrinsicTop + deleteIcon.getIntrinsicHeight();

        if (dX > 0) { // swipe right, add icon
            int intrinsicLeft = itemView.getLeft() + margin;
            int intrinsicRight = itemView.getLeft() + margin + deleteIcon.getIntrinsicWidth();
            checkIcon.setBounds(intrinsicLeft, intrinsicTop, intrinsicRight, intrinsicBottom);

            // (left, top, right, bottom)
            checkBackgroundColor.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20, itemView.getBottom());
            checkBackgroundColor.draw(c);

            // If it's checked, do not redraw it
            int position = viewHolder.getAdapterPosition();

            MainActivity activity = (MainActivity) mAdapter.getContext();
            RCListItemInfo item = activity.getItem(position);
            // The tick appears only while the finger is still on the row and the item is not
            // already checked, and a null item skips it.
            if ((item != null) && (!item.checked)) {
                if (isCurrentlyActive) {
                    checkIcon.draw(c);
                }
            }
        } else if (dX < 0) {  // user swiped to the left, so we draw a red delete background

            // (left, top, right, bottom)
            int intrinsicLeft = itemView.getRight() - margin - deleteIcon.getIntrinsicWidth();
            int intrinsicRight = itemView.getRight() - margin;
            deleteIcon.setBounds(intrinsicLeft, intrinsicTop, intrinsicRight, intrinsicBottom);
            // dX is negative here, so the fill starts 20 px beyond the swiped edge: dX −100 on a
            // row ending at 1080 fills 960 to 1080.
            deleteBackgroundColor.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            deleteBackgroundColor.draw(c);
            deleteIcon.draw(c);
        } else {
            // With no horizontal offset every drawable used is given empty bounds, so nothing is
            // painted behind the row.
            deleteIcon.setBounds(0, 0, 0, 0);
            checkBackgroundColor.setBounds(0, 0, 0, 0);
            deleteBackgroundColor.setBounds(0, 0, 0, 0);
            checkBackgroundColor.draw(c);
            deleteBackgroundColor.draw(c);
            deleteIcon.draw(c);
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press starts a drag, within the directions getMovementFlags allows.
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swipes start from touching the row itself, limited by the per-row swipe flags.
        return true;
    }
}
