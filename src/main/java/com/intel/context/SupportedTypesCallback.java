package com.intel.context;

import java.util.ArrayList;

import com.intel.common.Error;

/**
 * Defines the actions to be taken after we receive the list of supported types from the server.  
 */
public interface SupportedTypesCallback {
    
    /**
     * Gets successfully fetched supported context types back from context service.
     * 
     * @param types
     *            The supported types returned from the server.
     */
    void onSuccess(ArrayList<ResourceType> types);
    
    /**
     * Defines behavior if fetching Supported Types from the server fails.
     * 
     * @param error
     *            Context Service error object.
     */
    void onFail(Error error);
}
