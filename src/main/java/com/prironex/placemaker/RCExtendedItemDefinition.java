package com.prironex.placemaker;

import java.util.HashMap;

/**
 * An extended item field defined for a list (from the list's extended map): its name and whether
 * the app asks for it.
 */
public class RCExtendedItemDefinition {

    public String name;
    public Boolean prompt;

    public RCExtendedItemDefinition(HashMap<String, Object> map) {
        name = (String) map.get("name");
        prompt = Boolean.TRUE.equals(map.get("prompt"));
    }
}
