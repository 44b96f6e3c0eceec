/*
 * Shows one stop's details as a RecyclerView list: twelve fixed rows at positions 0 to 11, then
 * one row per custom stop column of the list, one per extra place column, and one per event-log
 * entry, newest first. getItemViewType picks a layout for each position, onCreateViewHolder
 * inflates it, and onBindViewHolder fills it from the item's place and wires edits and taps to the
 * OnItemDetailsModified listener. Text edits travel from a holder's TextWatcher through
 * onTextChanged, onLatTextChanged or onLngTextChanged to the matching listener method. The
 * arrival, duration, checked and icon views are kept in fields when bound, so the host can refresh
 * them through startTimeChanged, updateStopTime, updateChecked and setIconColor without rebinding.
 */
package com.prironex.placemaker.ui.stopDetails;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prironex.placemaker.R;
import com.prironex.placemaker.RCExtendedItemDefinition;
import com.prironex.placemaker.RCIconFactory;
import com.prironex.placemaker.RCListItemEventLogEntry;
import com.prironex.placemaker.RCListItemInfo;
import com.prironex.placemaker.RCPlace;
import com.prironex.placemaker.RCPlaceExtendedColumn;
import com.prironex.placemaker.RCPlaceList;
import com.prironex.placemaker.StopDurationSource;

import java.text.DecimalFormat;

/**
 * The adapter is itself the lat/lng callback, so the lat/lng row reports each field through
 * onLatTextChanged and onLngTextChanged, which pass the text on to the listener.
 */
public class ItemDetailsAdapter extends RecyclerView.Adapter<ItemDetailsAdapter.SimpleViewHolder> implements onItemDetailsLatLngViewHolderTextChanged{

    public static final String TAG = "ItemDetailsAdapter";
    /**
     * Used to inflate every row layout and to resolve the string resources for durations and
     * events.
     */
    private final Context mContext;

    /**
     * Views from the checked, duration and arrival rows, captured while those rows are bound so
     * later updates can write into them directly; onBindViewHolder nulls a detail view again when
     * its holder is rebound for another position.
     */
    private TextView checkedLabelTextView;
    private TextView checkedTextView;
    private TextView durationLabelTextView;
    private TextView durationTextView;
    private TextView startTimeLabelTextView;
    private TextView startTimeTextView;

    /**
     * Both stay null when the constructor receives null; the count helpers then return 0, so only
     * the twelve static rows are counted.
     */
    private RCPlaceList mList;
    private RCListItemInfo mItem;
    private OnItemDetailsModified listener;

    /**
     * Null list or item arguments leave the fields null. The listener is stored as given and must
     * not be null, since onBindViewHolder calls canWrite on it for every row.
     */
    public ItemDetailsAdapter(Context context, RCPlaceList presentedListInfo, RCListItemInfo inputItem, OnItemDetailsModified finallistener){
        mContext = context;

        if (inputItem != null){
            mItem = inputItem;
        }

        if (presentedListInfo != null){
            mList = presentedListInfo;
        }

        listener = finallistener;
    }

    /**
     * Fixed rows in display order: 0 name, 1 address, 2 postcode, 3 lat/lng, 4 notes, 5 phone, 6
     * website, 7 hours, 8 icon and color, 9 arrival, 10 stop duration, 11 checked. The constants
     * below are declared out of that order.
     */
    public static final int NUMBER_OF_STATIC_DETAIL_ROWS = 12;
//SINGLE_TEXTFIELD FIELD
    private static final int NAME_POSITION = 0;
    private static final int ADDRESS_POSITION = 1;
    private static final int POSTCODE_POSITION = 2;
    private static final int NOTES_POSITION = 4;
    private static final int HOURS_POSITION = 7;

//LATLNG COMPLEX row
    private static final int LATLNG_POSITION = 3;
//PHONE NUMBER
    private static final int PHONENUMBER_POSITION = 5;
//ICON AND COLOR
    private static final int ICON_COLOR_POSITION = 8;
//START TIME
    private static final int ARRIVAL_TIME_POSITION = 9;
//STOP DURATION
    private static final int STOP_TIME_POSITION = 10;
//CHECK BUTTON
    private static final int CHECK_POSITION = 11;
//WEBSITE FIELD
    private static final int WEBSITE_POSITION = 6;

    /**
     * getItemCount counts from this field while the index helpers count from
     * NUMBER_OF_STATIC_DETAIL_ROWS, so both values must stay equal or the last rows map to no
     * section.
     */
    private int firstExtendedSwipeRow = NUMBER_OF_STATIC_DETAIL_ROWS;

    /**
     * Number of custom stop-column rows, taken from the list; 0 when no list was given.
     */
    private int getAdditionalStopFieldsCount() {
        return mList != null ? mList.getExtendedSwipeColumnCount() : 0;
    }

    private int getAdditionalPlaceFieldsCount() {
        return mList != null ? mList.getExtendedPlaceColumnCount() : 0;
    }

