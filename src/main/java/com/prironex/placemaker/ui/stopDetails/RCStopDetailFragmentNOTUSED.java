/*
 * Shows and edits one stop of a route list: the stop's place fields, its icon color, the start
 * time of the first stop and the stop duration of later stops. The host calls
 * setItemAndCanWriteCanComment to hand over the list and item and snapshot their original values.
 * onCreateView then wires the views, onResume fills the fields and onStart shows the start time.
 * The color picker, time picker and duration dialogs record choices or write durations straight
 * into the item, place or list. onStop compares every field with the snapshot, writes differences
 * into the place or list, and notifies the host once if anything changed.
 */
package com.prironex.placemaker.ui.stopDetails;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.R;
import com.prironex.placemaker.RCIconFactory;
import com.prironex.placemaker.RCListItemInfo;
import com.prironex.placemaker.RCPlace;
import com.prironex.placemaker.RCPlaceList;
import com.prironex.placemaker.StopDurationSource;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements both picker listener interfaces so the color and time picker fragments it opens can
 * call colorSelected and timeSelected back on this instance.
 */
public class RCStopDetailFragmentNOTUSED extends Fragment implements ColorPickerFragment.ColorSelectedListener, TimePickerFragment.TimeSelectedListener {

    /**
     * Used as the fragment-manager tag looked up when hiding this fragment, and as the back-stack
     * name of the color-picker transaction.
     */
    public static final String TAG = "RCStopDetailFragment";
    private static final String ARG_DENSITY = "density";

    /**
     * Set by setItemAndCanWriteCanComment and cleared in onDestroyView, so a recreated view needs
     * the setter called again before it has data.
     */
    private RCListItemInfo            item;
    private RCPlaceList               list;
    private TextView                  title;
    private OnListFragmentInteractionListener mListener;
    private EditText                  nameEditText, addressEditText, postalCodeEditText, notesEditText, phoneNumberEditText, websiteEditText, hoursEditText;
    private EditText                  latitudeEditText, longitudeEditText;
    private ImageButton               iconButton;
    /**
     * canWrite alone decides whether the text fields can take focus; either flag enables the icon,
     * start-time and duration taps.
     */
    private boolean                   canWrite, canComment;
    /**
     * Null until the color picker reports a choice; it is applied to the item only in onStop.
     */
    private Integer                   colorSelected;
    /**
     * The original values below are captured once in setItemAndCanWriteCanComment and are the
     * baseline onStop compares against; they are not refreshed after a save.
     */
    private Integer                   originalColor;
    private Integer                   originalStartTimeHourOfDay;
    private Integer                   originalStartTimeMinute;
    private MainActivity mainActivity;

    private Long originalListStopDuration;
    private Long originalPlaceStopDuration;
    private Long originalItemStopDuration;

    private String originalName;
    private String originalAddress;
    private String originalPostalCode;
    /**
     * Coordinates are kept as integers scaled by 100000 so that comparison ignores digits past the
     * fifth decimal, matching the five-decimal display; 12.3456789 is stored as 1234568.
     */
    private Integer originalLatitudeTimes100000;
    private Integer originalLongitudeTimes100000;
    private String originalNotes;
    private String originalPhoneNumber;
    private String originalWebsite;
    private String originalHours;

    /**
     * Stop-duration source code: 0 means the stop's own duration, 1 the place's and 2 the list's,
     * as read in updateStopTime and set by the duration dialogs.
     */
    private Integer originalStopDurationSourceAsInt;

    /**
     * Width of the inflated view in dp, set after the first layout pass and passed to the color
     * picker; it stays 0 if the icon is tapped before layout.
     */
    private int viewWidthIndp;
    private float density;

    /**
     * Start time picked in this session; both stay null until timeSelected runs, and then they
     * take precedence over the original start time.
     */
    private Integer startTimeHourOfDay;
    private Integer startTimeMinute;

    private boolean isPlaceNull() {
        return (item == null || item.getPlace() == null);
    }

