package com.prironex.placemaker;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Receives FirebaseProxy's directory results: the user's lists in the cloud and the lists shared
 * with the user through invitations.
 */
public interface OnFirebaseProxyDirectoryCompletionListener {
    void getListsFromCloud(ArrayList<ListMetaData> lists);

    void getInvitationsCompleted(ArrayList<ListMetaData> lists, HashSet<String> invitationPushKeys);

    void listsFromCloudError(Error error);
}
