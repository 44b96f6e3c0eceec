package com.prironex.placemaker.ui.sharedUsers;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel of the shared users screen; it holds nothing yet.
 */
public class SharedUsersViewModel extends ViewModel {
}
