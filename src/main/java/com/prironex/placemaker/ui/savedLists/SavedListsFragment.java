/*
 * Shows the user's saved lists, or the deleted ones in trash mode, in a RecyclerView and
 * reconciles local database entries with cloud list metadata. onCreateView builds the adapter, the
 * swipe handling and the sort preference, then loads either the trash or the saved lists.
 * refreshSavedLists merges cached and local metadata, sorts and displays it, then registers this
 * fragment as FirebaseProxy's directory listener and requests the user's cloud lists and
 * invitations. The results arrive asynchronously in getListsFromCloud and getInvitationsCompleted,
 * which merge into, and act on, the adapter's current lists.
 */
package com.prironex.placemaker.ui.savedLists;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.prironex.placemaker.FirebaseProxy;
import com.prironex.placemaker.ListMetaData;
import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.OnFirebaseProxyDirectoryCompletionListener;
import com.prironex.placemaker.R;
import com.prironex.placemaker.RCPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SavedListsFragment extends Fragment implements OnFirebaseProxyDirectoryCompletionListener {

    private static final String TAG = "SavedListsFragment";

    private SavedListsAdapter mAdapter;
    /**
     * Starts true but is overwritten from the stored preference in onCreateView; the sort button
     * flips it and persists the new value.
     */
    private boolean sortByMostRecentlyUsed = true;

    /**
     * Read once in onCreateView to pick the title, sort button visibility and data source, and
     * again at every swipe to choose delete behaviour.
     */
    private boolean showTrashMode = false;

    /**
     * Must be called before the view is created, because onCreateView reads the flag only once to
     * set up the screen.
     */
    public void setShowTrashMode(boolean showTrashMode) {
        this.showTrashMode = showTrashMode;
    }

    public SavedListsFragment() {


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_saved_lists, container, false);


        RecyclerView recyclerView = root.findViewById(R.id.saved_lists_recyclerview);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Bridges adapter events to MainActivity; the fragment supplies both the open-list and the
        // swipe-delete behaviour.
        SavedListsAdapter.Callback callback = new SavedListsAdapter.Callback() {

            @Override
            public void savedListAdapterListSelected(ListMetaData listMetaData) {
                Log.d(TAG, "onResultSelected listUUID = " + listMetaData.uuid);
                MainActivity main = (MainActivity) getActivity();
                // Opens the chosen list in the activity, then pops this screen so the list is
                // visible.
                main.openListWithListMeta(listMetaData);
                main.onBackPressed();
            }

            @Override
            public void swipeLeft(ListMetaData listMetaData) {

                // In trash mode the local copy is deleted outright. Otherwise MainActivity
                // decides, and the row is removed only if it returns true.
                if (showTrashMode) {
                    ((MainActivity) getActivity()).deleteLocalList(listMetaData.uuid);
                    deleteList(listMetaData.uuid);
                } else {
                    boolean canDelete = ((MainActivity) getActivity()).deleteListRequestFromSavedLists(listMetaData.uuid);
                    if (canDelete) {
                        deleteList(listMetaData.uuid);
                    }
                }

            }
        };

        mAdapter = new SavedListsAdapter(getContext(), callback);

        // Read before the refresh below so the first load already uses the stored order.
        if (RCPreferences.getBoolValue(getActivity(), R.string.by_most_recently_used)) {
            this.sortByMostRecentlyUsed = true;
        } else {
            this.sortByMostRecentlyUsed = false;
        }

        recyclerView.setAdapter(mAdapter);

        // Completed left swipes are reported to mAdapter.swipeLeft with the row's ListMetaData.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SavedListsSwipeToDeleteCallback(mAdapter));

        itemTouchHelper.attachToRecyclerView(recyclerView);

        mAdapter.notifyDataSetChanged();


        ImageButton backButton = root.findViewById(R.id.saved_lists_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
                ((MainActivity) getActivity()).onBackPressed();


            }
        });

        Button sortButton = root.findViewById(R.id.sortButton);

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity main = (MainActivity) getActivity();
                ArrayList<ListMetaData> updateLists = mAdapter.getLists();
                // Toggles the order. The adapter's list is sorted in place and the preference is
                // stored so the next screen opens in the same order. When the list is null only
                // the flag and preference change.
                if (sortByMostRecentlyUsed) {
                    // sort lists alphabetically
                    if (updateLists != null) {
                        sortListAlphabetically(updateLists);
                        mAdapter.setLists(updateLists);
                    }
                    RCPreferences.putBool(main, R.string.by_most_recently_used, false);
                    sortByMostRecentlyUsed = false;

                } else {
                    // sort lists by most recently modified
                    if (updateLists != null) {
                        sortListMostRecentlyModified(updateLists);
                        mAdapter.setLists(updateLists);
                    }
                    RCPreferences.putBool(main, R.string.by_most_recently_used, true);
                    sortByMostRecentlyUsed = true;

                }

                mAdapter.setLists(updateLists);
                mAdapter.notifyDataSetChanged();
            }
        });
        // Trash mode hides sorting and loads deleted lists only, with no cloud request.
        if (showTrashMode) {

            TextView tv = root.findViewById(R.id.saved_lists_title);

            tv.setText("Trash");

            refreshTrashLists();

            sortButton.setVisibility(View.GONE);

        } else {
            refreshSavedLists();

        }

        return root;
    }

    @Override
    public void onDestroy() {
        // Detaches from the shared proxy so later cloud callbacks no longer reach this destroyed
        // fragment.
        FirebaseProxy.getInstance().setDirectoryListener(null);
        mAdapter = null;
        super.onDestroy();
    }

    private void getCloudLists() {

        // Without a signed-in user nothing is fetched and the local merge stays as displayed.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser != null) {
            FirebaseProxy proxy = FirebaseProxy.getInstance();
            proxy.setDirectoryListener(this);
            proxy.getListsForUser(firebaseUser.getUid());

            // check if the user has any list invitations waiting
            proxy.getInvitationsForUser(firebaseUser.getEmail());
        }

    }

    // merges the local list data into the cached list meta data

    private ArrayList<ListMetaData> updateCachedListMetaDataWithLocalResults(ArrayList<ListMetaData> cachedListMetaData, ArrayList<ListMetaData> localResults) {

        // Uses local values wherever both inputs share a uuid. Example: cached [A, B] and local
        // [B', C] gives B updated with B' fields, then result [C, A, B]: local-only items first in
        // map order, then every cached item. Callers re-sort, so the order here does not matter.
        ArrayList<ListMetaData> updatedMetaData = new ArrayList<ListMetaData>();
        HashMap<String, ListMetaData> localResultsAsMap = new HashMap<String, ListMetaData>();

        if (localResults != null) {
            for (ListMetaData item : localResults) {
                localResultsAsMap.put(item.uuid, item);
            }
        }

        if (cachedListMetaData != null) {

            for (ListMetaData item : cachedListMetaData) {

                // Updates the cached object itself; it is then added to the result through
                // cachedListMetaData.
                ListMetaData localItem = localResultsAsMap.get(item.uuid);

                if (localItem != null) {
                    // update item with local version stuff
                    item.name = localItem.name;
                    item.localVersion = localItem.localVersion;
                    item.localLastModifiedDateAsUnixTimeMillis = localItem.localLastModifiedDateAsUnixTimeMillis;
                    item.stops = localItem.stops;
                    item.lastMapExists = localItem.lastMapExists;

                    // remove it from the map since all remaining items get added to the result
                    localResultsAsMap.remove(item.uuid);
                }

            }
        }

        // now add the rest of localResultsAsMap to updated metadata

        for (Map.Entry<String, ListMetaData> entry : localResultsAsMap.entrySet())
        {
            updatedMetaData.add(entry.getValue());
        }

        // Cached items include the ones updated above, so each shared uuid appears once.
        if (cachedListMetaData != null) {
            updatedMetaData.addAll(cachedListMetaData);
        }

        return updatedMetaData;

    }

    public void refreshSavedLists() {
        // When we refresh the saved lists we need to get them from the database

        MainActivity main = (MainActivity) getActivity();

        // Cached metadata is the base and local database results override it.
        ArrayList<ListMetaData> mergedListMetaData = updateCachedListMetaDataWithLocalResults(main.getDatabase().getCachedListMetaData(), main.getDatabase().getListsByMostRecentlyUsed());

        if (sortByMostRecentlyUsed) {
            sortListMostRecentlyModified(mergedListMetaData);
        } else {
            sortListAlphabetically(mergedListMetaData);
        }

        mAdapter.setLists(mergedListMetaData);

        mAdapter.notifyDataSetChanged();

        // We should also check firebase db for any updates to the lists.
        getCloudLists();

    }

    private void refreshTrashLists() {

        // Shown in the order the database returns; no sort is applied in trash mode.
        ArrayList<ListMetaData> trashMetaData = ((MainActivity)getActivity()).getDatabase().getDeletedListsByMostRecent();

        mAdapter.setLists(trashMetaData);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Removes the row from the display only; storage changes happen in MainActivity.
     */
    public void deleteList(String listUUID) {
        mAdapter.removeList(listUUID);
    }

    @Override
    public void getListsFromCloud(ArrayList<ListMetaData> listMetaData) {
        Log.d(TAG, listMetaData.toString());

        // What we want to do here is merge the cloud version with the local version
        // If the cloud version is more recent than the local. Retrieve cloud version of the list

        Map<String, ListMetaData> deletedListsLocalPriorToCloudSync = convertListMetaArrayToMap(mAdapter.getLists());

        // Both maps hold the same objects as the adapter list, so changes to localItem show
        // through all of them. The first map ends up holding the displayed lists that the cloud
        // did not return. Example: displayed [A(local 3), B], cloud [A(firebase 5), D] gives A the
        // cloud stops and name because 3 < 5, adds D, and leaves B in the deletion candidates.
        HashMap<String, ListMetaData> mergedListsMetaDataMap = convertListMetaArrayToMap(mAdapter.getLists());


        for (ListMetaData item : listMetaData) {

            // A uuid not displayed yet is added using the cloud object as is.
            if (mergedListsMetaDataMap.get(item.uuid) == null) {
                // we don't have this one locally so add it to the collection
                mergedListsMetaDataMap.put(item.uuid, item);
            } else {

                // the list still exists on the cloud, so it was not deleted there
                deletedListsLocalPriorToCloudSync.remove(item.uuid);
                ListMetaData localItem = mergedListsMetaDataMap.get(item.uuid);

                // Cloud version fields are always copied. Content is replaced only when the local
                // version is strictly older, so equal versions keep local edits.
                localItem.firebaseVersion = item.firebaseVersion;
                localItem.firebaseLastModifiedDateAsUnixTimeMillis = item.firebaseLastModifiedDateAsUnixTimeMillis;

                // If the local version is older than the cloud version, take the cloud stops and name.
                if (localItem.localVersion < localItem.firebaseVersion) {

                    localItem.stops = item.stops;
                    localItem.name = item.name;

                }

            }

        }

        // HashMap iteration order is arbitrary, so the sort below sets the display order.
        ArrayList<ListMetaData> updateMetaData = new ArrayList<>();

        for (Map.Entry<String, ListMetaData> entry : mergedListsMetaDataMap.entrySet())
        {
            updateMetaData.add(entry.getValue());
        }



        if (sortByMostRecentlyUsed) {
            sortListMostRecentlyModified(updateMetaData);
        } else {
            sortListAlphabetically(updateMetaData);
        }

        mAdapter.setLists(updateMetaData);

        MainActivity main = (MainActivity) getActivity();

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Uploads, trashing and the cache write need a signed-in user and an attached activity,
        // because getActivity can return null after the fragment detaches.
        if (firebaseUser != null && main != null) {

            // Okay now handle lists that have been deleted from cloud but exist locally
            for (Map.Entry<String, ListMetaData> entry : deletedListsLocalPriorToCloudSync.entrySet()) {
                // A list never uploaded (firebaseVersion -1) that has local content is pushed to
                // the cloud. Any other missing list is removed and trashed, unless it is the list
                // currently open in MainActivity.
                ListMetaData item = entry.getValue();

                // A local list that was never uploaded goes to firebase
                if (item.firebaseVersion == -1 && item.localVersion > 0) {

                    FirebaseProxy firebaseProxy = FirebaseProxy.getInstance();

                    firebaseProxy.putListForUser(item.uuid, firebaseUser.getUid());

                } else if (!item.uuid.equals(main.getListUUID())) {

                    // remove it from the current display list
                    deleteList(item.uuid);
                    // Now we will want to move our local list to the trash
                    main.moveLocalListToTrash(item.uuid);
                }

            }


            // update our cached list meta data in the database
            main.getDatabase().putCachedListMetaData(updateMetaData);

        }

    }

    @Override
    public void getInvitationsCompleted(ArrayList<ListMetaData> listMetaDataList, HashSet<String> invitationKeys) {

        // Null entries are skipped, so count always equals listUUIDs.size().
        ArrayList<String> listUUIDs = new ArrayList<>();

        int count = 0;
        for (ListMetaData item : listMetaDataList) {

            if (item != null) {
                count++;
                listUUIDs.add(item.uuid);
            }
        }

        // now let's ask user to confirm lists should be added to their account.

        if (listUUIDs.size() > 0) {

            // display the ui for user to confirm the list of items

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.invitation_title);

            // The count is placed between two localized message fragments.
            String message = getString(R.string.invitation_message1) + " " + count + " " + getString(R.string.invitation_message2);

            builder.setMessage(message);
            // Accepting attaches all the listed uuids to the account and deletes the invitations;
            // cancel only dismisses, so the invitations remain for the next fetch.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {

                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();


                if (firebaseUser != null) {
                    FirebaseProxy proxy = FirebaseProxy.getInstance();

                    proxy.addListsForUser(firebaseUser.getUid(), listUUIDs);
                    proxy.deleteInvitations(invitationKeys);
                }

            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

            builder.show();
        }

    }

    /**
     * Sorts in place, ignoring case, so "apple" sorts before "Banana".
     */
    private void sortListAlphabetically(ArrayList<ListMetaData> listMetaData) {

        Collections.sort(listMetaData, new Comparator<ListMetaData>() {
            @Override
            public int compare(ListMetaData o1, ListMetaData o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });

    }

    /**
     * Sorts in place, newest first: a list at 2000 ms comes before one at 1000 ms.
     */
    private void sortListMostRecentlyModified(ArrayList<ListMetaData> listMetaData) {

        Collections.sort(listMetaData, new Comparator<ListMetaData>() {
            @Override
            public int compare(ListMetaData o1, ListMetaData o2) {
                Long date1 = o1.getDisplayLastModifiedDateAsUnixTimeMillis();
                Long date2 = o2.getDisplayLastModifiedDateAsUnixTimeMillis();

                // newest first
                return date2.compareTo(date1);
            }
        });
    }

    /**
     * If two items share a uuid, the later one replaces the earlier in the map.
     */
    private HashMap<String,ListMetaData> convertListMetaArrayToMap(ArrayList<ListMetaData> listMetaData ) {

        HashMap<String,ListMetaData> listMetaMap = new HashMap<String, ListMetaData>();

        for (ListMetaData item : listMetaData) {
            listMetaMap.put(item.uuid,item);
        }

        return listMetaMap;
    }



    // proxy related for getting data

    @Override
    public void listsFromCloudError(Error error) {
        // let the user know about the error
        Log.d(TAG, "listsFromCloudError = " + error.getLocalizedMessage());
        ((MainActivity) getActivity()).displayAlert("Error", error.getLocalizedMessage());
    }

}