    /**
     * One row per event-log entry; 0 when the item or its log is missing.
     */
    private int getEventCount() {
        return (mItem != null && mItem.eventLogArray != null) ? mItem.eventLogArray.size() : 0;
    }


    /**
     * The icon row's button, remembered at bind time so setIconColor can redraw it later.
     */
    private ImageButton iconButton;
    /**
     * Layout codes returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to be distinct from each other.
     */
    private static final int ITEM_DETAILS_SINGLE_TEXTFIELD = 100;
    private static final int ITEM_DETAILS_LATLNG_TEXTFIELD = 101;
    private static final int ITEM_DETAILS_ICON_COLOR = 102;
    private static final int ITEM_DETAILS_DOUBLE_TEXTVIEW = 103;
    private static final int ITEM_DETAILS_SINGLE_TEXTVIEW_ADJUSTABLE_HEIGHT = 104;
    private static final int ITEM_DETAILS_TEXTFIELD_WITH_BUTTON = 105;
    private static final int ITEM_DETAILS_TEXTFIELD_WITH_TWO_BUTTONS = 106;
    private static final int ITEM_DETAILS_WEBSITE_TEXTFIELD_WITH_BUTTON = 107;

    /**
     * The groups of rows in display order; rows after the static block fall into the next three in
     * turn.
     */
    private enum Section {
        STATIC,
        CUSTOM_STOP_FIELDS,
        ADDITIONAL_PLACE_FIELDS,
        STOP_EVENTS
    }

    /**
     * Tests the ranges in display order. Example with 2 stop columns, 3 place columns and 4
     * events: positions 12–13 are CUSTOM_STOP_FIELDS, 14–16 ADDITIONAL_PLACE_FIELDS and 17–20
     * STOP_EVENTS. Any position past the place rows, even beyond the last event, reports
     * STOP_EVENTS because that is the fallback.
     */
    private Section getSectionForPosition(int position) {
        if (position < NUMBER_OF_STATIC_DETAIL_ROWS) {
            return Section.STATIC;
        }
        if (customStopFieldIndex(position) != -1) {
            return Section.CUSTOM_STOP_FIELDS;
        }
        if (additionalStopFieldIndex(position) != -1) {
            return Section.ADDITIONAL_PLACE_FIELDS;
        }
        return Section.STOP_EVENTS;
    }


    /**
     * Offset of the position past the static block, kept only while it falls inside the stop
     * columns; with 2 stop columns, position 13 gives 1 and position 14 gives -1.
     */
    public int customStopFieldIndex(int position) {
        int index = position - NUMBER_OF_STATIC_DETAIL_ROWS;
        if (index >= 0 && index < getAdditionalStopFieldsCount()) {
            return index;
        }

        return -1;
    }

    /**
     * Returns the index into the list's place columns, skipping the static block and the stop
     * columns. With 2 stop columns, position 15 gives 15 - 12 - 2 = 1.
     */
    public int additionalStopFieldIndex(int position) {
        int index = position - NUMBER_OF_STATIC_DETAIL_ROWS - getAdditionalStopFieldsCount();
        if (index >= 0 && index < getAdditionalPlaceFieldsCount()) {
            return index;
        }

        return -1;
    }

    /**
     * Skips the static block and both column groups; with 2 stop and 3 place columns, position 17
     * gives 0. This is the row index, not the log index: the bind code reverses it.
     */
    int getEventIndex(int position) {
        int index = position - NUMBER_OF_STATIC_DETAIL_ROWS
                - getAdditionalStopFieldsCount()
                - getAdditionalPlaceFieldsCount();
        if (index >= 0 && index < getEventCount()) {
            return index;
        }

        return -1;
    }

    /**
     * Does nothing until the checked row has been bound; afterwards it rewrites that row's text
     * from mItem.checked.
     */
    void updateChecked() {
        if (checkedTextView != null) {
            if (mItem.checked) {
                checkedTextView.setText(R.string.checked_event);
            } else {
                checkedTextView.setText(R.string.unchecked_event);
            }
        }
    }

    /**
     * Rebinds every row, which also runs the arrival row's start-time request and updateStopTime
     * again.
     */
    void updateCustomStopFields() {
        this.notifyDataSetChanged();
    }

    /**
     * Last text passed to startTimeChanged; the arrival row shows it each time it binds, and it
     * stays null until the host first calls startTimeChanged.
     */
    public String startOrArrivalTimeString;


