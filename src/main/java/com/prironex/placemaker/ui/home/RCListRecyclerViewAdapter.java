/*
 * Binds each row of the home stop list to the data held by an activity-scoped HomeViewModel. Each
 * row shows a name, the place's notes or address, an icon, and a right-hand indicator: a tick, the
 * START label, a driving leg, or a distance from the previous item. Taps and touches on a row go
 * to the Callback given to the constructor, which every holder receives when it is bound. Drags go
 * through MainActivity.move and then redraw the shifted rows and their markers. The context must
 * be the MainActivity, and homeFragment must be set before rows are bound.
 */
package com.prironex.placemaker.ui.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.R;
import com.prironex.placemaker.RCIconFactory;
import com.prironex.placemaker.RCListItemInfo;
import com.prironex.placemaker.RCPlace;
import com.prironex.placemaker.RCPlaceList;
import com.prironex.placemaker.RCUtilities;

public class RCListRecyclerViewAdapter extends RecyclerView.Adapter<RCListRecyclerViewAdapter.ViewHolder>  {

    /**
     * Kept to 23 characters, the log tag length that older Android versions enforce; the static
     * ViewHolder also logs with it.
     */
    private static final String TAG = "RCListRecyclerViewAdptr";
    private Context context;
    private Callback callback; // This class's self-defined callback
    /**
     * Assigned from outside the adapter. Binding reads isMetric from it for distance units, and
     * displayMoveDialog calls it, so it must not be null by then.
     */
    public HomeFragment homeFragment;
    /**
     * Supplies both the row count and the item data, so the count and the bound rows stay
     * consistent.
     */
    private HomeViewModel homeViewModel;

