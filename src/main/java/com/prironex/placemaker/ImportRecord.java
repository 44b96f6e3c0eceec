package com.prironex.placemaker;

import com.prironex.placemaker.ui.stopDetails.ColorPickerFragment;

/**
 * One row read by CSVImporter, before geocoding.
 */
public class ImportRecord {

    public String name = "";
    public String streetAddress = "";
    public String postalCode = "";
    public String phoneNumber = "";
    public String notes = "";
    public int color = ColorPickerFragment.placeMakerOrange;

    /**
     * True when every text field is empty, e.g. a blank line.
     */
    public boolean isEmpty() {
        return isBlank(name) && isBlank(streetAddress) && isBlank(postalCode) && isBlank(phoneNumber) && isBlank(notes);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }
}
