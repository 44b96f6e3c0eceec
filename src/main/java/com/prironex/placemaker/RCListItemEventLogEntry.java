package com.prironex.placemaker;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * One entry of a stop's event log: a code (checked, unchecked), when it happened (seconds since
 * the epoch) and an optional text. Stored in the list's extended map under the keys c, d and t.
 */
public class RCListItemEventLogEntry {

    public static final long CODE_UNCHECKED = 0;
    public static final long CODE_CHECKED = 1;
    public Long code;
    public Double date;
    public String text;

    public RCListItemEventLogEntry() {
    }

    public RCListItemEventLogEntry(Long code, Double date, String text) {
        this.code = code;
        this.date = date;
        this.text = text;
    }

    /**
     * The map RCPlaceList.getExtendedMap stores and setExtendedMap reads back.
     */
    @JsonIgnore
    public HashMap<String, Object> getEventLogMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(RCPlaceList.KEY_ITEM_EVENT_LOG_CODE, code);
        map.put(RCPlaceList.KEY_ITEM_EVENT_LOG_DATE, date);
        if (text != null) {
            map.put(RCPlaceList.KEY_ITEM_EVENT_LOG_TEXT, text);
        }
        return map;
    }

    @JsonIgnore
    public String getDateString() {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date((long) (date * 1000)));
    }

    /**
     * "Checked" or "Not checked" for those codes, otherwise the entry's text.
     */
    public String getEventString(Context context) {
        if (code != null && code == CODE_CHECKED) {
            return context.getString(R.string.checked_event);
        } else if (code != null && code == CODE_UNCHECKED) {
            return context.getString(R.string.unchecked_event);
        }
        return text != null ? text : "";
    }
}
