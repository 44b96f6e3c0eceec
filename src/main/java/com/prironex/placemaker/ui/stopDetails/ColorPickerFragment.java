/*
 * Shows a screen of color swatches in two grids: a saved list of recently used colors and a fixed
 * list of suggested colors. The picked color goes to a registered listener. newInstance stores the
 * view width in the arguments. onCreate turns that width into a column count and loads the recent
 * list from preferences, seeding it with the orange default when it is empty. onCreateView builds
 * both grids with that column count and the same spacing, and a tap in either grid reaches
 * onItemClick, which closes the screen, moves the color to the front of the recent list, caps it,
 * saves it and then calls the listener.
 */
package com.prironex.placemaker.ui.stopDetails;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.R;
import com.prironex.placemaker.RCPlaceList;
import com.prironex.placemaker.RCPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ColorPickerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ColorPickerFragment extends Fragment implements ColorPickerAdapter.ItemClickListener {
    private static final String ARG_VIEW_WIDTH = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Must be set through setListener before any swatch is tapped, because onItemClick calls it
     * without a check.
     */
    private ColorSelectedListener mListener;
    public static final String TAG = "ColorPickerFragment";
    public static final int placeMakerOrange = RCPlaceList.placemakerOrangeColorAsInteger;
    public static final int white = getIntFromColor(255,255,255);
    public static final int routerYellow = getIntFromColor(255,255,25);
    public static final int routerGray = getIntFromColor(128,128,128);
    public static final int routerRed = getIntFromColor(238,15,11);
    public static final int routerGreen = getIntFromColor(60,180,75);

    public static final int routerBlue = getIntFromColor(0,130,200);
    public static final int routerMagenta = getIntFromColor(240,50,230);

    public static final int routerPurple = getIntFromColor(145,30,180);
    public static final int routerBrown = getIntFromColor(170,110,40);
    public static final int routerPink = getIntFromColor(255,195,195);
    public static final int MODE_STOP_PICKER = 0;
    public static final int MODE_LIST_PICKER = 1;
    public static final int MODE_UPDATE_ALL_STOPS_PICKER = 2;
    public int mode = MODE_STOP_PICKER;
    /**
     * Static fields are initialized in textual order, and the named colors above come from a
     * method call rather than being compile-time constants. They must stay declared above this
     * list, or it would capture zeros instead of colors.
     */
    private static final ArrayList<Integer> suggestedColors = new ArrayList<>(Arrays.asList(
            routerGreen,routerRed,routerYellow,routerBlue,routerPurple,getIntFromColor(70,240,240),routerMagenta,
            routerGray,getIntFromColor(210,245,60),routerPink,getIntFromColor(0,128,128),
            getIntFromColor(230,190,255),routerBrown,getIntFromColor(255,250,200),getIntFromColor(128,0,0),
            getIntFromColor(170,255,195),getIntFromColor(128,128,0),getIntFromColor(255,215,180),
            getIntFromColor(37,51,108),
            getIntFromColor(85,85,85),
            white));
    /**
     * Holds the most recent color first, with no duplicates and at most MAX_RECENT_SIZE entries.
     * The same list feeds the recent grid and is saved to preferences after each pick.
     */
    private ArrayList<Integer> recentColorArray;
    private static final int ICON_WIDTH = 60;
    public static final int MAX_RECENT_SIZE = 10;
    /**
     * Computed as viewWidth / ICON_WIDTH with integer division, so a width of 350 gives 5 columns.
     * GridLayoutManager needs a span of at least 1, so the width must be at least 60.
     */
    private int numberOfColumns;
    private int viewWidth;
    private ColorPickerAdapter suggestedColorsAdapter;
    private ColorPickerAdapter recentColorsAdapter;
    public interface ColorSelectedListener {
        void colorSelected(int color);
    }
    public void setListener(ColorSelectedListener listener) {
        mListener = listener;
    }

    public ColorPickerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param viewWidth Width of the view, used to compute the number of color columns.
     * @return A new instance of fragment ColorPickerFragment.
     */
    public static ColorPickerFragment newInstance(int viewWidth) {
        ColorPickerFragment fragment = new ColorPickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VIEW_WIDTH, viewWidth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            numberOfColumns = viewWidth / ICON_WIDTH;
            viewWidth = getArguments().getInt(ARG_VIEW_WIDTH);
            // An empty stored list is replaced with one holding only the orange default, and that
            // list is written back so the next load finds it.
            recentColorArray = RCPreferences.getIntArray(getActivity(),R.string.preference_recently_used_colors);
            if (recentColorArray.size() == 0) {
                recentColorArray = new ArrayList<>();
                recentColorArray.add(placeMakerOrange);
                RCPreferences.putIntArray(getActivity(), R.string.preference_recently_used_colors,recentColorArray);
            }
            numberOfColumns = viewWidth / ICON_WIDTH;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_color_picker, container, false);
        MainActivity mainActivity = (MainActivity) getActivity();
        ImageButton backArrow = rootView.findViewById(R.id.color_picker_back_button);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.onBackPressed();
            }
        });
        RecyclerView recentRecyclerView = rootView.findViewById(R.id.recentColorsRecyclerView);
        recentRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), numberOfColumns));
        recentColorsAdapter = new ColorPickerAdapter(getContext(), recentColorArray);
        recentColorsAdapter.setClickListener(this);
        recentRecyclerView.setAdapter(recentColorsAdapter);
        // One decoration instance serves both grids, since it only carries a fixed pixel offset.
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.item_offset);
        recentRecyclerView.addItemDecoration(itemDecoration);

        RecyclerView suggestedRecyclerView = rootView.findViewById(R.id.suggestedColorsRecyclerView);
        suggestedRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), numberOfColumns));
        suggestedColorsAdapter = new ColorPickerAdapter(getContext(), suggestedColors);
        suggestedColorsAdapter.setClickListener(this);
        suggestedRecyclerView.setAdapter(suggestedColorsAdapter);
        suggestedRecyclerView.addItemDecoration(itemDecoration);
        return rootView;
    }

    @Override
    public void onItemClick(int color) {
        Log.d(TAG, "item Clicked color = " + color);
        MainActivity activity = (MainActivity) getActivity();
        // The picker is closed first, and the recent-list update and listener call still run
        // afterwards through the held activity reference.
        activity.onBackPressed();
        // Removing any earlier copy before inserting at index 0 keeps the list free of duplicates,
        // so picking a color again moves it to the front. For example, [A, B, C] with C picked
        // becomes [C, A, B].
        removeColorIfExists(color);
        recentColorArray.add(0,color);
        // This keeps indices 0 to MAX_RECENT_SIZE - 1, so up to 10 entries. For example, a size of
        // 11 drops only index 10.
        for (int i = recentColorArray.size() - 1; i >= MAX_RECENT_SIZE; i--) {
            recentColorArray.remove(i);
        }
        // Saved on every pick so the order survives the fragment being recreated.
        RCPreferences.putIntArray(activity, R.string.preference_recently_used_colors,recentColorArray);
        mListener.colorSelected(color);
    }

    private void removeColorIfExists(int color) {
        for (Integer stopColor : recentColorArray) {
            // Compares by value through unboxing, and remove gets the Integer overload, which
            // removes by element rather than by index.
            if (stopColor == color) {
                recentColorArray.remove(stopColor);
                // The break is required, because continuing a for-each after removing from the
                // list throws ConcurrentModificationException. One removal is enough because the
                // list holds no duplicates.
                break;
            }
        }
    }

    /**
     * Packs 8-bit channels into an opaque ARGB int, so (238, 15, 11) becomes 0xFFEE0F0B. Each
     * channel is cut to its low 8 bits, so out-of-range input wraps: a red of 300 becomes 44.
     */
    public static int getIntFromColor(int R, int G, int B){
        R = (R << 16) & 0x00FF0000; //Shift red 16-bits and mask out other stuff
        G = (G << 8) & 0x0000FF00; //Shift Green 8-bits and mask out other stuff
        B = B & 0x000000FF; //Mask out anything not blue.

        return 0xFF000000 | R | G | B; //0xFF000000 for 100% Alpha. Bitwise OR everything together.
    }

}
