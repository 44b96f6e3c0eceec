package com.prironex.placemaker;

import java.util.ArrayList;

/**
 * Receives the outcome of RCHereRouting requests. optimizedRouteComputed is called on a worker
 * thread; hereRoutingRequestComplete is posted to the main looper.
 */
public interface OnHereRoutingRequestCompletionListener {

    void hereRoutingRequestComplete(RCPlaceList list);

    void optimizedRouteComputed(ArrayList<RCListItemInfo> items);

    void optimizedRouteComputedButOrderIsUnchanged();

    void logHereRoutingError(int code, String message);

    void displayAlert(String title, String message);
}