    /**
     * The density travels in the arguments bundle so the value is restored when the framework
     * recreates the fragment.
     */
    public static RCStopDetailFragmentNOTUSED newInstance(float density) {
        RCStopDetailFragmentNOTUSED fragment = new RCStopDetailFragmentNOTUSED();
        Bundle args = new Bundle();
        args.putFloat(ARG_DENSITY, density);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the density stays at 0.0f.
        if (getArguments() != null) {
            this.density                = getArguments().getFloat(ARG_DENSITY);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View           view;

        // The inflated view is also handed to updateStopTime below, because getView() still
        // returns null while onCreateView runs.
        view = inflater.inflate(R.layout.fragment_stop_detail_list_not_used, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.stop_details_recyclerview);
        // Set the adapter
        if (recyclerView instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter receives whatever item is set at this moment, so
            // setItemAndCanWriteCanComment must run before the view is created for the list to
            // show it.
            recyclerView.setAdapter(new RCStopDetailRecyclerViewAdapterNOTUSED(item, mListener, this));
        }

        this.nameEditText           = view.findViewById(R.id.name_edit_text);
        this.addressEditText        = view.findViewById(R.id.address_edit_text);
        this.postalCodeEditText     = view.findViewById(R.id.postal_code_edit_text);
        this.latitudeEditText       = view.findViewById(R.id.latitude_edit_text);
        this.longitudeEditText      = view.findViewById(R.id.longitude_edit_text);
        this.notesEditText          = view.findViewById(R.id.notes_edit_text);
        this.phoneNumberEditText    = view.findViewById(R.id.phone_number_edit_text);
        this.websiteEditText        = view.findViewById(R.id.website_edit_text);
        this.hoursEditText          = view.findViewById(R.id.hours_edit_text);

        this.iconButton = view.findViewById(R.id.icon_button);
        if (this.item != null) {
            // Draws the icon in the item's stored color; a color picked later repaints it in
            // colorSelected.
            this.iconButton.setImageDrawable(RCIconFactory.getListButtonImage(this.item, iconButton, this.item.getColor()));
        }

        title = view.findViewById(R.id.details_title);
        if (!isPlaceNull()) {
            title.setText(this.item.getPlace().displayName);
        }

        // The click handlers below use this cast activity for the action bar, back navigation and
        // the fragment manager.
        mainActivity = (MainActivity)getActivity();

        view.findViewById(R.id.details_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action bar title is cleared before going back so the stop's title does not
                // remain on the previous screen.
                mainActivity.getSupportActionBar().setTitle("");
                mainActivity.onBackPressed();
            }
        });


