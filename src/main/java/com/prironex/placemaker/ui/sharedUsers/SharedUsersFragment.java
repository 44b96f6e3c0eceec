/*
 * Screen for viewing and editing who a list is shared with. The host first calls
 * setUsersAndCurrentUserEmail, which stores a sorted copy of the users and a snapshot map of email
 * to type. onCreateView then hands that copy to the adapter and attaches swipe-to-delete. For
 * users who can write, it also wires the add buttons to an email-entry dialog. Additions and
 * swipes mutate the shared list, and getUsers compares it against the snapshot, so the caller gets
 * the edited list, or null when nothing changed.
 */
package com.prironex.placemaker.ui.sharedUsers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prironex.placemaker.ListUsersMetaData;
import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharedUsersFragment extends Fragment {

    public static final String TAG = "SharedUsersFragment";
    private AlertDialog dialog;

    private SharedUsersViewModel sharedUsersViewModel;
    /**
     * A sorted copy made in setUsersAndCurrentUserEmail. After onCreateView the adapter holds this
     * same object, so its edits show up here.
     */
    private ArrayList<ListUsersMetaData> users;
    private SharedUsersAdapter adapter;
    private String currentUserEmail;

    // Note:  '\\' is used since 'back slash' is special and needs to be escaped in Java
    final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    Pattern pattern = Pattern.compile(EMAIL_PATTERN);

    private boolean canWrite;

    /**
     * Snapshot of email to type as handed in by the host. getUsers uses it to tell whether
     * anything was added, removed or retyped.
     */
    private Map<String, String> originalUserMap = new HashMap<>();

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        sharedUsersViewModel = new ViewModelProvider(getActivity()).get(SharedUsersViewModel.class);
        View root = inflater.inflate(R.layout.fragment_shared_users, container, false);

        // Recyclerview
        RecyclerView recyclerView = root.findViewById(R.id.shared_users_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Row taps are only logged; selecting a user does nothing else here.
        SharedUsersAdapter.Callback sharedUsersAdapterCallback = new SharedUsersAdapter.Callback() {
            @Override
            public void sharedUserAdapterUserSelected(String email) {
                Log.d(TAG, "onResultSelected email = " + email);
            }
        };
        // Passes the fragment's users list itself, so changes made through the adapter mutate it.
        // setUsersAndCurrentUserEmail must therefore have run before the view is created;
        // otherwise users is null.
        adapter = new SharedUsersAdapter(getContext(), sharedUsersAdapterCallback);
        adapter.setUsersAndCurrentUserEmail(users, currentUserEmail, canWrite);

        recyclerView.setAdapter(adapter);

        // Swipes remove rows through the adapter, while the callback decides for each row whether
        // swiping is allowed.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SharedUsersSwipeToDeleteCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.notifyDataSetChanged();

        ImageButton backArrowButton = root.findViewById(R.id.shared_users_back_button);
        // Clears the action bar title before going back through the hosting MainActivity.
        backArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // set the title to blank
                ((MainActivity) getActivity()).getSupportActionBar().setTitle("");

                ((MainActivity) getActivity()).onBackPressed();
            }
        });

        // The add buttons are only active for users who can write; otherwise they are hidden
        Button addEditorButton = root.findViewById(R.id.shared_users_add_editor_buttonr);
        Button addCommenterButton = root.findViewById(R.id.shared_users_add_commenter_button);
        Button addReadOnlyButton = root.findViewById(R.id.shared_users_add_read_only_button);

        // canWrite is read once, when the view is built, so a later change takes effect only after
        // the view is recreated.
        if (canWrite) {
            addEditorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addEditor();
                }
            });

            addCommenterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCommenter();
                }
            });

            addReadOnlyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addReadOnly();
                }
            });
        } else {
            // INVISIBLE keeps the buttons' space in the layout, so the screen does not shift for
            // read-only users.
            addEditorButton.setVisibility(View.INVISIBLE);
            addCommenterButton.setVisibility(View.INVISIBLE);
            addReadOnlyButton.setVisibility(View.INVISIBLE);
        }

        return root;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the last shown dialog once the view is gone.
        dialog = null;
    }


    // shared users
    private void addEditor() {
        showDialog("e");
    }

    private void addCommenter() {
        showDialog("c");
    }

    private void addReadOnly() {
        showDialog("r");
    }

    /**
     * Builds and shows an email-entry dialog for type "e" or "c"; any other value gets the
     * read-only title and message. The same type string is stored on the new user, so it needs to
     * be a code that the adapter's getUserTypeString recognises for a proper label.
     */
    private void showDialog(String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        switch (type) {
            case "e":
                builder.setTitle(R.string.shared_users_add_editor);
                builder.setMessage(R.string.shared_users_add_editor_message);
                break;
            case "c":
                builder.setTitle(R.string.shared_users_add_commenter);
                builder.setMessage(R.string.shared_users_add_commenter_message);
                break;
            default:
                builder.setTitle(R.string.shared_users_add_read_only);
                builder.setMessage(R.string.shared_users_add_read_only_message);
        }

        // Set up the input
        final EditText input = new EditText(getContext());
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(R.string.shared_users_add_email_hint);

        // Add a TextWatcher to edit text field
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Rechecked after every edit on the trimmed text, so leading or trailing spaces do
                // not keep OK disabled. Here dialog is the fragment field assigned by builder.show
                // below.
                String val = input.getText().toString().trim();
                Matcher matcher = pattern.matcher(val);

                if (matcher.matches()) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }

            }
        });

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", ((dialog, which) -> {
            // Trimmed, as it was when it passed the check that enabled OK.
            String enteredEmail = input.getText().toString().trim();
            // Rejects an address already listed, matching through getLowerCasePeriodReplacedEmail
            // rather than exact text. Otherwise the new user is appended, unsorted, at the end of
            // the adapter's list.
            if (!checkIfEmailExistsInArray(enteredEmail)) {
                adapter.addUser(enteredEmail, type);
            } else {
                ((MainActivity) getActivity()).displayAlert("Duplicate Email",
                        "Email already has access.  Please delete the existing email before adding.");
            }

            dialog.dismiss();
        }));
        builder.setNegativeButton("Cancel", ((dialog, which) -> {
            dialog.dismiss();
        }));

        // Stored in the field so the TextWatcher can reach the OK button. The buttons are
        // available only once the dialog is shown, which is why the initial disabling comes after
        // this call.
        dialog = builder.show();
        // disable OK until a valid email is entered
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }


    /**
     * Checks if the email exists in the array of ListUsersMetaData objects.
     * Note:  This method is needed because List.contains only works with identical case, etc.
     *
     * @param email The email being tested for if presence in the array.
     *
     * @return A boolean that is true if the email is found.
     */
    private boolean checkIfEmailExistsInArray(String email) {
        // Both the candidate and each listed email are normalised the same way before comparing.
        // The check runs against the adapter's current list, so users added earlier in this screen
        // count as duplicates too.
        String lowerCaseEmail = ListUsersMetaData.getLowerCasePeriodReplacedEmail(email);
        for (ListUsersMetaData listUsersMetaData : adapter.getUsers()) {
            if (lowerCaseEmail.equals(listUsersMetaData.getLowerCasePeriodReplacedEmail())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Sets the users ArrayList so that the Recycler knows what to populate.
     *
     * @param users the members and types of a given Qwoilist
     *
     * @param currentUserEmail the email of the current user
     */
    public void setUsersAndCurrentUserEmail(ArrayList<ListUsersMetaData> users, String currentUserEmail, boolean canWrite) {
        // Stores a sorted copy and leaves the caller's list in its original order. The values only
        // reach the screen if this is called before onCreateView.
        this.users = sortUsersAlphaByLowerCaseEmail(users);
        this.currentUserEmail = currentUserEmail;
        // Built from the unsorted input, which does not matter because map equality ignores order.
        this.originalUserMap = mapFromUsers(users);
        this.canWrite = canWrite;
    }

    private ArrayList<ListUsersMetaData> sortUsersAlphaByLowerCaseEmail(ArrayList<ListUsersMetaData> users) {
        ArrayList<ListUsersMetaData> sorted = new ArrayList<>();
        sorted.addAll(users);
        // Orders rows by the normalised email, the same form used for duplicate checks.
        Collections.sort(sorted, new Comparator<ListUsersMetaData>() {
            @Override
            public int compare(ListUsersMetaData o1, ListUsersMetaData o2) {
                return o1.getLowerCasePeriodReplacedEmail().compareTo(o2.getLowerCasePeriodReplacedEmail());
            }
        });
        return sorted;
    }

    /**
     * Keys by the raw email, so if one email appears twice, the later entry's type replaces the
     * earlier one.
     */
    private Map<String, String> mapFromUsers(ArrayList<ListUsersMetaData> users) {
        Map<String, String> map = new HashMap<>();
        for (ListUsersMetaData user : users) {
            map.put(user.email, user.type);
        }
        return map;
    }

    /**
     * Returns the adapter's list when the email-to-type pairs differ from the snapshot, and
     * otherwise null, meaning no change. Example: with snapshot {a:e, b:r}, adding c as "c" gives
     * a three-entry map and the list is returned. Adding c and then swiping it away restores {a:e,
     * b:r} and yields null.
     */
    public ArrayList<ListUsersMetaData> getUsers() {
        // users and the adapter's list are the same object, so this map reflects additions and
        // swipes.
        Map<String, String> userMap = mapFromUsers(users); // turn users into map format (email, type)
        if (!originalUserMap.equals(userMap)) {
            return adapter.getUsers();
        }
        return null;
    }
}
