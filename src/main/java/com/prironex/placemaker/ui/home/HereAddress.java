/*
 * Holds one address as Gson fills it from the JSON keys named in the annotations, and builds
 * display strings from it. Both methods only read fields, and they return an empty string rather
 * than null when no usable parts are set.
 */
package com.prironex.placemaker.ui.home;

import com.google.gson.annotations.SerializedName;

public class HereAddress {
    @SerializedName("label")
    public String label;

    @SerializedName("houseNumber")
    public String houseNumber;

    @SerializedName("street")
    public String street;

    @SerializedName("district")
    public String district;

    @SerializedName("county")
    public String county;

    @SerializedName("city")
    public String city;

    @SerializedName("state")
    public String state;

    @SerializedName("stateCode")
    public String stateCode;

    @SerializedName("postalCode")
    public String postalCode;

    @SerializedName("countryName")
    public String countryName;

    @SerializedName("country")
    public String country;

    @SerializedName("countryCode")
    public String countryCode;

    /**
     * Returns "houseNumber street" only when both parts exist; if either is missing the result is
     * "" rather than a partial address.
     */
    public String getStreetAddress() {
        String address = "";

        if (this.houseNumber != null && this.street != null) {
            address = this.houseNumber + " " + this.street;
        }

        return address;
    }

    /**
     * Uses label verbatim when present. Otherwise it joins the non-null parts in the order house
     * number, street, city, state, postal code, country, starting from the first present part.
     * Street and country are joined with a space and the others with a comma. For example, 10,
     * Main St, Springfield, no state, 12345, USA gives "10 Main St, Springfield, 12345 USA", and
     * city alone gives "Springfield".
     */
    public String getFormattedAddress() {
        String formattedAddress = "";

        if (this.label != null) {
            formattedAddress = this.label;
        } else {
            if (this.houseNumber != null) {
                formattedAddress += this.houseNumber;
            }

            if (this.street != null) {
                if (formattedAddress.length() == 0) {
                    formattedAddress = this.street;
                } else {
                    formattedAddress += " " + this.street;
                }
            }

            if (this.city != null) {
                if (formattedAddress.length() == 0) {
                    formattedAddress = this.city;
                } else {
                    formattedAddress += ", " + this.city;
                }
            }

            if (this.state != null) {
                if (formattedAddress.length() == 0) {
                    formattedAddress = this.state;
                } else {
                    formattedAddress += ", " + this.state;
                }
            }

            if (this.postalCode != null) {
                if (formattedAddress.length() == 0) {
                    formattedAddress = this.postalCode;
                } else {
                    formattedAddress += ", " + this.postalCode;
                }
            }

            if (this.country != null) {
                if (formattedAddress.length() == 0) {
                    formattedAddress = this.country;
                } else {
                    formattedAddress += " " + this.country;
                }
            }
        }

        return formattedAddress;
    }
}
