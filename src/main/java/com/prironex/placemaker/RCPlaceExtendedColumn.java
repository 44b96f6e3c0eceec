package com.prironex.placemaker;

/**
 * An extended place column defined for a list: its name and type.
 */
public class RCPlaceExtendedColumn {

    public String name;
    public String columnType;
}
