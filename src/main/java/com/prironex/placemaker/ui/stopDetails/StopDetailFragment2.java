/*
 * Shows and edits the details of one stop of a place list as a sectioned RecyclerView fed by
 * ItemDetailsAdapter, which reports each edit back through the OnItemDetailsModified callbacks
 * implemented here. The host first calls setItemAndCanWriteCanComment, which stores the list, the
 * stop and the rights and snapshots the original values; that has to happen before the view is
 * created, because onCreateView builds the adapter from them. Edits are held as pending modified
 * values, and onStop compares them with the snapshot, writes the changed ones into the place, stop
 * or list, and notifies the host through OnListFragmentInteractionListener only when something
 * changed. Side actions open the dialer, the messaging app or a browser, a colour picker fragment,
 * a time picker for the first stop, and dialogs for the checked state and the stop duration.
 */
package com.prironex.placemaker.ui.stopDetails;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.R;
import com.prironex.placemaker.RCListItemInfo;
import com.prironex.placemaker.RCPlace;
import com.prironex.placemaker.RCPlaceList;
import com.prironex.placemaker.RCUtilities;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Serves as the listener for the colour picker, the time picker and the detail adapter, so each of
 * them hands its result straight to this fragment's fields.
 */
public class StopDetailFragment2 extends Fragment implements ColorPickerFragment.ColorSelectedListener,
        TimePickerFragment.TimeSelectedListener, OnItemDetailsModified {
    /**
     * displayChangeColor finds this fragment by this tag so it can hide it. The fragment therefore
     * has to be added under this tag.
     */
    public static final String TAG = "StopDetailFragment2";

    /**
     * Keeps the number between callPhone and the permission callback, because the callback
     * receives only the grant result.
     */
    private String phoneNumberForMessage;

    /**
     * Registered in a field initializer, so it exists before the fragment is created; the Activity
     * Result API requires registration before the fragment is started. A grant places the call to
     * the stored number, and a denial shows the dialog that explains why and links to settings.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // do the call
                    callPhoneIntentOnly(phoneNumberForMessage);
                } else {
                    // explain why the call was not made and offer the permission settings
                    displayCallPhoneNotLaunchedReason();
                }
            });
    /**
     * Bundle key under which newInstance stores the display density, so the value survives when
     * the fragment is recreated.
     */
    private static final String ARG_DENSITY = "density";
    private float density;

    /**
     * Width of the root view in dp, measured once after the first layout. It is 0 until that
     * layout has run, and displayChangeColor passes it to the colour picker when it creates the
     * picker.
     */
    private int viewWidthIndp;

    /**
     * Rights as passed to setItemAndCanWriteCanComment. They are false until that call.
     */
    @Override
    public boolean canWrite() {
        return canWrite;
    }

    @Override
    public boolean canComment() { return canComment; }

    /**
     * Each of these change callbacks only records the latest text from the adapter. Nothing
     * reaches the place until onStop, where a null value means the field was never edited and is
     * skipped.
     */
    @Override
    public void nameChanged(String name) {
        modifiedNameString = name;
    }

    @Override
    public void addressChanged(String address) {
        modifiedAddressString = address;
    }

    @Override
    public void postcodeChanged(String postcode) {
        modifiedPostCodeString = postcode;
    }

    @Override
    public void latChanged(String lat) {
        modifiedLatString = lat;
    }

    @Override
    public void lngChanged(String lng) {
        modifiedLngString = lng;
    }

    @Override
    public void notesChanged(String notes) {
        modifiedNotesString = notes;
    }

    @Override
    public void phoneNumberChanged(String phoneNumber) {
        modifiedPhoneNumberString = phoneNumber;
    }

    @Override
    public void websiteChanged(String website) {
        modifiedWebsiteString = website;
    }

    @Override
    public void hoursChanged(String hours) {
        modifiedHoursString = hours;
    }

    public void viewTapped() {
        Log.d(TAG, "viewTapped");
    }

    /**
     * Forwards to the adapter. It can be called only after onCreateView has created mAdapter.
     */
    public void updateCustomStopFields() {
        mAdapter.updateCustomStopFields();
    }

    @Override
    public void displayChangeColor() {
        // Users with neither write nor comment rights get no picker.
        if (canWrite || canComment) {
            String FRAGMENT_TAG = "ColorPickerFragment";
            // The picker is created once, with the width measured at that moment, and reused on
            // later calls. Its selection comes back through colorSelected.
            if (colorPicker == null) {
                colorPicker = ColorPickerFragment.newInstance(viewWidthIndp);
                colorPicker.setListener(this);
            }
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The details fragment is hidden rather than replaced, so its state and pending edits
            // stay in place while the picker covers drawer_layout.
            Fragment currentFragment = fragmentManager.findFragmentByTag(StopDetailFragment2.TAG);
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.add(R.id.drawer_layout, colorPicker, FRAGMENT_TAG);
            // Putting the transaction on the back stack makes Back remove the picker and show this
            // fragment again.
            fragmentTransaction.addToBackStack(StopDetailFragment2.TAG);
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.show(colorPicker);
            fragmentTransaction.commit();
        }
    }

    /**
     * If CALL_PHONE is already granted, the call is placed at once. If the system says a rationale
     * is due, the explanation dialog is shown instead of a request. Otherwise the permission is
     * requested, and the launcher callback finishes the work.
     */
    @Override
    public void callPhone(String phoneNumber) {
        phoneNumberForMessage = phoneNumber;
        boolean result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        if (result) {
            callPhoneIntentOnly(phoneNumberForMessage);
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                // additional rationale should be displayed
                displayCallPhoneNotLaunchedReason();
            } else {
                requestPermissionLauncher.launch(Manifest.permission.CALL_PHONE);
            }
        }
    }

    /**
     * Cancel only closes the dialog. The positive button opens this app's page in the system
     * settings, where the user can grant the permission.
     */
    public void displayCallPhoneNotLaunchedReason() {
        String reason = getString(R.string.send_message_reason);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(reason);
        builder.setCancelable(true);
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );

        builder.setPositiveButton(
                getString(R.string.open_permmissions),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package:" URI with this app's package name makes
                        // ACTION_APPLICATION_DETAILS_SETTINGS open the settings page for this app.
                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Opens a messaging app for the number through an smsto: URI and an empty sms_body extra. A
     * null number becomes a bare "smsto:" with no recipient.
     */
    @Override
    public void sendMessage(String phoneNumber) {
        String message = "";
        Uri number = Uri.parse("smsto:" + Optional.ofNullable(phoneNumber).orElse(""));
        Intent it = new Intent(Intent.ACTION_VIEW, number);
        it.setData(number);
        it.putExtra("sms_body", message);
        startActivity(it);
    }

    /**
     * ACTION_CALL places the call directly instead of opening the dialer, and it needs the
     * CALL_PHONE permission. callPhone and the permission callback check for it before calling
     * this.
     */
    public void callPhoneIntentOnly(String phoneNumber) {
        Uri number = Uri.parse("tel:" + Optional.ofNullable(phoneNumber).orElse(""));
        Intent it = new Intent(Intent.ACTION_CALL, number);
        it.setData(number);
        startActivity(it);
    }

    @Override
    public void viewBrowser(String address) {
        String navigateTo = Optional.ofNullable(address).orElse("https://");
        if (address != null && !address.startsWith("http://") && !address.startsWith("https://"))
            navigateTo =  "http://" + address;
        Uri url = Uri.parse(navigateTo);
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(url);
        // If no installed app can handle the view intent, a message is shown instead of starting
        // the activity.
        if (it.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(it);
        } else {
            RCUtilities.displayMessage(getString(R.string.browser_not_available), getContext());
        }
    }

    /**
     * True when there is no stop, or the stop has no place.
     */
    private boolean isPlaceNull() {
        if (item == null) {
            return true;
        }
        RCPlace place = item.getPlace();
        if (place == null) {
            return true;
        }
        return false;
    }

    /**
     * The density goes into the arguments bundle, not a field, so a recreated fragment gets it
     * back in onCreate.
     */
    public static StopDetailFragment2 newInstance(float density) {
        StopDetailFragment2 fragment = new StopDetailFragment2();
        Bundle args = new Bundle();
        args.putFloat(ARG_DENSITY, density);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public StopDetailFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, density keeps its default of 0.
        if (getArguments() != null) {
            density = getArguments().getFloat(ARG_DENSITY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stop_detail_list2, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.stop_details_recyclerview);
        // An adapter that already exists is reused when the view is recreated. It keeps the list
        // and stop it was built with.
        if (mAdapter == null)
            mAdapter = new ItemDetailsAdapter(view.getContext(), list, item, this);
        if (recyclerView instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(mAdapter);
        }
        List<SimpleSectionedRecyclerViewAdapter.Section> sections =
                new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();

        // Section headers sit at adapter positions. The custom stop fields start after the static
        // rows, the place fields after the extended swipe columns, and the stop events after the
        // extended place columns. With 3 swipe columns and 2 place columns, the headers go at N,
        // N+3 and N+5, where N is the number of static rows.
        int customStopFieldStart = ItemDetailsAdapter.NUMBER_OF_STATIC_DETAIL_ROWS;
        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(customStopFieldStart, "Custom Stop Fields"));

        int placeFieldsSection = customStopFieldStart;
        // With no list, the three sections all start at the same position.
        if (list != null) {
            placeFieldsSection += list.getExtendedSwipeColumnCount();
        }
        int stopEventsStart = placeFieldsSection;
        if (list != null) {
            stopEventsStart += list.getExtendedPlaceColumnCount();
        }

        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(placeFieldsSection, "Additional Place Fields"));
        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(stopEventsStart, "Stop Events"));

        // The array only gives toArray the right type and size.
        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
        SimpleSectionedRecyclerViewAdapter mSectionedAdapter = new
                SimpleSectionedRecyclerViewAdapter(view.getContext(), R.layout.section,
                R.id.section_text, mAdapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));
        // The sectioned adapter wraps mAdapter and replaces it on the RecyclerView, so the headers
        // are shown between the detail rows.
        recyclerView.setAdapter(mSectionedAdapter);
        title = view.findViewById(R.id.details_title);
        if (title != null) {
            if (!isPlaceNull()) {
                title.setText(item.getPlace().displayName);
            }
        }
        // mainActivity is set here, so displayChangeColor, the pickers and the alerts in onStop
        // all depend on the view having been created.
        mainActivity = (MainActivity) getActivity();
        ImageButton backButton = view.findViewById(R.id.details_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action bar title is cleared before leaving. Going back triggers onStop,
                // which saves any edits.
                mainActivity.getSupportActionBar().setTitle("");
                mainActivity.onBackPressed();
            }
        });

        TextView stopTimeView = view.findViewById(R.id.start_time_text_view);
        if (stopTimeView != null) {
            stopTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first stop has an editable start time, and only for users with
                    // write or comment rights.
                    if (!(canWrite || canComment)) return;
                    if (item.stopOrder != 1) return;
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.setListener(StopDetailFragment2.this);
                    newFragment.show(mainActivity.getSupportFragmentManager(),
                            "TimePickerFragment");
                }
            });
        }
        TextView durationView = view.findViewById(R.id.duration_text_view);
        if (durationView != null && item != null) {
            // The duration row is clickable only for stops after the first one. The first stop
            // gets no click listener here.
            if (item.stopOrder > 1) {
                durationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canWrite || canComment) {
                            setStopDurationDialog();
                        }
                    }
                });
            }
        }
        // The width is only known after layout. The listener removes itself after the first pass,
        // so later layout changes do not update viewWidthIndp. For example, 1080 px at a density
        // of 2.625 gives 411 dp.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // measure the width once, then stop listening
                int viewWidth = view.getWidth();
                viewWidthIndp = (int) (viewWidth / density);
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        return view;
    }

    /**
     * Null is shown as 0 minutes, and exactly 1 uses the singular string. Any other value, for
     * example 15, fills the n_minutes pattern.
     */
    private String durationString(Long duration) {
        if (duration != null) {
            if (duration == 1) {
                return getString(R.string.one_minute);
            } else {
                return getString(R.string.n_minutes, duration);
            }
        } else {
            return getString(R.string.n_minutes, 0);
        }
    }

    private OnListFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener, because onStop reports changes through
        // it. Any other host fails here with a RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPlaceNull();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Edits are committed here. The fragment stops before onDestroyView clears item and list, so
     * they are still available. Without a stop, or a stop without a place, nothing is saved.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (item == null) return;
        RCPlace place = item.getPlace();
        if (place == null) return;

        // Each changed field sets this flag, and the host is notified once at the end if any field
        // changed.
        boolean dataModified = false;

        // The originals were stored as "" when null, so equals can compare with a user who cleared
        // a field: an empty edit against a blank original is not a change.
        if (modifiedNameString != null) {
            if (!originalName.equals(modifiedNameString)) {
                place.displayName = modifiedNameString;
                dataModified = true;
            }
        }
        if (modifiedAddressString != null) {
            if (!originalAddress.equals(modifiedAddressString)) {
                place.formattedAddress = modifiedAddressString;
                dataModified = true;
            }
        }
        if (modifiedPostCodeString != null) {
            if (!originalPostalCode.equals(modifiedPostCodeString)) {
                place.postalCode = modifiedPostCodeString;
                dataModified = true;
            }
        }
        // NumberFormat.getInstance parses using the default locale's separators. The coordinates
        // are compared as integers at five decimal places, the same scale as the snapshot.
        try {
            NumberFormat formatter = NumberFormat.getInstance();
            if (modifiedLatString != null) {
                Double latitudeDouble = formatter.parse(modifiedLatString).doubleValue() * 100000;
                // It is rounded as the original is, so noise such as -0.1282 × 100000 ≈
                // -12819.999 gives -12820 (truncating would store -0.12819). A double keeps all
                // eight digits of a value like 151.20931, which a float cannot.
                Integer latitudeTimes100000 = (int) Math.round(latitudeDouble);
                // For example, an original of 51.500001 snapshots as 5150000, and an entry of
                // "51.5" also gives 5150000, so nothing is written. An entry of "51.6" gives
                // 5160000 and stores 51.6.
                if (!latitudeTimes100000.equals(originalLatitudeTimes100000)) {
                    place.latitude = Double.valueOf(latitudeTimes100000.doubleValue() / 100000.0);
                    place.displayLatitude = place.latitude;
                    dataModified = true;
                }
            }
            if (modifiedLngString != null) {
                Double longitudeDouble = formatter.parse(modifiedLngString).doubleValue() * 100000;
                Integer longitudeTimes100000 = (int) Math.round(longitudeDouble);
                if (!longitudeTimes100000.equals(originalLongitudeTimes100000)) {
                    place.longitude = Double.valueOf(longitudeTimes100000.doubleValue() / 100000.0);
                    place.displayLongitude = place.longitude;
                    dataModified = true;
                }
            }
        } catch (NumberFormatException e) {
            mainActivity.displayAlert("Latitude and Longitude Error", "Not a number.");
        } catch (Exception e) {
            mainActivity.displayAlert("Latitude and Longitude Error", e.getLocalizedMessage());
        }
        if (modifiedNotesString != null) {
            if (!originalNotes.equals(modifiedNotesString)) {
                place.notes = modifiedNotesString;
                dataModified = true;
            }
        }
        if (modifiedPhoneNumberString != null) {
            if (!originalPhoneNumber.equals(modifiedPhoneNumberString)) {
                place.phoneNumber = modifiedPhoneNumberString;
                dataModified = true;
            }
        }
        if (modifiedWebsiteString != null) {
            if (!originalWebsite.equals(modifiedWebsiteString)) {
                place.website = modifiedWebsiteString;
                dataModified = true;
            }
        }
        if (modifiedHoursString != null) {
            if (!originalHours.equals(modifiedHoursString)) {
                place.hours = modifiedHoursString;
                dataModified = true;
            }
        }
        // The colour is recorded by colorSelected. It is written to the stop only if it differs
        // from the colour captured at setup.
        if (modifiedColorSelected != null) {
            if (!modifiedColorSelected.equals(originalColor)) {
                if (modifiedColorSelected != null) {
                    item.setColor(modifiedColorSelected);
                    dataModified = true;
                }
            }
        }
        // Sources 0, 1 and 2 stand for stop, place and list time, as set in the duration dialogs.
        // Switching from any of these to another counts as a change.
        if ((originalStopDurationSourceAsInt == 0) &&
                (item.getStopDurationSourceAsInt() != 0)) {
            dataModified = true;
        }
        if ((originalStopDurationSourceAsInt == 1) &&
                (item.getStopDurationSourceAsInt() != 1)) {
            dataModified = true;
        }
        if ((originalStopDurationSourceAsInt == 2) &&
                (item.getStopDurationSourceAsInt() != 2)) {
            dataModified = true;
        }
        // Stop, place and list durations are compared with null treated the same as 0. Clearing an
        // unset value is therefore not a change.
        if (!areOriginalStopTimeAndEditedTimeTheSame(originalItemStopDuration, item.stopDuration)) {
            dataModified = true;
        }
        if (!areOriginalStopTimeAndEditedTimeTheSame(originalPlaceStopDuration, place.placeStopTime)) {
            dataModified = true;
        }
        // The list may be null (see setItemAndCanWriteCanComment); then there is no list time.
        if (list != null && !areOriginalStopTimeAndEditedTimeTheSame(originalListStopDuration, list.listStopTime)) {
            dataModified = true;
        }

        // startTimeHourOfDay and startTimeMinute are set only by timeSelected, so this block runs
        // only after the time picker was used on a stop that has a list.
        if (list != null && startTimeHourOfDay != null && startTimeMinute != null) {
            // A picked start time is saved to the list when there was no original start time, or
            // when the hour or minute differs from the original.
            if (((originalStartTimeHourOfDay == null) && (originalStartTimeMinute == null)) ||
                    ((originalStartTimeHourOfDay != null) && (originalStartTimeMinute != null) &&
                            ((originalStartTimeHourOfDay != startTimeHourOfDay) ||
                                    (originalStartTimeMinute != startTimeMinute)))) {
                // save modified start time
                Calendar cal = Calendar.getInstance();
                // Calendar.getInstance starts from the current date and time, so only the hour and
                // minute are replaced. The saved start time lands on today's date and keeps the
                // current seconds; it is kept in seconds since the epoch, as the list reads it.
                cal.set(Calendar.HOUR_OF_DAY, startTimeHourOfDay);
                cal.set(Calendar.MINUTE, startTimeMinute);
                Long estimatedStartTime = cal.getTimeInMillis() / 1000;
                list.setEstimatedStartTime(estimatedStartTime);
                dataModified = true;
            }
        }
        // The checked dialog updates item.checked immediately, so a toggle is detected here by
        // comparing with the snapshot.
        if (originalChecked != item.checked) {
            dataModified = true;
        }
        // The host is told only about actual changes. An unchanged visit sends no callback.
        if (dataModified) {
            mListener.onListFragmentInteractionFinished(item, true);
        }
    }

    @Override
    public void onDestroyView() {
        // These references are dropped after onStop has already saved. A later onStop without a
        // new setItemAndCanWriteCanComment call returns early because item is null.
        item = null;
        list = null;
        title = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared when the fragment detaches, so it does not keep the activity
        // alive after that.
        mListener = null;
    }

    private MainActivity mainActivity;
    private TextView title;
    private RCPlaceList list;
    private RCListItemInfo item;
    private boolean canWrite;
    private boolean canComment;
    private ItemDetailsAdapter mAdapter;
    private ColorPickerFragment colorPicker;
    /**
     * The originals are snapshots from setItemAndCanWriteCanComment and serve as the baseline that
     * onStop compares against.
     */
    private String originalName;
    private String originalAddress;
    private String originalPostalCode;
    /**
     * Coordinates are stored multiplied by 100000 and rounded, so comparisons ignore digits beyond
     * five decimal places.
     */
    private Integer originalLatitudeTimes100000, originalLongitudeTimes100000;
    private String originalNotes;
    private String originalPhoneNumber;
    private String originalWebsite;
    private String originalHours;
    private Integer originalColor;
    private Long originalItemStopDuration;
    private Long originalPlaceStopDuration;
    private Long originalListStopDuration;
    private Integer originalStopDurationSourceAsInt;
    private Integer originalStartTimeHourOfDay;
    private Integer originalStartTimeMinute;
    /**
     * The start time picked in this session. It stays null until timeSelected runs.
     */
    private Integer startTimeHourOfDay;
    private Integer startTimeMinute;
    private Boolean originalChecked;

    /**
     * Pending edits from the adapter callbacks. Null means the field was not touched.
     */
    private String modifiedNameString;
    private String modifiedAddressString;
    private String modifiedPostCodeString;
    private String modifiedLatString;
    private String modifiedLngString;
    private String modifiedNotesString;
    private String modifiedPhoneNumberString;
    private String modifiedWebsiteString;
    private String modifiedHoursString;
    private Integer modifiedColorSelected;

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * place is the stop that was edited. ItemListModified is passed as true by onStop, which
         * calls this only when something changed.
         */
        void onListFragmentInteractionFinished(RCListItemInfo place, boolean ItemListModified);
    }

    /**
     * Stores the list, stop and rights and snapshots every value that onStop will compare against.
     * Both list and item may be null; fields that depend on a missing object are left as they
     * were.
     */
    public void setItemAndCanWriteCanComment(RCPlaceList list, RCListItemInfo item, boolean canWrite, boolean canComment) {
        this.list = list;
        this.item = item;
        RCPlace place = item != null ? item.getPlace() : null;
        if (item != null) {
            originalColor = item.getColor();
            originalItemStopDuration = item.stopDuration;
            originalStopDurationSourceAsInt = item.getStopDurationSourceAsInt();
            originalChecked = item.checked;
        }
        // Text originals are normalised to "", so the equals calls in onStop never run on a null
        // original for a place that existed here.
        if (place != null) {
            originalName = emptyStringIfNull(place.displayName);
            originalAddress = emptyStringIfNull(place.formattedAddress);
            originalPostalCode = emptyStringIfNull(place.postalCode);
            // Uses the same ×100000 and round scheme as onStop, so an unedited coordinate compares
            // equal.
            originalLatitudeTimes100000 = (int) Math.round(place.getLatLng().latitude * 100000.0);
            originalLongitudeTimes100000 = (int) Math.round(place.getLatLng().longitude * 100000.0);
            originalNotes = emptyStringIfNull(place.notes);
            originalPhoneNumber = emptyStringIfNull(place.phoneNumber);
            originalWebsite = emptyStringIfNull(place.website);
            originalHours = emptyStringIfNull(place.hours);
            originalPlaceStopDuration = place.placeStopTime;
        }
        if (list != null) {
            originalListStopDuration = list.listStopTime;
            // The estimated start time is in seconds. Multiplying by 1000 gives the milliseconds
            // that Calendar needs, and the hour and minute are read in the default time zone.
            if (list.getEstimatedStartTime() != null) {
                Calendar currentCal = Calendar.getInstance();
                currentCal.setTimeInMillis(Long.valueOf(Math.round(list.getEstimatedStartTime() * 1000.0)));
                originalStartTimeHourOfDay = currentCal.get(Calendar.HOUR_OF_DAY);
                originalStartTimeMinute = currentCal.get(Calendar.MINUTE);
            }
        }
        this.canWrite = canWrite;
        this.canComment = canComment;
    }

    /**
     * Null and 0 both mean unset, so null against 0 counts as the same. Otherwise the values must
     * be equal: 5 against 5 is the same, while 5 against null or 10 is not.
     */
    private Boolean areOriginalStopTimeAndEditedTimeTheSame(Long originalStopTime, Long stopTime) {
        if (originalStopTime == null || originalStopTime == 0) {
            return (stopTime == null || stopTime == 0);
        }
        return originalStopTime.equals(stopTime);
    }

    /**
     * Records the colour to save later in onStop and recolours the icon at once.
     */
    @Override
    public void colorSelected(int color) {
        modifiedColorSelected = color;
        mAdapter.setIconColor(color);
    }

    /**
     * Records the picked hour and minute for onStop and refreshes the displayed start time.
     */
    @Override
    public void timeSelected(int hourOfDay, int minute) {
        startTimeHourOfDay = hourOfDay;
        startTimeMinute = minute;
        updateEstimatedStartTime();
    }


    /**
     * For the first stop, shows the start time: the picked time if any, else the original, else
     * the "now" string. For later stops, shows the arrival time from the list. The text is handed
     * to the adapter.
     */
    @Override
    public void updateEstimatedStartTime() {

        String sTime = getString(R.string.now);
        // The originals are the fallback. They are replaced only when both picked values are
        // present.
        Integer startTimeHour = originalStartTimeHourOfDay;
        Integer startTimeMin = originalStartTimeMinute;

        if ((startTimeHourOfDay != null) && (startTimeMinute != null)) {
            startTimeHour = startTimeHourOfDay;
            startTimeMin = startTimeMinute;
        }

        // stopOrder counts from 1, so the first stop is 1. Later stops pass stopOrder minus one as
        // the position to the list.
        if (item.stopOrder == 1) {
            if ((startTimeHour != null) && (startTimeMin != null)) {
                // java.time is available only from API 26. The fallback parses the hour and minute
                // with pattern HH:mm and shows the parsed time in the same short style.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DateTimeFormatter formatter =
                            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
                    LocalTime time = LocalTime.of(startTimeHour, startTimeMin);
                    // For example, 14:30 is shown in the locale's short time style, such as "2:30
                    // PM" in US English.
                    sTime = time.format(formatter);
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    sdf.applyPattern("HH:mm");
                    String timeStr = "" + startTimeHour + ":" + startTimeMin;
                    try {
                        Date date = sdf.parse(timeStr);
                        sTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (list != null) {
            // calculate arrival time and display
            Long arrivalTime = list.getEstimatedArrivalTimeForPosition(item.stopOrder - 1);
            // The list returns seconds, which are multiplied by 1000 to give the milliseconds that
            // Date expects.
            Date date = new Date(arrivalTime * 1000); // Convert seconds to milliseconds
            DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            sTime = formatter.format(date);
        }
        // If neither branch applies, the "now" string is shown.
        mAdapter.startTimeChanged(sTime);
    }

    @Override
    public void showTimePickerFragment() {
        // The same rule as the start time row: only the first stop, and only with write or comment
        // rights.
        if ((canWrite || canComment) && (item.stopOrder == 1)) {
            TimePickerFragment newFragment = new TimePickerFragment();
            newFragment.setListener(this);
            newFragment.show(mainActivity.getSupportFragmentManager(), "TimePickerFragment");
        }
    }

    @Override
    public void onClick(int position) {
        // The adapter maps a row position to a custom stop field index. A value of -1 means the
        // row is not a custom stop field, and nothing happens.
        int index = mAdapter.customStopFieldIndex(position);
        if (index != -1) {
            mainActivity.displayExtendedSwipeAlert(item);
        }
    }

    @Override
    public void setCheckedUncheckedDialog() {
        Log.d(TAG, "setCheckedUncheckedDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.Checked_title);
        builder.setCancelable(true);
        CharSequence[] items = {getResources().getString(R.string.checked_event),
                getResources().getString(R.string.unchecked_event)};
        // Item 0 marks the stop as checked and item 1 as unchecked. logAndUpdateCheck runs only
        // when the state actually changes, but the row is refreshed in either case.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        if (!item.checked) {
                            item.logAndUpdateCheck(true);
                        }
                        break;
                    }
                    case 1: {
                        if (item.checked) {
                            item.logAndUpdateCheck(false);
                        }
                        break;
                    }
                }
                mAdapter.updateChecked();
            }
        });
        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        builder.create().show();
    }

    @Override
    public void extendedItemDialog() {
        Log.d(TAG, "extendedItemDialog");
    }

    /**
     * The first three items open a dialog to enter a new duration for the list, the place or the
     * stop. The last three choose which stored duration the stop uses, and each is labelled with
     * its current value.
     */
    @Override
    public void setStopDurationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.set_stop_duration_dialog_title);
        // Not cancelable, so a tap outside or Back does not close the dialog; it closes through a
        // choice or Cancel.
        builder.setCancelable(false);
        RCPlace place = item.getPlace();
        String sListStopDuration = durationString(item.stopDuration);
        // Fallback labels, used when the stop has no place or no list to show a duration for.
        String sPlaceStopDuration = "No Place For This Stop";
        if (place != null) {
            sPlaceStopDuration = durationString(place.placeStopTime);
        }
        String sListDuration = "No List For This Stop";
        if (list != null) {
            sListDuration = durationString(list.listStopTime);
        }
        CharSequence[] items = {
                getResources().getString(R.string.set_stop_duration_dialog_item_for_this_list),
                getResources().getString(R.string.set_stop_duration_dialog_item_for_this_place),
                getResources().getString(R.string.set_stop_duration_dialog_item_for_this_stop),
                getResources().getString(R.string.set_stop_duration_dialog_item_use_list_time, sListDuration),
                getResources().getString(R.string.set_stop_duration_dialog_item_use_place_time, sPlaceStopDuration),
                getResources().getString(R.string.set_stop_duration_dialog_item_use_stop_time, sListStopDuration),
        };
        // Items 3, 4 and 5 set source 2 (list), 1 (place) and 0 (stop), the same codes that
        // enterDurationDialog uses.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                    case 1:
                    case 2:
                    {
                        enterDurationDialog(which);
                        break;
                    }
                    case 3: {
                        item.setStopDurationSourceAsInt(2);
                        mAdapter.updateStopTime();
                        break;
                    }
                    case 4: {
                        item.setStopDurationSourceAsInt(1);
                        mAdapter.updateStopTime();
                        break;
                    }
                    case 5: {
                        item.setStopDurationSourceAsInt(0);
                        mAdapter.updateStopTime();
                        break;
                    }
                }
            }
        });
        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        builder.create().show();
    }

    /**
     * case_value is the item picked in setStopDurationDialog: 0 for list, 1 for place, 2 for stop.
     * Any other value gets the stop message.
     */
    public void enterDurationDialog(int case_value) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(getString(R.string.enter_duration_dialog_title));
        switch (case_value) {
            case 0: {
                alert.setMessage(getString(R.string.enter_duration_dialog_message_for_list));
                break;
            }
            case 1: {
                alert.setMessage(getString(R.string.enter_duration_dialog_message_for_place));
                break;
            }
            default: {
                alert.setMessage(getString(R.string.enter_duration_dialog_message_for_stop));
                break;
            }
        }

        // TYPE_CLASS_NUMBER shows a numeric keyboard for whole minutes.
        final EditText stopDurationEditText = new EditText(getContext());
        stopDurationEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Set an EditText view to get user input
        alert.setView(stopDurationEditText);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String tempDurationStr = stopDurationEditText.getText().toString();
                try {
                    // An empty field or a non-numeric entry throws NumberFormatException, which
                    // leads to the "Not a number." alert without changing anything.
                    Long tempDuration = Long.parseLong(tempDurationStr);
                    if (tempDuration != null) {
                        item.setStopDurationSourceAsInt(whichButton);
                        // The source code and the target field are chosen by case_value. For
                        // example, entering 15 for the place (case 1) stores 15 in placeStopTime
                        // and sets source 1. The default branch handles case 0, the list.
                        switch (case_value) {
                            default: {
                                item.setStopDurationSourceAsInt(2);
                                if (list != null) {
                                    list.listStopTime = tempDuration;
                                }
                                break;
                            }
                            case 1: {
                                item.setStopDurationSourceAsInt(1);
                                RCPlace place = item.getPlace();
                                if (place != null) {
                                    place.placeStopTime = tempDuration;
                                }
                                break;
                            }
                            case 2: {
                                item.setStopDurationSourceAsInt(0);
                                item.stopDuration = tempDuration;
                                break;
                            }
                        }
                        // The duration row is refreshed after the new value has been stored.
                        mAdapter.updateStopTime();
                    }
                } catch (NumberFormatException e) {
                    ((MainActivity) getActivity()).displayAlert("Duration Error", "Not a number.");
                } catch (Exception e) {
                    ((MainActivity) getActivity()).displayAlert("Duration Error", e.getLocalizedMessage());
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        AlertDialog alertDialog = alert.create();
        // The window exists only after create(). Setting the soft input mode before show() makes
        // the keyboard open together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        alertDialog.show();
    }

    /**
     * Turns null into "". This keeps the text snapshots in setItemAndCanWriteCanComment comparable
     * with equals.
     */
    private String emptyStringIfNull(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }
}
