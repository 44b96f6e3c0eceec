/*
 * Shows the current place list as a swipeable RecyclerView under a status bar, and routes row
 * taps, long presses and status-bar drags to the activity and the shared HomeViewModel. The view
 * model comes from the activity's ViewModelProvider in onCreate, so it and its list outlive each
 * view this fragment builds. onCreateView wires up the adapter, swipe helper and status-bar
 * listeners, and onDestroyView drops the view references. Other code changes the list and then
 * calls the notify, updateItem and updateStatusBar methods here to refresh rows and the summary
 * text, which is built from the list's name, stop count and reported totals.
 */
package com.prironex.placemaker.ui.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.R;
import com.prironex.placemaker.RCListItemInfo;
import com.prironex.placemaker.RCPlaceList;
import com.prironex.placemaker.RCSettingsFragment;
import com.prironex.placemaker.RCUtilities;
import com.prironex.placemaker.ui.Launcher;

import java.util.Locale;

public class HomeFragment extends Fragment {

    /**
     * Argument keys read in onCreate into mParam1 and mParam2; when no arguments bundle was set,
     * both fields stay null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "HomeFragment";

    private String mParam1;
    private String mParam2;

    private HomeViewModel homeViewModel;

    private MainActivity mainActivity;

    /**
     * Row position of the latest long click, -1 until one happens; it is recorded and logged on
     * touch up, and nothing else reads it.
     */
    private int longPressPositionStart = -1;

    /**
     * Unit preference cached at creation and refreshed by updateUIincludingDisplayUnitsPreference;
     * the status text uses it for distances, and isMetric() exposes it.
     */
    private Boolean isMetric;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RCListRecyclerViewAdapter adapter;
    private View rootView;