        // Captured so the anonymous click handlers can register this fragment as the listener of
        // the pickers they open.
        final RCStopDetailFragmentNOTUSED listener = this;
        this.iconButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (canWrite || canComment) {
                    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Hides the fragment registered under TAG and lays the color picker over the
                    // drawer layout; adding the transaction to the back stack lets Back undo both
                    // steps and show this fragment again.
                    Fragment fragment = fragmentManager.findFragmentByTag(RCStopDetailFragmentNOTUSED.TAG);
                    fragmentTransaction.hide(fragment);
                    Fragment colorPickerFragment = ColorPickerFragment.newInstance(viewWidthIndp);
                    ((ColorPickerFragment) colorPickerFragment).setListener(listener);
                    fragmentTransaction.add(R.id.drawer_layout, colorPickerFragment, "ColorPickerFragment");
                    fragmentTransaction.addToBackStack(TAG);
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    fragmentTransaction.show(colorPickerFragment);

                    fragmentTransaction.commit();
                }
            }
        });

        view.findViewById(R.id.start_time_text_view).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (canWrite || canComment) {
                    // Only the first stop (stopOrder 1) takes a picked start time; later stops
                    // show an estimated arrival computed from the list instead.
                    if (item.stopOrder == 1) {
                        DialogFragment newFragment = new TimePickerFragment();
                        ((TimePickerFragment) newFragment).setListener(listener);
                        newFragment.show(mainActivity.getSupportFragmentManager(), "TimePickerFragment");
                    }
                }
            }
        });

        // The duration tap is wired only for stops after the first, since the first stop always
        // shows a fixed zero-duration text.
        if (this.item != null && this.item.stopOrder > 1) {
            view.findViewById(R.id.duration_text_view).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (canWrite || canComment) {
                        setStopDurationDialog();
                    }
                }
            });
        }
        updateStopTime(view);

        // The width is not known until layout, so a one-shot global layout listener reads it,
        // converts pixels to dp and unregisters itself; 1080 px at density 2.625 gives 411 dp.
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = view.getWidth();
                viewWidthIndp = (int) ((width)/density);
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return view;

    }

    /**
     * Null is shown as zero minutes and exactly 1 uses the singular string, so 1 gives the
     * one-minute text and 15 gives the n-minutes text with 15.
     */
    private String durationString(Long duration) {
        if (duration != null) {
            if (duration == 1) {
                return getString(R.string.one_minute);
            }
            else {
                return getString(R.string.n_minutes, duration);
            }
        }
        return getString(R.string.n_minutes, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here guarantees mListener is non-null for as long as the fragment is attached.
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

        // Fields are only filled when there is a place
        if (!isPlaceNull()) {
            nameEditText.setText(this.item.getPlace().displayName);
            addressEditText.setText(this.item.getPlace().formattedAddress);
            postalCodeEditText.setText(this.item.getPlace().postalCode);
            // DecimalFormat uses the default locale's symbols and drops trailing zeros, so 12.34
            // is shown as "12.34" and a value is never shown with more than five decimals.
            DecimalFormat df = new DecimalFormat("#.#####");
            latitudeEditText.setText(df.format(this.item.getPlace().getLatLng().latitude));
            longitudeEditText.setText(df.format(this.item.getPlace().getLatLng().longitude));
            notesEditText.setText(this.item.getPlace().notes);
            phoneNumberEditText.setText(this.item.getPlace().phoneNumber);
            websiteEditText.setText(this.item.getPlace().website);
            hoursEditText.setText(this.item.getPlace().hours);

            updateStopTime(null);
        }

        // Runs after filling so focusability reflects canWrite every time the fragment resumes.
        updateEditTextsBasedOnCanWrite();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The start-time label needs getView(), which exists by onStart, so the label is refreshed
        // here rather than in onCreate.
        updateEstimatedStartTime();
    }

    @Override
    public void onStop() {
        super.onStop();

        // With no item or no place nothing is compared or saved and the host is not notified.
        if (this.item == null) {
            return;
        }
        RCPlace place = this.item.getPlace();
        if (place == null) {
            return;
        }
        // Collects whether any field differed so that the host is notified at most once per stop.
        boolean changed = false;

        // The snapshot holds "" for a null field, so an untouched empty text box compares equal
        // and is not treated as a change.
        if (!this.nameEditText.getText().toString().equals(originalName)) {
            place.displayName = nameEditText.getText().toString();
            changed = true;
        }
        if (!this.addressEditText.getText().toString().equals(originalAddress)) {
            place.formattedAddress = addressEditText.getText().toString();
            changed = true;
        }
        if (!this.postalCodeEditText.getText().toString().equals(originalPostalCode)) {
            place.postalCode = postalCodeEditText.getText().toString();
            changed = true;
        }
        try {
            NumberFormat format = NumberFormat.getInstance();
            // Parses with the default locale's NumberFormat, so the decimal separator follows the
            // device locale. Scaling by 100000 and rounding, in double precision, puts the value
            // in the same units as the snapshot; "12.5" gives 1250000. If either parse fails, the
            // alert is shown and both coordinates are left unchanged. The remaining fields are
            // still saved.
            Number number = format.parse(latitudeEditText.getText().toString());
            Double doubleValue = number.doubleValue()*100000.0;
            Integer latitudeTimes100000 = (int) Math.round(doubleValue);
            number = format.parse(longitudeEditText.getText().toString());
            doubleValue = number.doubleValue()*100000.0;
            Integer longitudeTimes100000 = (int) Math.round(doubleValue);
            // The stored coordinate is the rounded scaled value divided back, so the place keeps
            // at most five decimals and the display coordinate is set to the same number.
            if (!latitudeTimes100000.equals(originalLatitudeTimes100000)) {
                place.latitude = latitudeTimes100000 / 100000.0;
                place.displayLatitude = place.latitude;
                changed = true;
            }
            if (!longitudeTimes100000.equals(originalLongitudeTimes100000)) {
                place.longitude = longitudeTimes100000 / 100000.0;
                place.displayLongitude = place.longitude;
                changed = true;
            }
        }
        catch (NumberFormatException nfe) {
            mainActivity.displayAlert("Latitude and Longitude Error", "Not a number.");
        }
        catch (Exception e) {
            mainActivity.displayAlert("Latitude and Longitude Error", e.getLocalizedMessage());
        }
        if (!this.notesEditText.getText().toString().equals(originalNotes)) {
            place.notes = notesEditText.getText().toString();
            changed = true;
        }
        if (!this.phoneNumberEditText.getText().toString().equals(originalPhoneNumber)) {
            place.phoneNumber = phoneNumberEditText.getText().toString();
            changed = true;
        }
        if (!this.websiteEditText.getText().toString().equals(originalWebsite)) {
            place.website = websiteEditText.getText().toString();
            changed = true;
        }
        if (!this.hoursEditText.getText().toString().equals(originalHours)) {
            place.hours = hoursEditText.getText().toString();
            changed = true;
        }
        // A color counts only if the picker returned one different from the color captured at
        // setup.
        if (this.colorSelected != null && !this.colorSelected.equals(originalColor) && colorSelected != null) {
            this.item.setColor(colorSelected);
            changed = true;
        }
        // The duration dialogs already set the new source on the item, so here a differing source
        // code only needs to mark the stop as changed.
        if (originalStopDurationSourceAsInt == 0 && this.item.getStopDurationSourceAsInt() != 0) {
            changed = true;
        }
        if (originalStopDurationSourceAsInt == 1 && this.item.getStopDurationSourceAsInt() != 1) {
            changed = true;
        }
        if (originalStopDurationSourceAsInt == 2 && this.item.getStopDurationSourceAsInt() != 2) {
            changed = true;
        }
        // Durations were written directly by enterDurationDialog; null and 0 count as equal, and
        // the list duration is checked only when a list exists.
        if (!areOriginalStopTimeAndEditedTimeTheSame(originalItemStopDuration, this.item.stopDuration)
                || !areOriginalStopTimeAndEditedTimeTheSame(originalPlaceStopDuration, place.placeStopTime)
                || (this.list != null && !areOriginalStopTimeAndEditedTimeTheSame(originalListStopDuration, this.list.listStopTime))) {
            changed = true;
        }
        // A start time is saved to the list only if one was picked and either none existed before
        // or the hour or minute differs. It keeps today's date and the current seconds, with only
        // the hour and minute replaced, and is stored in seconds, as the list reads it.
        if (list != null && startTimeHourOfDay != null &&
                startTimeMinute != null &&
                ((originalStartTimeHourOfDay == null && originalStartTimeMinute == null) ||
                (originalStartTimeHourOfDay != null && originalStartTimeMinute != null && (originalStartTimeHourOfDay != startTimeHourOfDay || originalStartTimeMinute != startTimeMinute)))) {
            Calendar timeToSave = Calendar.getInstance();
            timeToSave.set(Calendar.HOUR_OF_DAY, startTimeHourOfDay);
            timeToSave.set(Calendar.MINUTE, startTimeMinute);
            Long time = timeToSave.getTimeInMillis() / 1000;

            list.setEstimatedStartTime(time);
            changed = true;
        }
        // The item is passed with itemChanged true, and only when at least one comparison above
        // found a difference.
        if (changed) {
            mListener.onListFragmentInteractionFinished(item, true);
        }

    }

    /**
     * Lifecycle runs onStop before onDestroyView, so the save in onStop still sees the item, list
     * and text fields cleared here.
     */
    @Override
    public void onDestroyView() {
        item = null;
        list = null;
        title = null;
        nameEditText = null;
        addressEditText = null;
        postalCodeEditText = null;
        latitudeEditText = null;
        longitudeEditText = null;
        notesEditText = null;
        phoneNumberEditText = null;
        websiteEditText = null;
        hoursEditText = null;
        iconButton = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the host activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * The only call in this class passes itemChanged as true, after at least one field of the
         * stop differed.
         */
        void onListFragmentInteractionFinished(RCListItemInfo item, boolean itemChanged);
    }


    /**
     * Must run before the view is created and before any edits, because onCreateView reads the
     * item and onStop compares every field against the values captured here. Strings are stored
     * with null as "", and coordinates are rounded the same way onStop rounds the typed text, so
     * an untouched field compares equal.
     */
    public void setItemAndCanWriteCanComment(RCPlaceList list, RCListItemInfo item, boolean canWrite, boolean canComment) {
        this.list  = list;
        this.item = item;
        RCPlace place = item != null ? item.getPlace() : null;

        if (item != null) {
            originalColor = item.getColor();
            originalItemStopDuration = item.stopDuration;

            originalStopDurationSourceAsInt = item.getStopDurationSourceAsInt();
        }
        if (place != null) {
            originalName            = emptyStringIfNull(place.displayName);
            originalAddress         = emptyStringIfNull(place.formattedAddress);
            originalPostalCode      = emptyStringIfNull(place.postalCode);
            originalLatitudeTimes100000 = (int)(Math.round(place.getLatLng().latitude*100000.0));
            originalLongitudeTimes100000 = (int)(Math.round(place.getLatLng().longitude*100000.0));
            originalNotes           = emptyStringIfNull(place.notes);
            originalPhoneNumber     = emptyStringIfNull(place.phoneNumber);
            originalWebsite         = emptyStringIfNull(place.website);
            originalHours           = emptyStringIfNull(place.hours);

            originalPlaceStopDuration = place.placeStopTime;
        }
        if (list != null) {
            originalListStopDuration = list.listStopTime;
            if (list.getEstimatedStartTime() != null) {
                Calendar c = Calendar.getInstance();
                // The list's estimated start time is treated as seconds: it is multiplied by 1000
                // for Calendar, and only the local hour and minute are kept as the baseline for a
                // picked time.
                c.setTimeInMillis(Math.round(list.getEstimatedStartTime() * (double) 1000));
                originalStartTimeHourOfDay = c.get(Calendar.HOUR_OF_DAY);
                originalStartTimeMinute = c.get(Calendar.MINUTE);
            }
        }
        this.canWrite    = canWrite;
        this.canComment  = canComment;
    }

    /**
     * Treats null and 0 as "no duration": (5, 5) and (null, 0) give true, while (5, null) and (0,
     * 7) give false.
     */
    private Boolean areOriginalStopTimeAndEditedTimeTheSame(Long originalTime, Long editedTime) {
        if (originalTime != null && originalTime != 0) {
            if (originalTime.equals(editedTime))
                return true;
            else
                return false;
        }
        else if (editedTime == null || editedTime == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Non-focusable fields cannot receive focus, so they cannot be typed into; each null check
     * skips a field whose view has been released.
     */
    private void updateEditTextsBasedOnCanWrite() {
        if (this.nameEditText != null) {
            this.nameEditText.setFocusable(this.canWrite);
        }
        if (this.addressEditText != null) {
            this.addressEditText.setFocusable(this.canWrite);
        }
        if (this.postalCodeEditText != null) {
            this.postalCodeEditText.setFocusable(this.canWrite);
        }
        if (this.latitudeEditText != null) {
            this.latitudeEditText.setFocusable(this.canWrite);
        }
        if (this.longitudeEditText != null) {
            this.longitudeEditText.setFocusable(this.canWrite);
        }
        if (this.notesEditText != null) {
            this.notesEditText.setFocusable(this.canWrite);
        }
        if (this.phoneNumberEditText != null) {
            this.phoneNumberEditText.setFocusable(this.canWrite);
        }
        if (this.websiteEditText != null) {
            this.websiteEditText.setFocusable(this.canWrite);
        }
        if (this.hoursEditText != null) {
            this.hoursEditText.setFocusable(this.canWrite);
        }
    }

    /**
     * The icon is repainted at once, but the color reaches the item only in onStop.
     */
    @Override
    public void colorSelected(int color) {
        colorSelected = color;
        iconButton.setImageDrawable(RCIconFactory.getListButtonImage(item, iconButton, color));
    }

    /**
     * The picked time is kept in fields and shown immediately; onStop turns it into the list's
     * estimated start time.
     */
    @Override
    public void timeSelected(int hourOfDay, int minute) {
        this.startTimeHourOfDay = hourOfDay;
        this.startTimeMinute    = minute;
        updateEstimatedStartTime();
    }

    /**
     * The label defaults to "now". For the first stop a picked time wins over the original one and
     * is formatted in the short localized style. Other stops show the list's estimated arrival for
     * their position, and the label text changes to say so. Needs getView(), so it is called only
     * from onStart and timeSelected.
     */
    private void updateEstimatedStartTime() {
        if (item == null) {
            return;
        }
        String time = getString(R.string.now);

        Integer hourOfDay = originalStartTimeHourOfDay;
        Integer minute = originalStartTimeMinute;
        if (startTimeHourOfDay != null && startTimeMinute != null) {
            hourOfDay = startTimeHourOfDay;
            minute = startTimeMinute;
        }

        if (item.stopOrder == 1) {
            if (hourOfDay != null && minute != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LocalTime lt = LocalTime.of(hourOfDay, minute);
                    DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
                    time = formatter.format(lt);
                }
                else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat();
                    dateFormat.applyPattern("HH:mm");
                    // Hour and minute are joined without padding, so 9 and 5 give "9:5", which the
                    // HH:mm pattern reads as 09:05; a parse failure leaves the label at "now".
                    String timeString = hourOfDay + ":" + minute;
                    try {
                        Date mDate = dateFormat.parse(timeString);
                        time = DateFormat.getTimeInstance(DateFormat.SHORT).format(mDate);
                    }
                    catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        else if (list != null) {
            // Positions are zero-based here, so stop 3 asks for position 2; the returned seconds
            // are multiplied by 1000 for Date.
            Long estimatedStartTimeForMe = list.getEstimatedArrivalTimeForPosition(item.stopOrder - 1);
            Date estimatedStartDateForMe = new Date(estimatedStartTimeForMe*1000);
            time = DateFormat.getTimeInstance(DateFormat.SHORT).format(estimatedStartDateForMe);

            ((TextView)getView().findViewById(R.id.start_time_label)).setText(R.string.estimated_arrival_time);
        }
        ((TextView)getView().findViewById(R.id.start_time_text_view)).setText(time);
    }


    /**
     * Offers six choices: the first three open enterDurationDialog with 0 for the list, 1 for the
     * place and 2 for the stop, and the last three switch the source to list (2), place (1) or
     * stop (0). Choices that need a missing place or list show fallback text in place of a
     * duration.
     */
    public void setStopDurationDialog() {
        final RCPlace place = this.item.getPlace();
        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.set_stop_duration_dialog_title);
        // Not cancelable, so the dialog closes only through a choice or the cancel button.
        builder.setCancelable(false);
        String stopTime = durationString(item.stopDuration);

        String placeTime = "No Place For This Stop";
        if (place != null) {
            placeTime = durationString(place.placeStopTime);
        }
        String listTime = "No List For This Stop";
        if (list != null) {
            listTime = durationString(list.listStopTime);
        }
        final CharSequence[] choices = {   getResources().getString(R.string.set_stop_duration_dialog_item_for_this_list),
                getResources().getString(R.string.set_stop_duration_dialog_item_for_this_place),
                getResources().getString(R.string.set_stop_duration_dialog_item_for_this_stop),
                getResources().getString(R.string.set_stop_duration_dialog_item_use_list_time, listTime),
                getResources().getString(R.string.set_stop_duration_dialog_item_use_place_time, placeTime),
                getResources().getString(R.string.set_stop_duration_dialog_item_use_stop_time, stopTime)};

        final RCStopDetailFragmentNOTUSED _this = this;
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                switch (which) {
                    case 0:  // Enter a duration and save it for this list
                    case 1:  // Enter a duration and save it for this place
                    case 2:  // Enter a duration and save it for this stop
                        _this.enterDurationDialog(which);
                        break;
                    case 3:  // Use the list duration
                        _this.item.setStopDurationSourceAsInt(2);
                        updateStopTime(null);
                        break;
                    case 4:
                        _this.item.setStopDurationSourceAsInt(1);
                        updateStopTime(null);
                        break;
                    case 5:
                        _this.item.setStopDurationSourceAsInt(0);
                        updateStopTime(null);
                        break;
                }
            }
        });
        // Cancel changes nothing; the item keeps its current duration source.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * caseValue 0 targets the list, 1 the place, and any other value the stop, for both the
     * message and the save. The input accepts digits only, and empty text fails to parse and shows
     * the alert. The entered minutes are written straight into the list, place or item and the
     * source is set to match; onStop later detects the change by comparing durations.
     */
    public void enterDurationDialog(final int caseValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.enter_duration_dialog_title));
        switch (caseValue) {
            case 0:
                builder.setMessage(getString(R.string.enter_duration_dialog_message_for_list));
                break;
            case 1:
                builder.setMessage(getString(R.string.enter_duration_dialog_message_for_place));
                break;
            default:
                builder.setMessage(getString(R.string.enter_duration_dialog_message_for_stop));
                break;
        }

        final EditText stopDurationEditText = new EditText(getContext());
        stopDurationEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(stopDurationEditText);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Long stopDurationLong = Long.parseLong(stopDurationEditText.getText().toString());
                    if (stopDurationLong != null) {
                        item.setStopDurationSourceAsInt(which);
                        // Each branch sets the source code that matches its target: place 1, stop
                        // 0, list 2.
                        switch (caseValue) {
                            case 1:
                                item.setStopDurationSourceAsInt(1);
                                RCPlace place = item.getPlace();
                                if (place != null) {
                                    place.placeStopTime = stopDurationLong;
                                }
                                break;
                            case 2:
                                item.setStopDurationSourceAsInt(0);
                                item.stopDuration = stopDurationLong;
                                break;
                            default:
                                item.setStopDurationSourceAsInt(2);
                                if (list != null) {
                                    list.listStopTime = stopDurationLong;
                                }
                                break;
                        }
                        updateStopTime(null);

                    }
                }
                catch (NumberFormatException nfe) {
                        ((MainActivity) getActivity()).displayAlert("Duration Error", "Not a number.");
                }
                catch (Exception e) {
                    ((MainActivity) getActivity()).displayAlert("Duration Error", e.getLocalizedMessage());
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.create();
        // The window exists only after create(), and the soft input mode opens the keyboard
        // together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();
    }

    /**
     * A non-null view is used while onCreateView is still running, when getView() returns null;
     * otherwise the current view is searched.
     */
    private void updateStopTime(View view) {
        TextView durationTextView;
        if (view == null) {
            durationTextView = getView().findViewById(R.id.duration_text_view);
        }
        else {
            durationTextView = view.findViewById(R.id.duration_text_view);
        }
        if (item != null) {
            if (item.stopOrder == 1) {
                durationTextView.setText(R.string.start_time_is_always_zero);
            } else {
                // The list duration with its suffix is the default text, and it stays in place
                // when the source is null or any code other than 0 or 1; the list duration reads
                // as zero when no list is set.
                String durationStringValue = durationString(list != null ? list.listStopTime : null) + getString(R.string._from_list);
                StopDurationSource stopDurationSource = item.getStopDurationSource();
                if (stopDurationSource != null) {
                    switch (stopDurationSource.source) {
                        case 0:
                            durationStringValue = durationString(item.stopDuration) + getString(R.string._from_stop);
                            break;
                        case 1:
                            RCPlace place = item.getPlace();
                            if (place != null) {
                                durationStringValue = durationString(place.placeStopTime) + getString(R.string._from_place);
                            }
                            else {
                                // A place-sourced stop without a place shows zero minutes rather
                                // than falling back to the list.
                                durationStringValue = durationString(new Long(0)) + getString(R.string._from_place);
                            }
                            break;
                        default:
                            break;
                    }
                }
                durationTextView.setText(durationStringValue);
            }
        }
        else {
            // With no item the duration text is blanked.
            durationTextView.setText("");
        }
    }

    /**
     * Used for the snapshot so stored strings compare equal to the text of an empty EditText.
     */
    private String emptyStringIfNull(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }

}
