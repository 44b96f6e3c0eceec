package com.prironex.placemaker.ui.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.R;
import com.prironex.placemaker.RCListItemInfo;
import com.prironex.placemaker.RCPlace;
import com.prironex.placemaker.RCPlaceList;
import com.prironex.placemaker.RCSearchAdapter;
import com.prironex.placemaker.RCSearchAutosuggest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search screen. The host must implement OnSearchFragmentInteractionListener, which onAttach
 * checks. It must also be a MainActivity, because the back button and onPause cast to it.
 */
public class RCSearchFragment extends Fragment {
    private OnSearchFragmentInteractionListener mListener;
    private RCSearchAdapter rcSearchAdapter;
    public static final String TAG = "RCSearchFragment";
    private EditText searchEditText;
    private RCPlaceList list;
    private RcsearchViewModel rcSearchViewModel;

    /**
     * Takes effect only if called before onCreateView, where the list is handed to the adapter.
     */
    public void setList(RCPlaceList theList) {
        this.list = theList;
    }

    // Sets how the ui for the RCSearchFragment appears and defines some behaviours. First it
    // sets up an OnClickListener for the "ic_arrow" ImageButton. This hides the keyboard and
    // closes the search fragment via the activity's back handling.
    //
    // Next it sets up a TextWatcher for the EditText search input area. This TextWatcher calls
    // methods to search the RCPlaces database if there are 3 or more characters in the search input
    // area and runs a V7 Autosuggest search if the search text length is 4 or more or the text
    // contains a space. Tapping the keyboard's search action runs a V6 UK postal code search.
    //
    // Next it sets up the RecyclerView and it's Adapter for the search results. First it sets up
    // the RecyclerView's Layout Manager. This is the object that determines how the rows of the
    // list are arranged. The Layout Manager itself does not display anything but simply
    // determines the order.
    //
    // Next the RCSearchAdapter is initialized and the current list is set in it. The callbacks are
    // set for it to be used when an item on the fragment is tapped.
    //
    // Next the current ViewModel for the RCSearchFragment is established using the
    // ViewModelProvider. A LiveData Observer is set up on the ViewModel so that the
    // RCSearchAdapter can be updated when the list of autosuggest results changes.
    //
    // Next a LiveData Observer is set up to monitor the "visibleRegion" string.
    //
    // Finally the previously set up RecyclerView Adapter is set up for the RecyclerView. See the
    // RCSearchAdapter for how it works.

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rcsearch_recyclerview, container, false);

        ImageButton backButton = view.findViewById(R.id.ic_arrow);
        searchEditText = view.findViewById(R.id.searchTextInput);
        searchEditText.requestFocus();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "backButton onClick");
                // Hides the keyboard using the focused view's window token. If nothing has focus,
                // nothing is hidden. The activity's back handling then closes the fragment.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View currView = getActivity().getCurrentFocus();
                if (currView != null) {
                    inputManager.hideSoftInputFromWindow(currView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                ((MainActivity) RCSearchFragment.this.getActivity()).onBackPressed();
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "searchTextInput searchText = " + s);
                String searchText = s.toString();
                // The length check means clearing the field, as onResultSelected does, starts no
                // search. For example, "ab" starts nothing, "a b" runs both searches because it
                // has three characters and a space, and "abc" runs only searchCouchbase.
                if (s.length() > 0) {
                    if (searchText.length() >= 3) {
                        rcSearchViewModel.searchCouchbase(searchText);
                    }
                    if (searchText.length() >= 4 || searchText.contains(" ")) {
                        rcSearchViewModel.getV7Autosuggest(searchText);
                    }
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {};
            public void onTextChanged(CharSequence s, int start, int before, int count) {};
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes Enter key-down so the EditText does not handle it itself. The search
                // comes from the editor action below.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.d(TAG, "searchTextInput DONE searchText = " + searchEditText.getText());
                    return true;
                }
                return false;
            }
        });
        searchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers the postal code lookup. Returning
                // true stops the default action handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.d(TAG, "searchTextInput Search tapped searchText = " + searchEditText.getText());
                    rcSearchViewModel.getV6UKPostalCode(String.valueOf(searchEditText.getText()));
                    return true;
                }
                return false;
            }
        });

        RecyclerView rv = view.findViewById(R.id.recyclerView);
        rv.setHasFixedSize(true); // Applies when items in the list are added or deleted
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(mLayoutManager);

        RCSearchAdapter.Callback rcSearchCallback = new RCSearchAdapter.Callback() {
            @Override
            public void onRightButtonTap(int position) {
                Log.d(TAG, "onRightButtonTap position = " + position);
            }
            public void onResultSelected(int position, View view) {
                // Clearing the text first starts no new search, thanks to the empty check in the
                // watcher. The tapped position is passed to getLocationByPosition before
                // clearSearchResults runs.
                searchEditText.setText("");
                Log.d(TAG, "onResultSelected position = " + position);
                rcSearchViewModel.getLocationByPosition(position, view);
                rcSearchViewModel.clearSearchResults();

            }
        };
        rcSearchAdapter = new RCSearchAdapter(getContext(), rcSearchCallback);
        rcSearchAdapter.setList(list);

        // Activity-scoped, so the results outlive this fragment's view. The view model's context
        // is pointed at the current activity every time the view is created. Any typing that
        // reaches the text watcher happens after this assignment.
        rcSearchViewModel = new ViewModelProvider(getActivity()).get(RcsearchViewModel.class);
        rcSearchViewModel.context = getActivity();
        final Observer<ArrayList<RCSearchAutosuggest>> searchAutosuggestResultsObserver =
                new Observer<ArrayList<RCSearchAutosuggest>>() {
                    @Override
                    public void onChanged(ArrayList<RCSearchAutosuggest> newSearchResults) {
                        Log.d(TAG, "searchAutosuggestResults onChanged");
                        if (list != null) {
                            HashMap<String, RCListItemInfo> listMap = new HashMap<String, RCListItemInfo>();
                            ArrayList<RCListItemInfo> listItems = list.getListItems();
                            for (RCListItemInfo listItem : listItems) {
                                RCPlace place = listItem.getPlace();
                                if (place != null) {
                                    listMap.put(place.uuid, listItem);
                                }
                            }
                        }
                        // The adapter gets the new results and redraws fully, then the host is
                        // notified. mListener is set in onAttach, so it is non-null here.
                        rcSearchAdapter.setAutoSuggestResults(newSearchResults);
                        rcSearchAdapter.notifyDataSetChanged();
                        mListener.onSearchFragmentSearchResultsUpdated(newSearchResults);
                    }
                };
        // Observed for this view only, so a view made again does not add a second observer.
        rcSearchViewModel.getSearchAutosuggestResults().observe(getViewLifecycleOwner(), searchAutosuggestResultsObserver);

        final Observer<String> visibleRegionObserver =
                new Observer<String>() {
                    @Override
                    public void onChanged(String region) {
                        Log.d(TAG, "getVisibleRegion onChanged " + region);
                    }
                };
        rcSearchViewModel.getVisibleRegionString().observe(getViewLifecycleOwner(), visibleRegionObserver);

        // DEFINING THE ADAPTER OF THE RECYCLERVIEW TO BE THE RCSearchAdapter
        // The RecyclerView holds the lists of results. This also (re)loads the adapter.
        rv.setAdapter(rcSearchAdapter);

        return view;
    }

    /**
     * Drops view references so the fragment does not keep a destroyed view hierarchy alive while
     * it stays attached.
     */
    public void onDestroyView() {
        rcSearchAdapter = null;
        searchEditText = null;
        super.onDestroyView();
    }

    public RCSearchFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so a host without the listener fails immediately rather than when
        // the first results arrive.
        if (context instanceof OnSearchFragmentInteractionListener) {
            mListener = (OnSearchFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity activity = (MainActivity) getActivity();
        activity.showFab();
    }

    public void showKeyboard() {
        // Does nothing once onDestroyView has cleared searchEditText.
        if (searchEditText != null) {
            searchEditText.requestFocus();
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View currView = getView();
            if (currView != null) {
                // Uses the fragment's root view token. A flag of 0 hides the keyboard however it
                // was shown.
                imgr.hideSoftInputFromWindow(currView.getWindowToken(), 0);
            }
        }
    }

    // Implemented by the hosting activity (checked in onAttach) to receive updated search results.
    public interface OnSearchFragmentInteractionListener {
        void onSearchFragmentSearchResultsUpdated(ArrayList<RCSearchAutosuggest> list);
    }

}
