package com.prironex.placemaker.ui.stopDetails;

/**
 * Receives the raw text of the latitude and longitude fields of the lat/lng row on every change.
 */
public interface onItemDetailsLatLngViewHolderTextChanged {
    void onLatTextChanged(String text);

    void onLngTextChanged(String text);
}
