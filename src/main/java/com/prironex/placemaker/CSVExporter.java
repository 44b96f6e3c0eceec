package com.prironex.placemaker;

import android.util.Log;

import com.opencsv.CSVWriter;
import com.prironex.placemaker.ui.stopDetails.ColorPickerFragment;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes a list as CSV in the form CSVImporter reads back: a header row with the importer's column
 * names, then one row per stop in list order, every field quoted.
 */
public class CSVExporter {

    private static final String TAG = "CSVExporter";
    private final RCPlaceList list;

    public CSVExporter(RCPlaceList list) {
        this.list = list;
    }

    public String generateCSV() {
        StringWriter stringWriter = new StringWriter();
        CSVWriter writer = new CSVWriter(stringWriter);
        writer.writeNext(new String[]{"name", "address", "postal code", "phonenumber", "color", "notes"});
        for (RCListItemInfo item : list.getListItems()) {
            RCPlace place = item.getPlace() != null ? item.getPlace() : new RCPlace();
            writer.writeNext(new String[]{
                    text(place.displayName),
                    addressWithoutPostalCode(place.formattedAddress, place.postalCode),
                    text(place.postalCode),
                    text(place.phoneNumber),
                    colorName(item.getColor()),
                    text(place.notes)});
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
        return stringWriter.toString();
    }

    private static String text(String s) {
        return s != null ? s : "";
    }

    /**
     * The importer joins the address and postal code columns with a space, so a postal code that
     * ends the address is left out of the address column: "1 Main St 62701" with postal code
     * "62701" is written as "1 Main St" and "62701" and imports as "1 Main St 62701" again.
     */
    private static String addressWithoutPostalCode(String address, String postalCode) {
        if (address != null && postalCode != null && !postalCode.isEmpty() && address.endsWith(" " + postalCode)) {
            return address.substring(0, address.length() - postalCode.length() - 1);
        }
        return text(address);
    }

    /**
     * The importer's colour names; "" for any other colour, which imports as the default orange.
     */
    private static String colorName(Integer color) {
        if (color == null) {
            return "";
        }
        int c = color;
        if (c == ColorPickerFragment.placeMakerOrange) return "orange";
        if (c == ColorPickerFragment.routerRed) return "red";
        if (c == ColorPickerFragment.routerYellow) return "yellow";
        if (c == ColorPickerFragment.routerPurple) return "purple";
        if (c == ColorPickerFragment.routerBlue) return "blue";
        if (c == ColorPickerFragment.routerMagenta) return "magenta";
        if (c == ColorPickerFragment.routerGreen) return "green";
        if (c == ColorPickerFragment.routerGray) return "gray";
        if (c == ColorPickerFragment.routerBrown) return "brown";
        if (c == ColorPickerFragment.white) return "white";
        return "";
    }
}
