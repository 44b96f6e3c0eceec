/*
 * Declares the calls an item details adapter makes on its host: two permission queries, one
 * callback per edited field carrying that field's new text, and requests to call, message, browse,
 * or open pickers and dialogs.
 */
package com.prironex.placemaker.ui.stopDetails;

/**
 * Callbacks from ItemDetailsAdapter to the screen that owns the stop details: edited texts,
 * button taps and dialogs.
 */
public interface OnItemDetailsModified {
    boolean canWrite();

    boolean canComment();

    void nameChanged(String name);

    void addressChanged(String address);

    void postcodeChanged(String postcode);

    void latChanged(String lat);

    /**
     * Latitude and longitude arrive as raw strings, so the implementer decides what to do with
     * text that is not a number.
     */
    void lngChanged(String lng);

    void notesChanged(String notes);

    void phoneNumberChanged(String phoneNumber);

    void websiteChanged(String website);

    void hoursChanged(String hours);

    void displayChangeColor();

    void callPhone(String phoneNumber);

    void sendMessage(String phoneNumber);

    void viewBrowser(String address);

    void updateEstimatedStartTime();

    void showTimePickerFragment();

    void onClick(int position);

    void setCheckedUncheckedDialog();

    void extendedItemDialog();

    void setStopDurationDialog();
}
