package com.intel.context;

import com.intel.common.Error;

/**
 * Defines the actions to be taken after we delete some data from the Context Service.  
 */
public interface DeleteItemsCallback {
    
    /**
     * Gets executed when Items are successfully deleted from the Context Service.
     */
    void onSuccess();
    
    /**
     * When something goes wrong trying to delete some data from the Context Service.
     * 
     * @param error
     *            Context Service error object.
     */
    void onFail(Error error);
    
}