    /**
     * Inflates the layout that matches the view type. The two adjustable-height and single-field
     * layouts share one holder class, and the three button layouts share the with-button holder,
     * so the instanceof checks in onBindViewHolder accept them. Any other code falls back to
     * stoplist_row_item with a plain SimpleViewHolder.
     */
    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        switch(viewType){
            case ITEM_DETAILS_SINGLE_TEXTFIELD:
                View base = LayoutInflater
                        .from(mContext)
                        .inflate(R.layout.item_details_single_textfield, parent, false);

                return new ItemDetailsSingleTextfieldViewHolder(base);
            case ITEM_DETAILS_SINGLE_TEXTVIEW_ADJUSTABLE_HEIGHT:
                View baseAdjusted = LayoutInflater
                        .from(mContext)
                        .inflate(R.layout.item_details_single_textview_adjustable_height, parent, false);

                // Address and notes use this taller layout but the same holder class as the single
                // text field.
                return new ItemDetailsSingleTextfieldViewHolder(baseAdjusted);
            case ITEM_DETAILS_ICON_COLOR:
                View iconColorBase = LayoutInflater
                        .from(mContext)
                        .inflate(R.layout.item_details_icon_color, parent, false);

                return new ItemDetailsIconColorViewHolder(iconColorBase);
            case ITEM_DETAILS_DOUBLE_TEXTVIEW:
                View doubleTextviewBase = LayoutInflater
                        .from(mContext)
                        .inflate(R.layout.item_details_double_textview, parent, false);

                return new ItemDetailsDoubleTextViewViewHolder(doubleTextviewBase);
            case ITEM_DETAILS_LATLNG_TEXTFIELD:
                View latlngfieldsBase = LayoutInflater
                        .from(mContext)
                        .inflate(R.layout.item_details_lat_lng, parent, false);

                return new ItemDetailsLatLngViewHolder(latlngfieldsBase);
            case ITEM_DETAILS_TEXTFIELD_WITH_BUTTON:
                View singleTextFieldBase = LayoutInflater
                        .from(mContext)
                        .inflate(R.layout.item_details_single_textfield_with_button, parent, false);

                return new ItemDetailsSingleTextfieldViewHolderWithButton(singleTextFieldBase);
            case ITEM_DETAILS_TEXTFIELD_WITH_TWO_BUTTONS:
                View doubleButtonBase = LayoutInflater
                        .from(mContext)
                        .inflate(R.layout.item_details_single_textfield_with_two_buttons, parent, false);

                // The phone row's layout carries both buttons, found later by the ids button and
                // button2.
                return new ItemDetailsSingleTextfieldViewHolderWithButton(doubleButtonBase);
            case ITEM_DETAILS_WEBSITE_TEXTFIELD_WITH_BUTTON:
                View singleTextFieldBrowserBase = LayoutInflater
                        .from(mContext)
                        .inflate(R.layout.item_details_textfield_with_browser_button, parent, false);

                return new ItemDetailsSingleTextfieldViewHolderWithButton(singleTextFieldBrowserBase);
        }
        // Only reached for a view type not handled above.
        View base = LayoutInflater
                .from(mContext)
                .inflate(R.layout.stoplist_row_item, parent, false);
        return new SimpleViewHolder(base);
    }

    /**
     * Clears what a recycled holder carried over, then fills the row by position: positions 0–11
     * each have their own case, and higher positions dispatch by section. Every case checks the
     * holder type first, so a holder of another type is left as it is.
     */
    @Override
    public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {

        // Read-only mode makes the edit fields non-focusable, so they show their text but cannot
        // be edited.
        boolean enabled = listener.canWrite();
        // A recycled row still carries the watchers of the row it showed before; they are removed
        // before the new text is set, or that text would be reported as an edit of the old row.
        if (holder instanceof ItemDetailsSingleTextfieldViewHolder) {
            ((ItemDetailsSingleTextfieldViewHolder) holder).editText.removeTextChangedListener(((ItemDetailsSingleTextfieldViewHolder) holder).textWatcher);
        }
        if (holder instanceof ItemDetailsLatLngViewHolder) {
            ((ItemDetailsLatLngViewHolder) holder).latEditText.removeTextChangedListener(((ItemDetailsLatLngViewHolder) holder).latTextWatcher);
            ((ItemDetailsLatLngViewHolder) holder).lngEditText.removeTextChangedListener(((ItemDetailsLatLngViewHolder) holder).lngTextWatcher);
        }
        // Nor does a recycled two-text row still show the arrival, duration or checked value kept
        // from it; that view is dropped until its own row is bound again.
        if (holder instanceof ItemDetailsDoubleTextViewViewHolder) {
            TextView detail = ((ItemDetailsDoubleTextViewViewHolder) holder).detail;
            // Compared by identity, so only the field pointing at this very view is cleared.
            // Example: if the holder that showed the duration is rebound for position 15,
            // durationTextView becomes null and updateStopTime can no longer overwrite that custom
            // field's text.
            if (detail == startTimeTextView) startTimeTextView = null;
            if (detail == durationTextView) durationTextView = null;
            if (detail == checkedTextView) checkedTextView = null;
        }

        // Without an item or a place nothing is bound, and the row keeps whatever its views
        // already held.
        if ((mItem != null) && (mItem.getPlace() != null))
        {
            RCPlace thisPlace = mItem.getPlace();

            switch(position) {
                case NAME_POSITION:
                    // In every text case setText runs before bindListener; the old watcher was
                    // removed above, so filling in the stored value is not reported to the
                    // listener as an edit.
                    if (holder instanceof ItemDetailsSingleTextfieldViewHolder){
                        ((ItemDetailsSingleTextfieldViewHolder) holder).title.setText(R.string.stop_detail_name);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setText(thisPlace.displayName);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setFocusable(enabled);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).bindListener((this::onTextChanged),position);
                    }
                    break;
                case ADDRESS_POSITION:
                    // Address is a two-line, multi-line text field; the input type is set on every
                    // bind because the holder may have been configured differently before.
                    if (holder instanceof ItemDetailsSingleTextfieldViewHolder){
                        ((ItemDetailsSingleTextfieldViewHolder) holder).title.setText(R.string.stop_detail_address);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setText(thisPlace.formattedAddress);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setLines(2);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setFocusable(enabled);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).bindListener((this::onTextChanged),position);
                    }
                    break;
                case POSTCODE_POSITION:
                    if (holder instanceof ItemDetailsSingleTextfieldViewHolder){
                        ((ItemDetailsSingleTextfieldViewHolder) holder).title.setText(R.string.stop_detail_postalcode);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setText(thisPlace.postalCode);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setFocusable(enabled);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).bindListener((this::onTextChanged),position);
                    }
                    break;
                case LATLNG_POSITION:
                    if (holder instanceof ItemDetailsLatLngViewHolder){
                        // At most five decimals with trailing zeros dropped: 51.5 shows as "51.5"
                        // and 51.123456 as "51.12346". DecimalFormat uses the default locale's
                        // symbols, so the separator may be a comma, and the text sent back on edit
                        // is whatever the user types.
                        DecimalFormat df = new DecimalFormat("#.#####");
                        ((ItemDetailsLatLngViewHolder) holder).latEditText.setText(df.format(thisPlace.getLatLng().latitude));
                        ((ItemDetailsLatLngViewHolder) holder).lngEditText.setText(df.format(thisPlace.getLatLng().longitude));
                        ((ItemDetailsLatLngViewHolder) holder).latEditText.setFocusable(enabled);
                        ((ItemDetailsLatLngViewHolder) holder).lngEditText.setFocusable(enabled);
                        ((ItemDetailsLatLngViewHolder) holder).bindListener((this));
                    }
                    break;
                case PHONENUMBER_POSITION:
                    if (holder instanceof ItemDetailsSingleTextfieldViewHolderWithButton){
                        // Kept final so the click handlers below read the field's current text at
                        // tap time, including unsaved edits, rather than the stored phone number.
                        final ItemDetailsSingleTextfieldViewHolderWithButton itemViewHolder = (ItemDetailsSingleTextfieldViewHolderWithButton)holder;
                        ((ItemDetailsSingleTextfieldViewHolderWithButton) holder).title.setText(R.string.stop_detail_phone_number);
                        ((ItemDetailsSingleTextfieldViewHolderWithButton) holder).editText.setText(thisPlace.phoneNumber);
                        ((ItemDetailsSingleTextfieldViewHolderWithButton) holder).editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        ((ItemDetailsSingleTextfieldViewHolderWithButton) holder).editText.setFocusable(enabled);
                        ((ItemDetailsSingleTextfieldViewHolderWithButton) holder).bindListener((this::onTextChanged),position);
                        // Found by id on every bind, so each bind replaces the previous handler:
                        // button sends a message and button2 places a call, both with the field's
                        // text.
                        ImageButton ib = holder.itemView.findViewById(R.id.button);
                        ib.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.sendMessage(itemViewHolder.editText.getText().toString());
                            }
                        });
                        ImageButton ib2 = holder.itemView.findViewById(R.id.button2);
                        ib2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.callPhone(itemViewHolder.editText.getText().toString());
                            }
                        });
                    }
                    break;
                case WEBSITE_POSITION:
                    if (holder instanceof ItemDetailsSingleTextfieldViewHolderWithButton){
                        final ItemDetailsSingleTextfieldViewHolderWithButton itemViewHolder = (ItemDetailsSingleTextfieldViewHolderWithButton)holder;
                        ((ItemDetailsSingleTextfieldViewHolderWithButton) holder).title.setText(R.string.stop_detail_website);
                        ((ItemDetailsSingleTextfieldViewHolderWithButton) holder).editText.setText(thisPlace.website);
                        ((ItemDetailsSingleTextfieldViewHolderWithButton) holder).editText.setFocusable(enabled);
                        ((ItemDetailsSingleTextfieldViewHolderWithButton) holder).bindListener((this::onTextChanged),position);

                        // Opens the browser with the website field's current text.
                        ImageButton ib = holder.itemView.findViewById(R.id.button);
                        ib.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.viewBrowser(itemViewHolder.editText.getText().toString());
                            }
                        });
                    }
                    break;
                case NOTES_POSITION:
                    if (holder instanceof ItemDetailsSingleTextfieldViewHolder){
                        ((ItemDetailsSingleTextfieldViewHolder) holder).title.setText(R.string.stop_detail_notes);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setText(thisPlace.notes);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setFocusable(enabled);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).bindListener((this::onTextChanged),position);
                    }
                    break;
                case HOURS_POSITION:
                    if (holder instanceof ItemDetailsSingleTextfieldViewHolder){
                        ((ItemDetailsSingleTextfieldViewHolder) holder).title.setText(R.string.stop_detail_hours);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setText(thisPlace.hours);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).editText.setFocusable(enabled);
                        ((ItemDetailsSingleTextfieldViewHolder) holder).bindListener((this::onTextChanged),position);
                    }
                    break;
                case ICON_COLOR_POSITION:
                    // The drawable is built from the item and its current color; setIconColor
                    // later rebuilds it with a new color through the remembered iconButton.
                    if (holder instanceof ItemDetailsIconColorViewHolder){
                        //iconcolor
                        ((ItemDetailsIconColorViewHolder) holder).imageButton.setImageDrawable(RCIconFactory.getListButtonImage(mItem, ((ItemDetailsIconColorViewHolder) holder).imageButton, mItem.getColor()));
                        iconButton = holder.itemView.findViewById(R.id.icon_button);
                        iconButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.displayChangeColor();
                            }
                        });
                    }
                    break;
                // The start-time request below runs on every bind of position 9, even when the
                // holder type does not match; the host answers through startTimeChanged.
                case ARRIVAL_TIME_POSITION:
                    if (holder instanceof ItemDetailsDoubleTextViewViewHolder) {
                        // Only the stop with stopOrder 1 has an editable arrival window that opens
                        // the time picker; every other stop shows its estimated arrival, and its
                        // click handler is removed.
                        if (mItem.stopOrder == 1){
                        ((ItemDetailsDoubleTextViewViewHolder) holder).title.setText(R.string.stop_detail_arrival_window);

                            ((ItemDetailsDoubleTextViewViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.showTimePickerFragment();
                                }
                            });
                        } else{
                            ((ItemDetailsDoubleTextViewViewHolder) holder).title.setText(R.string.estimated_arrival_time);
                            ((ItemDetailsDoubleTextViewViewHolder) holder).itemView.setOnClickListener(null);
                        }

                        ((ItemDetailsDoubleTextViewViewHolder) holder).detail.setText(startOrArrivalTimeString);
                        // Remembered so startTimeChanged can update the shown time while this row
                        // stays bound.
                        startTimeLabelTextView = ((ItemDetailsDoubleTextViewViewHolder) holder).title;
                        startTimeTextView = ((ItemDetailsDoubleTextViewViewHolder) holder).detail;
                    }
                    //send an update request
                    this.listener.updateEstimatedStartTime();
                    break;
                case STOP_TIME_POSITION:
                    if (holder instanceof ItemDetailsDoubleTextViewViewHolder) {
                        ((ItemDetailsDoubleTextViewViewHolder) holder).title.setText(R.string.stop_detail_stop_duration_label);
                        // Both views are stored before updateStopTime runs, which does nothing
                        // while durationTextView is null.
                        durationLabelTextView = ((ItemDetailsDoubleTextViewViewHolder) holder).title;
                        durationTextView = ((ItemDetailsDoubleTextViewViewHolder) holder).detail;
                        ((ItemDetailsDoubleTextViewViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.setStopDurationDialog();
                            }
                        });

                        // Fills the duration text now that durationTextView points at this row.
                        updateStopTime();

                    }
                    break;
                case CHECK_POSITION:
                    // The click handler is cleared, then replaced once the view is stored and its
                    // text refreshed, so a tap always opens the checked/unchecked dialog.
                    if (holder instanceof ItemDetailsDoubleTextViewViewHolder) {
                        ((ItemDetailsDoubleTextViewViewHolder) holder).title.setText(R.string.Checked_title);
                        ((ItemDetailsDoubleTextViewViewHolder) holder).itemView.setOnClickListener(null);

                        checkedLabelTextView = ((ItemDetailsDoubleTextViewViewHolder) holder).title;
                        checkedTextView = ((ItemDetailsDoubleTextViewViewHolder) holder).detail;
                        updateChecked();
                            ((ItemDetailsDoubleTextViewViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    listener.setCheckedUncheckedDialog();
                                }
                            });

                    }
                    break;
                default:
                    // Positions from 12 on have no case of their own; the section decides the
                    // content, and all of these rows use the two-text holder.
                    switch (getSectionForPosition(position)) {
                        case CUSTOM_STOP_FIELDS:
                            {
                                int index = customStopFieldIndex(position);
                                if (index != -1) {
                                    if (holder instanceof ItemDetailsDoubleTextViewViewHolder) {
                                        ItemDetailsDoubleTextViewViewHolder h = (ItemDetailsDoubleTextViewViewHolder)holder;
                                        // The index comes from getExtendedSwipeColumnCount, so
                                        // this list must hold at least that many definitions.
                                        RCExtendedItemDefinition def = mList.getExtendedItemDefinitions().get(index);
                                        // The value is looked up by the definition's name; when it
                                        // is null the row shows "UNDEFINED".
                                        String extendedSwipeValue = mItem.getExtendedSwipeDisplayNameAsString(def.name);
                                        h.title.setText(def.name);

                                        if (extendedSwipeValue != null) {
                                            h.detail.setText(extendedSwipeValue);
                                        } else {
                                            h.detail.setText("UNDEFINED");
                                        }
                                        // The position is captured when the row is bound, so a tap
                                        // reports that position to the listener.
                                        h.itemView.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        listener.onClick(position);
                                                    }
                                                }
                                        );
                                    }
                                }
                                break;
                            }
                        case ADDITIONAL_PLACE_FIELDS: {
                            int index = additionalStopFieldIndex(position);
                            if (index != -1) {
                                if (holder instanceof ItemDetailsDoubleTextViewViewHolder) {
                                    ItemDetailsDoubleTextViewViewHolder h = (ItemDetailsDoubleTextViewViewHolder)holder;
                                    // The index is bounded by getExtendedPlaceColumnCount, so
                                    // extendedPlaceDefinitions must hold at least that many
                                    // columns.
                                    RCPlaceExtendedColumn column = mList.extendedPlaceDefinitions.get(index);
                                    h.title.setText(column.name);
                                    // The value is cast to String, so a column must hold a String
                                    // or null; null shows as an empty detail.
                                    String additionalPropertyValue = (String)thisPlace.getExtendedValueForColumnName(column.name);
                                    if (additionalPropertyValue != null) {
                                        h.detail.setText(additionalPropertyValue);
                                    } else {
                                        h.detail.setText("");
                                    }
                                    h.itemView.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    listener.onClick(position);
                                                }
                                            }
                                    );
                                }
                            }
                            break;
                        }
                        case STOP_EVENTS:
                        {
                            // -1 when the position lies beyond the last event; the bounds check
                            // below then shows the fallback text.
                            int idx = getEventIndex(position);
                            if (holder instanceof ItemDetailsDoubleTextViewViewHolder) {
                                ItemDetailsDoubleTextViewViewHolder h = (ItemDetailsDoubleTextViewViewHolder)holder;
                                if (mItem.eventLogArray != null && idx >= 0 && idx < mItem.eventLogArray.size()) {
                                    // newest events are shown first
                                    int evidx = mItem.eventLogArray.size() - idx - 1;
                                    // Example with 4 events: row index 0 reads log entry 3 and row
                                    // index 3 reads entry 0.
                                    RCListItemEventLogEntry e = mItem.eventLogArray.get(evidx);
                                    String event = e.getEventString(mContext);
                                    h.detail.setText(event);

                                    String date = e.getDateString();
                                    // Unlike the other two-text rows, the event date goes in the
                                    // title and the event text in the detail.
                                    h.title.setText(date);
                                } else {
                                    h.detail.setText("Event Row - No corresponding code found");
                                }

                            }
                            break;
                        }
                        // Only a STATIC section reaches this branch, and positions 0–11 are all
                        // taken by the outer cases. The base class's title is looked up by
                        // nameTextView and is null when the layout has no such view, hence the
                        // check.
                        default:
                            if (holder.title != null) {
                                holder.title.setText("TO BE IMPLEMENTED");
                                holder.title.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        android.widget.Toast.makeText(mContext, "Position =" + position, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    break;
            }
        }

    }

    /**
     * Maps a text row's position to the listener method for that field; positions without a field
     * here, such as lat/lng, are ignored, and nothing is sent when there is no listener.
     */
    private void onTextChanged(int position, String text) {
        System.out.print(text);

        if (listener != null) {
            switch(position) {
                case NAME_POSITION: listener.nameChanged(text);
                    break;
                case ADDRESS_POSITION: listener.addressChanged(text);
                    break;
                case POSTCODE_POSITION: listener.postcodeChanged(text);
                    break;
                case NOTES_POSITION: listener.notesChanged(text);
                    break;
                case PHONENUMBER_POSITION: listener.phoneNumberChanged(text);
                    break;
                case WEBSITE_POSITION: listener.websiteChanged(text);
                    break;
                case HOURS_POSITION: listener.hoursChanged(text);
                    break;
            }

        }
    }

    //ON ITEMDETAILSLATLNG_TEXTCHANGED
    @Override
    public void onLatTextChanged(String text) {
        // The raw text is forwarded unparsed, including empty or partial input such as "-" while
        // the user is typing.
        listener.latChanged(text);
    }

    @Override
    public void onLngTextChanged(String text) {
        listener.lngChanged(text);
    }

    @Override
    public int getItemCount() {
        // Total is the static rows plus the three variable groups; with 2 stop columns, 3 place
        // columns and 4 events it is 12 + 2 + 3 + 4 = 21.
        int swipeFieldCount = getAdditionalStopFieldsCount();
        int extendedFieldCount = getAdditionalPlaceFieldsCount();
        int eventsCount = getEventCount();
        return firstExtendedSwipeRow +  (swipeFieldCount) + (extendedFieldCount) + eventsCount;
    }


    @Override
    public int getItemViewType(int position) {
        // Each static position has a fixed layout; postcode and hours share the plain single
        // field, and address and notes share the adjustable-height one.
        switch(position){
            case NAME_POSITION:
                return ITEM_DETAILS_SINGLE_TEXTFIELD;
            case ADDRESS_POSITION:
                return ITEM_DETAILS_SINGLE_TEXTVIEW_ADJUSTABLE_HEIGHT;
            case LATLNG_POSITION:
                return ITEM_DETAILS_LATLNG_TEXTFIELD;
            case PHONENUMBER_POSITION:
                return ITEM_DETAILS_TEXTFIELD_WITH_TWO_BUTTONS;
            case NOTES_POSITION:
                return ITEM_DETAILS_SINGLE_TEXTVIEW_ADJUSTABLE_HEIGHT;
            case WEBSITE_POSITION:
                return ITEM_DETAILS_WEBSITE_TEXTFIELD_WITH_BUTTON;
            case POSTCODE_POSITION:
            case HOURS_POSITION:
                return ITEM_DETAILS_SINGLE_TEXTFIELD;
            case ICON_COLOR_POSITION:
                return ITEM_DETAILS_ICON_COLOR;
            case ARRIVAL_TIME_POSITION:
            case STOP_TIME_POSITION:
            case CHECK_POSITION:
                return ITEM_DETAILS_DOUBLE_TEXTVIEW;
        }
        // Every custom, place and event row uses the same two-text layout, so holders are recycled
        // freely between these sections.
        if (position >= NUMBER_OF_STATIC_DETAIL_ROWS) {
            return ITEM_DETAILS_DOUBLE_TEXTVIEW;
        }
        // Only a negative position gets here, since positions 0–11 all match a case above.
        return ITEM_DETAILS_SINGLE_TEXTFIELD;
    }

    /**
     * A single labelled edit field. Each bind creates a new watcher and stores it, so the adapter
     * can remove exactly that watcher before the holder's next bind.
     */
    public static class ItemDetailsSingleTextfieldViewHolder extends SimpleViewHolder{
        private onItemDetailsViewHolderTextChanged listener;
        public final TextView title;
        public final EditText editText;
        private TextWatcher textWatcher;

        public ItemDetailsSingleTextfieldViewHolder(@NonNull View itemView){
            super(itemView);

            title = itemView.findViewById(R.id.title);
            editText = itemView.findViewById(R.id.edit_text);
        }

        /**
         * The position is captured in the watcher, so edits report the position this holder was
         * bound to, not the one it may later show.
         */
        public void  bindListener(onItemDetailsViewHolderTextChanged finallistener, int position){
            listener = finallistener;

            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires after every change, including setText, which is why the adapter sets
                    // the text before calling bindListener.
                    finallistener.onTextChanged(position, s.toString());
                }
            };

            editText.addTextChangedListener(textWatcher);
        }

    }

    /**
     * Adds the button views of the phone and website layouts; the bind code looks the buttons up
     * again through itemView by the same ids.
     */
    public static class ItemDetailsSingleTextfieldViewHolderWithButton  extends ItemDetailsSingleTextfieldViewHolder{
        public final ImageButton imageButton;
        public final ImageButton imageButton2;

        public ItemDetailsSingleTextfieldViewHolderWithButton(@NonNull View itemView){
            super(itemView);

            imageButton = itemView.findViewById(R.id.button);
            imageButton2 = itemView.findViewById(R.id.button2);
        }


    }

    /**
     * Two edit fields for latitude and longitude, each with its own watcher stored so the adapter
     * can remove both before rebinding.
     */
    public static class ItemDetailsLatLngViewHolder  extends SimpleViewHolder{
        public final TextView latTitle, lngTitle;
        public final EditText latEditText, lngEditText;

        private onItemDetailsLatLngViewHolderTextChanged listener;
        private TextWatcher latTextWatcher, lngTextWatcher;

        public ItemDetailsLatLngViewHolder(@NonNull View itemView){
            super(itemView);

            latTitle = itemView.findViewById(R.id.latitude);
            lngTitle = itemView.findViewById(R.id.longitude);
            latEditText = itemView.findViewById(R.id.latitude_edit_text);
            lngEditText = itemView.findViewById(R.id.longitude_edit_text);
        }

        /**
         * Both watchers forward the full text after each change; they are added after the adapter
         * sets the text, so the formatted coordinates are not reported as edits.
         */
        public void  bindListener(onItemDetailsLatLngViewHolderTextChanged finallistener){
            latTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    finallistener.onLatTextChanged(s.toString());
                }
            };
            latEditText.addTextChangedListener(latTextWatcher);


            lngTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    finallistener.onLngTextChanged(s.toString());
                }
            };
            lngEditText.addTextChangedListener(lngTextWatcher);
        }

    }

    /**
     * Label and value row used for arrival, duration, checked, custom fields, place columns and
     * events. The constructor makes the holder the row's click handler, and bind code replaces it
     * for rows that have an action.
     */
    public static class ItemDetailsDoubleTextViewViewHolder  extends SimpleViewHolder implements View.OnClickListener{

        public final TextView title, detail;


        public ItemDetailsDoubleTextViewViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            detail= itemView.findViewById(R.id.details_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tapping only sets this holder as the view's click handler again; nothing else
            // happens.
            v.setOnClickListener(this);
        }
    }

    /**
     * The icon and color row; its button is the view the adapter later redraws in setIconColor.
     */
    public static class ItemDetailsIconColorViewHolder extends SimpleViewHolder{
        public final TextView iconColorTextView;
        public final ImageButton imageButton;

        public ItemDetailsIconColorViewHolder(@NonNull View itemView) {
            super(itemView);

            iconColorTextView = itemView.findViewById(R.id.change_icon_color_text_view);
            imageButton = itemView.findViewById(R.id.icon_button);
        }

    }

    /**
     * Base of every holder and the fallback row; its title is looked up by nameTextView, while
     * subclasses declare their own title fields that hide this one.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder{
        //we use the title for all
        public final TextView title;

        public SimpleViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.nameTextView);
        }
    }

    /**
     * Callback from a single-field holder's watcher; the adapter passes its own onTextChanged,
     * which maps the position to a listener method.
     */
    public interface onItemDetailsViewHolderTextChanged{
        public void onTextChanged(int position, String text);
    }

    /**
     * Redraws with the given color instead of the item's stored one; does nothing before the icon
     * row has been bound.
     */
    public void setIconColor(int color){
        if (iconButton != null){
            iconButton.setImageDrawable(RCIconFactory.getListButtonImage(mItem, iconButton, color));
        }
    }

    public void startTimeChanged(String timeString){
        // Stored first so a later bind of the arrival row shows the new text even if that row is
        // not on screen now.
        startOrArrivalTimeString = timeString;

        if (startTimeTextView != null){
            startTimeTextView.setText(timeString);
        }
    }

    /**
     * Does nothing while the stop time row is not bound; binding it calls this again. The stop
     * with stopOrder 1 shows fixed text, and other stops default to the list stop time.
     */
    public void updateStopTime(){
        if (durationTextView == null) return;
        if (mItem !=null){
            if (mItem.stopOrder == 1){
                durationTextView.setText(R.string.start_time_is_always_zero);
            }
            else{
                // A missing list, or list stop time, counts as 0 minutes, and the text becomes
                // durationString(0) followed by a space and the _from_list text.
                String stopTime = mList != null && mList.listStopTime != null ? (durationString(mList.listStopTime) + " " + mContext.getString(R.string._from_list)) : (durationString(0L) + " " + mContext.getString(R.string._from_list));

                // Without a duration source the list-based text computed above is kept.
                StopDurationSource sds = mItem.getStopDurationSource();
                if (sds != null) {
                    // 0 = stop, 1 = place, anything else keeps the list value
                    switch (sds.source){
                        case 0:
                            // A stop duration of 1 gives the one_minute text followed by a space
                            // and the _from_stop text; a null duration counts as 0 minutes.
                            stopTime = durationString(mItem.stopDuration != null ? mItem.stopDuration : 0L) + " " + mContext.getString(R.string._from_stop);
                            break;
                        case 1:
                            RCPlace place = mItem.getPlace();
                            // With no place, or no place stop time, the place duration counts as 0
                            // minutes.
                            stopTime = durationString(place != null && place.placeStopTime != null ?  place.placeStopTime : 0L) + " " + mContext.getString(R.string._from_place);
                            break;
                        default:
                            break;
                    }
                }

                durationTextView.setText(stopTime);
            }
        }else
        {
            // With no item the duration shows as empty text.
            durationTextView.setText("");
        }

    }

    /**
     * Exactly 1 minute uses one_minute; any other value, 0 included, is passed as the count to the
     * n_minutes format, so 45 gives n_minutes formatted with 45. A null value is formatted as 0
     * minutes.
     */
    private String durationString(Long minutes){
        if(minutes != null){
            return minutes == 1 ? mContext.getString(R.string.one_minute) : mContext.getString(R.string.n_minutes, minutes );
        }
        else{
            return mContext.getString(R.string.n_minutes, 0);
        }
    }
}
