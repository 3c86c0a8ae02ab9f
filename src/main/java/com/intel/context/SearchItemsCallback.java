package com.intel.context;

import java.util.ArrayList;

import com.intel.common.Error;

/**
 * Defines the actions to be taken after we search for items on the server.  
 */
public interface SearchItemsCallback {
    
    /**
     * Gets successfully searched items back from context service.
     * 
     * @param items
     *            The items returned from the server.
     */
    void onSuccess(ArrayList<Item> items);
    
    /**
     * Defines behavior when search items fails.
     * 
     * @param error
     *            Context Service error object.
     */
    void onFail(Error error);
}