    /**
     * Set by the status bar's long click and cleared on the next ACTION_UP, so the touch listener
     * forwards moves and releases only after a long press.
     */
    private boolean hasLongTouchOnStatusBarStarted = false;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Scoped to the activity rather than the fragment, so the same instance and its list
        // survive when this fragment's view is rebuilt.
        homeViewModel = new ViewModelProvider(getActivity()).get(HomeViewModel.class);
        mainActivity = (MainActivity) getActivity();
        isMetric = RCSettingsFragment.isMetric(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // onDestroyView drops the activity with the views, so each new view takes it again.
        mainActivity = (MainActivity) getActivity();
        
        recyclerView = rootView.findViewById(R.id.recyclerView);
        
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Rows rebound while one is dragged keep their holders, so the drag goes on past the first swap.
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        
        // Receives row events from the adapter; the positions are adapter positions and are passed
        // straight to the view model.
        RCListRecyclerViewAdapter.Callback handler =
                new RCListRecyclerViewAdapter.Callback(){
                    public void onLeftButtonTap(int position) {
                        //stop icon tapped at position
                        Log.d(TAG, "onLeftButtonTap position = "+position);
                        // The view model posts the item at this position to its itemInfoTapped
                        // LiveData, where observers pick it up.
                        HomeFragment.this.homeViewModel.stopIconClicked(position);
                    }
                    public void onRightButtonTap(int position) {
                        //navigating to position
                        Log.d(TAG, "onRightButtonTap position = "+position);
                        // Both lookups give null or an empty string when the position is past the
                        // end or the item has no place, and the launcher receives them as they
                        // are.
                        LatLng latLng = homeViewModel.getLatLngForIndexNumber(position);
                        String address = homeViewModel.getAddressStringIndexNumber(position);

                        RCListItemInfo listItem = HomeFragment.this.homeViewModel.getList()
                                .getItemForPosition(position);
                        // The map text changes only when the row exists and has a place, so a
                        // stale position leaves it unchanged.
                        if (listItem != null &&
                                listItem.getPlace() != null) {
                            HomeFragment.this.mainActivity.displayMapTextViewText(
                                    listItem.getPlace().formattedAddress);
                        }

                        Launcher.launchDefaultNavAppOrSelectApp(latLng, address, mainActivity);
                    }
                    public void onCenterTap(int position) {
                        // Drops positions outside 0..getCount()-1, such as a tap on a row that was
                        // just removed, before the activity shows details.
                        if(position >= 0 && position < HomeFragment.this.
                                homeViewModel.getCount()) {
                            MainActivity act = (MainActivity)HomeFragment.this.getActivity();
                            act.showStopDetails(position);
                        }
                    }
                    public void onLongClick(final int position) {
                        Log.d(TAG, "onLongClick position = "+position);
                        longPressPositionStart = position;
                    }
                    public void onTouchDown(int position) {
                        Log.d(TAG, "onTouchDown position = "+position);
                    }
                    public void onTouchCancel(int position) {
                        Log.d(TAG, "onTouchCancel position = "+position);
                    }

                    public void onTouchUp(int position) {
                        Log.d(TAG, "longPressPositionStart = "+longPressPositionStart);
                        Log.d(TAG, "onTouchUp position = "+position);
                    }
                };

        TextView statusText = rootView.findViewById(R.id.statusText);
        if(statusText != null){
            statusText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The flag has to be set here, because the touch listener below handles moves
                    // and the release only when it is true.
                    hasLongTouchOnStatusBarStarted = true;
                    statusBarOnLongClickStarted();

                    //returning true consumes the long click
                    return true;
                }
            });

            statusText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Log.d(TAG, "status bar on touch event = "+motionEvent.getAction());
                    // The listener always returns false, so the view's own long-click detection
                    // keeps receiving these events.
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP &&
                            hasLongTouchOnStatusBarStarted){
                        statusBarOnLongClickEnded();
                        hasLongTouchOnStatusBarStarted = false;
                    } else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE &&
                            hasLongTouchOnStatusBarStarted){
                        // Subtracting the bar's height shifts the raw screen Y; for example, raw Y
                        // 300 with a 48 px bar gives 252.
                        float lineHeight = statusText.getHeight();
                        //raw Y offset by the status bar's height
                        float motionRawY = motionEvent.getRawY() - lineHeight;
                        statusBarMoved(motionRawY);
                        Log.d(TAG, "ACTION_MOVE Y = "+motionRawY);
                    }

                    //return true = this listener consumed the event. False allow event to be passed on.
                    return false;
                }
            });
        }

        // specify an adapter
        adapter = new RCListRecyclerViewAdapter(getContext(), handler);
        recyclerView.setAdapter(adapter);

        // 1. Create an instance of ItemTouchHelper with your ItemTouchHelper.Callback implementation.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new SwipeToDeleteCallback(adapter) );

        // 2. Attach it to your RecyclerView.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The adapter keeps this back reference; it is set before the first status update.
        adapter.homeFragment = this;
        // Fills the status text once the view exists; later list changes must call updateStatusBar
        // again.
        updateStatusBar();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, updateStatusBar returns early, while methods that use recyclerView or
        // mainActivity directly require a live view. The adapter is kept, so notifyListChanged
        // still reaches it.
        rootView = null;
        mainActivity = null;
        recyclerView = null;
        layoutManager = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Requires a live view, because mainActivity is null after onDestroyView.
     */
    public void statusBarOnLongClickStarted(){
        mainActivity.statusBarLongPressStarted();
        Log.d(TAG, "statusBarOnLongClickStarted");
    }

    public void statusBarMoved(float y){
        TextView statusText = rootView.findViewById(R.id.statusText);
        // Sends the bar height plus a fixed 64 px; a 48 px bar gives 112.
        int statusHeight = statusText.getHeight() + 64;
        mainActivity.statusBarMoved(y, statusHeight);
    }

    private void statusBarOnLongClickEnded(){
        Log.d(TAG, "statusBarOnLongClickEnded");
    }

    /**
     * Re-reads the unit preference, then redraws every row and the status text so that all
     * distances switch units together.
     */
    public void updateUIincludingDisplayUnitsPreference(){
        isMetric = RCSettingsFragment.isMetric(getActivity());
        if(adapter != null){
           adapter.notifyDataSetChanged();
        }
        updateStatusBar();
    }

    /**
     * Rebinds the rows from position to the end because each of them moved up one; if the list now
     * holds 5 and position 2 was removed, rows 2, 3 and 4 are rebound.
     */
    public void notifyItemRemoved(int position){
        adapter.notifyItemRemoved(position);
        adapter.notifyItemRangeChanged(position, homeViewModel.getCount() - position);
    }

    public void notifyListChanged(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike notifyListChanged, this does not check for a null adapter, so onCreateView must have
     * run first.
     */
    public void updateItem(int index){
        adapter.notifyItemChanged(index);
    }

    public Boolean isMetric(){
        return isMetric;
    }

    /**
     * Returns without doing anything when there is no view or no status TextView, so it can be
     * called before or after the view exists.
     */
    public void updateStatusBar(){
        if(rootView == null){
            return;
        }
        TextView tv = rootView.findViewById(R.id.statusText);
        if(tv == null){
            return;
        }
        tv.setText(getStatusBarText());
        // The background colour is read again on every update, so a changed config value appears
        // at the next refresh.
        tv.setBackgroundColor(FirebaseConfig.instance.statusBarColor());
    }

    public void scrollToPosition(int position){
        recyclerView.scrollToPosition(position);
    }

    /**
     * A missing list gives the app name, and an empty list gives the tap-to-add hint, prefixed by
     * the name when one is set. Otherwise a list named Errands with 3 stops gives "Errands - 3
     * stops", and each reported total is appended after a comma.
     */
    private String getStatusBarText(){
        RCPlaceList list = this.homeViewModel.getList();
        if(list == null){
            return "PlaceMaker";
        }

        String listText = "";
        String displayName = "(unnamed)";
        Locale locale = null;

        int count = list.getCount();
        // The locale from the current configuration decides how %d renders the count.
        locale = RCUtilities.getLocale(getResources().getConfiguration());
        if(!list.getDisplayName().isEmpty()){
            displayName = list.getDisplayName();
        }
        if(count == 0){
            if(list.getDisplayName().isEmpty()){
                listText = "Tap + to add a stop";
            } else {
                listText = list.getDisplayName() + " - Tap + to add a stop";
            }
            return listText;
        } else if(count == 1){
            listText = String.format(locale, "%s - 1 stop", displayName);
        } else {
            listText = String.format(locale, "%s - %d stops", displayName, count);
        }

        // Either total may be null, and each one is appended only when the list reports it.
        Integer dist =
                list.getTotalTravelDistanceExcludingCheckedStops();
        if(dist != null) {
            listText += ", " + RCUtilities.distanceString(dist, isMetric);
        }
        Integer time = list.getTotalTravelTimeExcludingCheckedStops();
        if(time != null) {
            listText += ", " + RCUtilities.travelTimeStringForTimeInSeconds(time);
        }

        return listText;
    }

    /**
     * The adapter reorders the row first, and only then is the activity told that the move
     * finished.
     */
    private void moveItem(int oldPosition, int newPosition) {
        adapter.onItemMove(oldPosition, newPosition);
        MainActivity act = (MainActivity) getActivity();
        act.moveCompleted();
    }

    /**
     * Offers four choices for the stop at position: move it to a typed row number, make it first,
     * make it last, or copy it. Because setCancelable(false) is used, tapping outside does not
     * close the dialog; only a choice or Cancel does.
     */
    public void moveRowDialog(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.alert_move_copy_stop_title);
        builder.setCancelable(false);
        final EditText destinationStopNumber = new EditText(getContext());
        destinationStopNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setItems(
                new CharSequence[]
                        {
                                getResources().getString(R.string.alert_move_stop_message),
                                getResources().getString(R.string.alert_move_stop_make_first),
                                getResources().getString(R.string.alert_move_stop_make_last),
                                "Copy Stop"
                        },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Computed when a choice is tapped, so it reflects the count at that
                        // moment; 6 stops gives 5.
                        int lastPosition = homeViewModel.getCount() - 1;
                        switch(which) {
                            case 0:
                                // A second dialog asks for a 1-based row number.
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.alert_move_stop_title);
                                builder.setMessage(R.string.alert_move_stop_message);
                                final EditText input =
                                        new EditText(getContext());
                                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                builder.setView(input);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String value = input.getText().toString();
                                        try {
                                            int destinationIndex = Integer.parseInt(value);
                                            // Row numbers are 1-based, so entering 3 targets index
                                            // 2. Numbers outside 1..count are ignored without a
                                            // message.
                                            destinationIndex--;
                                            if(destinationIndex >= 0 && destinationIndex <= lastPosition) {
                                                moveItem(position, destinationIndex);
                                                recyclerView.scrollToPosition(destinationIndex);
                                            }
                                        }catch(NumberFormatException nfe){
                                            MainActivity act =
                                                    (MainActivity) HomeFragment.this.getActivity();
                                            act.displayAlert("Row Number Error", "Not a number.");
                                        }catch(Exception e){
                                            MainActivity act =
                                                    (MainActivity) HomeFragment.this.getActivity();
                                            act.displayAlert("Row Number Error", e.getLocalizedMessage());
                                        }
                                    }
                                });

                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                final AlertDialog alertDialog = builder.create();
                                // Keeps the keyboard visible so the number can be typed at once.
                                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                alertDialog.show();
                                break;
                            case 1:
                                moveItem(position, 0);
                                recyclerView.scrollToPosition(0);
                                break;
                            case 2:
                                moveItem(position, lastPosition);
                                recyclerView.scrollToPosition(lastPosition);
                                break;
                            case 3:
                                // The activity performs the copy; this fragment only passes the
                                // position.
                                HomeFragment.this.mainActivity.copyItem(position);
                            default:
                                break;
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
