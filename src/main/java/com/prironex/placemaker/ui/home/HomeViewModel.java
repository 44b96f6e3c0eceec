/*
 * Holds the place list for the home screen and answers position-based lookups on it for
 * HomeFragment. setList must be called before the lookups that use the list directly, while
 * getCount and getListItems return 0 and an empty list when no list is set. Stop-icon taps are
 * published through the itemInfoTapped LiveData for observers to act on.
 */
package com.prironex.placemaker.ui.home;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.LatLng;
import com.prironex.placemaker.RCListItemInfo;
import com.prironex.placemaker.RCPlace;
import com.prironex.placemaker.RCPlaceList;

import java.util.ArrayList;

public class HomeViewModel extends ViewModel {

    private static final String TAG = "HomeViewModel";

    /**
     * Set to a fixed string whenever a list is assigned, and exposed read-only through getText().
     */
    private MutableLiveData<String> mText = new MutableLiveData<>();

    /**
     * Written with postValue, so taps can be reported from any thread, and observers receive the
     * latest item on the main thread.
     */
    private MutableLiveData<RCListItemInfo> itemInfoTapped = new MutableLiveData<>();


    private RCPlaceList list;

    public void setList(RCPlaceList list){
        this.list = list;
        mText.setValue("Hello");
    }

    public RCPlaceList getList(){
        return list;
    }

    public MutableLiveData<RCListItemInfo> getItemInfoTapped() {
        return itemInfoTapped;
    }

    public HomeViewModel() {
    }

    public LiveData<String> getText() {
        return mText;
    }

    public int getCount() {
        if(this.list != null){
            return list.getCount();
        }
        return 0;
    }

    public void select(RCListItemInfo itemInfo){
        Log.d(TAG, "select itemInfo = "+itemInfo.uuid);
    }

    public ArrayList<RCListItemInfo> getListItems(){
        if(this.list != null){
            return list.getListItems();
        }
        return new ArrayList<RCListItemInfo>();
    }

    public RCListItemInfo getItemInfoForIndexNumber(int indexNumber){
        RCListItemInfo itemInfo = null;
        // Only the upper bound is checked; an index at or past the count gives null.
        if(indexNumber < list.getCount()){
            itemInfo = list.getItemForPosition(indexNumber);
        }
        return itemInfo;
    }

    public void stopIconClicked(int position){
        Log.d(TAG, "stopIconClicked position = "+position);
        RCListItemInfo itemInfo = list.getItemForPosition(position);
        itemInfoTapped.postValue(itemInfo);
    }

    /**
     * Gives null when the index is past the end or the item has no place.
     */
    public LatLng getLatLngForIndexNumber(int indexNumber){
        LatLng latLng = null;
        if(indexNumber < list.getCount()){
            RCPlace place = list.getPlaceForIndex(indexNumber);
            if(place != null){
                latLng = new LatLng(place.latitude, place.longitude);
            }
        }
        return latLng;
    }

    /**
     * Joins the address and postal code with a space when both exist, otherwise uses whichever one
     * exists, otherwise returns an empty string; "1 Main St" and "12345" give "1 Main St 12345".
     */
    public String getAddressStringIndexNumber(int indexNumber){
        String addressString = "";
        if(indexNumber < list.getCount()){
            RCPlace place = list.getPlaceForIndex(indexNumber);
            if(place != null){
                if(place.formattedAddress != null && place.postalCode != null){
                    addressString = place.formattedAddress + " " + place.postalCode;
                } else if(place.formattedAddress != null && place.postalCode == null){
                    addressString = place.formattedAddress;
                } else if(place.formattedAddress == null && place.postalCode != null){
                    addressString = place.postalCode;
                }
            }
        }
        return addressString;
    }
}