    public RCListRecyclerViewAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        // The cast requires a FragmentActivity. Keying the provider on the activity returns the
        // same HomeViewModel instance that other code scoped to that activity gets.
        homeViewModel = new ViewModelProvider((FragmentActivity) context).get(HomeViewModel.class);
    }

    /**
     * Every view type inflates the same stoplist_row_item layout, so the type never changes a
     * row's look. The fallback after the switch covers any other type value.
     */
    @Override
    public RCListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0: // normal row
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stoplist_row_item, parent, false);
                return new RCListRecyclerViewAdapter.ViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stoplist_row_item, parent, false);
                return new RCListRecyclerViewAdapter.ViewHolder(view);
        }
        // Always return something!
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stoplist_row_item, parent, false);
        return new RCListRecyclerViewAdapter.ViewHolder(view);
    }

    /**
     * Positions below the model count get type 0. Type 1 applies only to positions at or past the
     * count, which getItemCount never reports.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < homeViewModel.getCount()) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Hides all six right-button views. Each bind branch calls this first and then shows only its
     * own views, so a recycled holder never keeps an icon or text from the row it showed before.
     */
    public void hideRightButtonViews(RCListRecyclerViewAdapter.ViewHolder viewHolder) {
        TextView tv = viewHolder.rightButtonLayout.findViewById(R.id.startTextView);
        tv.setVisibility(View.INVISIBLE);
        ImageView iv = viewHolder.rightButtonLayout.findViewById(R.id.birdImageView);
        iv.setVisibility(View.INVISIBLE);
        tv = viewHolder.rightButtonLayout.findViewById(R.id.birdTextView);
        tv.setVisibility(View.INVISIBLE);
        iv = viewHolder.rightButtonLayout.findViewById(R.id.carImageView);
        iv.setVisibility(View.INVISIBLE);
        tv = viewHolder.rightButtonLayout.findViewById(R.id.carTextView);
        tv.setVisibility(View.INVISIBLE);
        iv = viewHolder.rightButtonLayout.findViewById(R.id.tickImageView);
        iv.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBindViewHolder(final RCListRecyclerViewAdapter.ViewHolder holder, final int position) {
        // Set on every bind so that recycled holders also route their events to this adapter's
        // callback.
        holder.callback = callback;
        Log.d(TAG, "Element " + position + " set.");
        // Guards against positions that the model no longer holds; such a row is left as it was.
        if (position < homeViewModel.getCount()) {
            RCListItemInfo itemInfo = homeViewModel.getItemInfoForIndexNumber(position);
            holder.nameTextView.setText(itemInfo.getPlace().displayName);
            // Non-empty notes take the second line. When notes are null or empty, the formatted
            // address is shown instead.
            if ((itemInfo.getPlace().notes != null) && !itemInfo.getPlace().notes.isEmpty()) {
                holder.addressTextView.setText(itemInfo.getPlace().notes);
            } else {
                holder.addressTextView.setText(itemInfo.getPlace().formattedAddress);
            }
            // The left icon is built from the item together with its own colour.
            holder.leftButton.setImageDrawable(RCIconFactory.getListButtonImage(itemInfo, holder.leftButton, itemInfo.getColor()));
            // A checked item always shows the tick, whatever its position or leg data.
            if (itemInfo.checked) {
                ContextCompat.getDrawable(context, R.drawable.ic_tick).setBounds(0, 0, 44, 44);
                // Display tick
                hideRightButtonViews(holder);
                ImageView iv = holder.rightButtonLayout.findViewById(R.id.tickImageView);
                iv.setVisibility(View.VISIBLE);
            } else {
                // Position 0 has no previous stop, so it falls to the START branch below.
                if (position != 0) {
                    RCListItemInfo thisItem = homeViewModel.getItemInfoForIndexNumber(position);
                    // The car layout needs both the travel time and the distance to the previous
                    // stop. If either is missing, the row shows the distance computed from the two
                    // items instead.
                    if ((thisItem.previousStopTravelTime != null) && (thisItem.previousStopDistance != null)) {
                        TextView tv;
                        // Display car icon
                        // Display car distance, car time and possibly stop duration
                        hideRightButtonViews(holder);
                        ImageView iv = holder.rightButtonLayout.findViewById(R.id.carImageView);
                        iv.setVisibility(View.VISIBLE);
                        tv = holder.rightButtonLayout.findViewById(R.id.carTextView);
                        tv.setVisibility(View.VISIBLE);
                        String distanceString = "";
                        String travelTimeString = "";
                        if (itemInfo.previousStopDistance != null) {
                            distanceString = RCUtilities.distanceString(itemInfo.previousStopDistance, homeFragment.isMetric());
                        }
                        if (itemInfo.previousStopTravelTime != null) {
                            travelTimeString = RCUtilities.travelTimeStringForTimeInSeconds(itemInfo.previousStopTravelTime);
                        }
                        // Starts at 0 so that a missing value in whichever source is chosen leaves
                        // no duration line.
                        Long stopDuration = 0L;
                        // Source 0 reads the item's own stopDuration, source 1 reads the place's
                        // placeStopTime, and any other value reads the list-wide listStopTime.
                        switch (thisItem.getStopDurationSourceAsInt()) {
                            case 0:
                                if (thisItem.stopDuration != null) {
                                    stopDuration = thisItem.stopDuration;
                                }
                                break;
                            case 1:
                                RCPlace place = thisItem.getPlace();
                                if (place != null) {
                                    if (place.placeStopTime != null) {
                                        stopDuration = place.placeStopTime;
                                    }
                                }
                                break;
                            default:
                                RCPlaceList list = homeViewModel.getList();
                                if (list != null) {
                                    if (list.listStopTime != null) {
                                        stopDuration = list.listStopTime;
                                    }
                                }
                                break;
                        }
                        // A zero duration gives two lines, distance and travel time. For example,
                        // a stopDuration of 15 adds a third line, "15m".
                        if (stopDuration == 0L) {
                            tv.setText(distanceString + "\n" + travelTimeString);
                        } else {
                            tv.setText(distanceString + "\n" + travelTimeString + "\n" + stopDuration + "m");
                        }

                    } else {
                        // Display bird icon
                        // Display bird distance
                        hideRightButtonViews(holder);
                        ImageView iv = holder.rightButtonLayout.findViewById(R.id.birdImageView);
                        iv.setVisibility(View.VISIBLE);
                        TextView tv = holder.rightButtonLayout.findViewById(R.id.birdTextView);
                        tv.setVisibility(View.VISIBLE);
                        if (position > 0) {
                            // Takes the previous item and this one and asks the list for the
                            // distance between them, formatted in the fragment's units.
                            RCListItemInfo priorStopInfo = homeViewModel.getItemInfoForIndexNumber(position - 1);
                            RCListItemInfo nextStopInfo = homeViewModel.getItemInfoForIndexNumber(position);
                            tv.setText(RCUtilities.distanceString(homeViewModel.getList().getDistanceBetweenTwoItems(priorStopInfo, nextStopInfo), homeFragment.isMetric()));
                        }
                    }
                } else {
                    // The first unchecked row shows only the START label.
                    hideRightButtonViews(holder);
                    TextView tv = holder.rightButtonLayout.findViewById(R.id.startTextView);
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Updates the data first, then animates the move. It then rebinds every row from the lower to
     * the higher position inclusive, and the row after them, and calls updateMarker for each. A
     * shifted row's right button depends on its index and its predecessor: position 0 shows START,
     * later rows show the leg from the previous item, and the row after the higher position has a
     * new previous item too. For example, moving 5 to 2 refreshes rows 2, 3, 4, 5 and 6. Always
     * returns true.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The data is reordered first, so the rows rebound below read the new order.
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.move(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        if (fromPosition < toPosition) {
            // The getItemCount bound stops the loop at the last row. With 6 items, moving 2 to 5
            // refreshes rows 2 to 5, and row 6 is skipped because it does not exist.
            for (int i = fromPosition; i <= toPosition + 1 && i < getItemCount(); i++) {
                notifyItemChanged(i);
                mainActivity.updateMarker(i);
            }
        } else {
            // An upward move uses the same range with the ends swapped. Moving 5 to 2 starts at 2
            // and ends at 6.
            for (int i = toPosition; i <= fromPosition + 1 && i < getItemCount(); i++) {
                notifyItemChanged(i);
                mainActivity.updateMarker(i);
            }
        }
        return true;
    }

    /**
     * Delegates to the fragment, so homeFragment must be set before this is called.
     */
    public void displayMoveDialog(int position) {
        Log.d(TAG, "displayMoveDialog ");
        homeFragment.moveRowDialog(position);
    }

    /**
     * Reads the model on each call, so notifications must follow any change in the model's count.
     */
    @Override
    public int getItemCount() {
        return homeViewModel.getCount();
    }

    /**
     * Returns the context given to the constructor, which is the activity.
     */
    public Context getContext() {
        return context;
    }

    // Class ViewHolder must be static or memory leaks can occur, ie. if it isn't static it would contain a reference
    // to the RCListRecyclerViewAdapter instance that enclosed it e.g. it might prevent a fragment from being GC'd
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Null until the first bind. The long-click and touch handlers below call it without a
         * check, so they depend on onBindViewHolder having run.
         */
        protected RCListRecyclerViewAdapter.Callback callback;
        private final TextView nameTextView;
        private final TextView addressTextView;
        private final ImageButton leftButton;
        private final ConstraintLayout rightButtonLayout;


        public ViewHolder(View itemView) {
            super(itemView);

            // Only logs. Real taps are handled by the child views' listeners further down.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                }
            });

            nameTextView = itemView.findViewById(R.id.nameTextView);
            addressTextView = itemView.findViewById(R.id.addressTextView);
            leftButton = itemView.findViewById(R.id.leftButton);
            rightButtonLayout = itemView.findViewById(R.id.rightButton);

            // Returning true consumes the long press, so the name and address click listeners do
            // not also fire for it.
            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.d(TAG, "Element " + getAdapterPosition() + " onLongClick.");
                    callback.onLongClick(getAdapterPosition());
                    return true;
                }
            };
            nameTextView.setOnLongClickListener(onLongClickListener);
            addressTextView.setOnLongClickListener(onLongClickListener);


            // Forwards down, up and cancel on the name and address to the callback. Move and other
            // actions are ignored.
            View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Log.d(this.getClass().getName(), "touch event: " + motionEvent.toString());
                    // getAdapterPosition can be NO_POSITION (-1) while the list is laying out, and
                    // the callback then receives -1.
                    switch(motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            callback.onTouchDown(getAdapterPosition());
                            break;
                        case MotionEvent.ACTION_UP:
                            callback.onTouchUp(getAdapterPosition());
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            callback.onTouchCancel(getAdapterPosition());
                            break;
                    }
                    return false; // By returning false, recycler view still sees touch even if it has been handled by this view
                }
            };
            nameTextView.setOnTouchListener(onTouchListener);
            addressTextView.setOnTouchListener(onTouchListener);


            // Gives press feedback by recolouring the background: gray while pressed, light gray
            // on release or cancel. No onTouchDown is sent from here.
            rightButtonLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Log.d(this.getClass().getName(), "touch event: " + motionEvent.toString());
                    // The casts below require the layout's background to be a GradientDrawable;
                    // any other drawable throws ClassCastException on the first touch.
                    Drawable drawable = rightButtonLayout.getBackground();
                    switch(motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((GradientDrawable) drawable).setColor(Color.GRAY);
                            break;
                        case MotionEvent.ACTION_UP:
                            callback.onTouchUp(getAdapterPosition());
                            ((GradientDrawable) drawable).setColor(Color.LTGRAY);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            callback.onTouchCancel(getAdapterPosition());
                            ((GradientDrawable) drawable).setColor(Color.LTGRAY);
                            break;
                    }
                    // Because this returns false, the layout's own click handling still runs.
                    // onTouchUp therefore reaches the callback before onRightButtonTap does.
                    return false; // By returning false, recycler view still sees touch even if it has been handled by this view
                }
            });

            // The left icon reports its own tap, separate from the row's centre tap.
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "leftButton onClick ");
                    int position = getAdapterPosition();
                    Log.d(TAG, "position = " + position);
                    // Checked here because a tap can arrive before any bind has set the callback.
                    if (callback != null) {
                        callback.onLeftButtonTap(position);
                    }
                }
            });

            // One listener is shared by the name and address, so both report a centre tap for the
            // same position.
            View.OnClickListener rowOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "rowOnClickListener ");
                    int position = getAdapterPosition();
                    Log.d(TAG, "position = " + position);
                    if (callback != null) {
                        callback.onCenterTap(position);
                    }
                }
            };
            nameTextView.setOnClickListener(rowOnClickListener);
            addressTextView.setOnClickListener(rowOnClickListener);

            // The right-hand area reports its own tap. The touch listener above supplies the press
            // colours.
            rightButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "rightButton onClick ");
                    int position = getAdapterPosition();
                    Log.d(TAG, "position = " + position);
                    if (callback != null) {
                        callback.onRightButtonTap(position);
                    }
                }
            });
        }

        /**
         * Marks a held row with light gray. It is undone only by onItemClear.
         */
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        /**
         * Resets the marked row to a transparent background.
         */
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    /**
     * Implemented by the adapter's owner. Every method receives the adapter position at the moment
     * of the event.
     */
    public interface Callback {
        /**
         * Sent when the row's left icon is clicked.
         */
        void onLeftButtonTap(int position);
        /**
         * Sent when the right-hand area is clicked, after onTouchUp for the same gesture.
         */
        void onRightButtonTap(int position);
        /**
         * Sent when the name or address text is clicked.
         */
        void onCenterTap(int position);
        /**
         * Sent when the name or address is long-pressed. The press is consumed, so no centre tap
         * follows.
         */
        void onLongClick(int position);
        /**
         * Sent on touch down on the name or address. The right-hand area never sends it.
         */
        void onTouchDown(int position);
        /**
         * Sent when a touch on the name, address or right-hand area is cancelled.
         */
        void onTouchCancel(int position);
        /**
         * Sent when a touch on the name, address or right-hand area is released.
         */
        void onTouchUp(int position);
    }
}
