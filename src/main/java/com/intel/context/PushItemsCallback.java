package com.intel.context;

import java.util.ArrayList;

import com.intel.common.Error;

/**
 * Defines the actions to be taken after some Items are pushed to the server.  
 */
public interface PushItemsCallback {
    
    /**
     * Gets successfully pushed items back from context service.
     * 
     * @param items
     *            The items returned from the server.
     */
    void onSuccess(ArrayList<Item> items);
    
    /**
     * When something goes wrong trying to create Items.
     * 
     * @param error
     *            Context Service error object.
     */
    void onFail(Error error);
}
