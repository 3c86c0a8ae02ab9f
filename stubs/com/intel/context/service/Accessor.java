// Stand-in for the context framework (com.intel.context.service): the client handle. Here it is
// in-process, so it hands out the process-wide stores and nothing needs binding.
package com.intel.context.service;

import android.content.Context;

public class Accessor {

    private static Historical sHistorical = new Historical();
    private static AccessControl sAccessControl = new AccessControl();

    public Accessor(Context context) throws CFException {
    }

    public Historical getHistoricalInterface() throws CFException {
        return sHistorical;
    }

    public AccessControl getAccessControlInterface() throws CFException {
        return sAccessControl;
    }

    public void disconnect() {
        // nothing is bound, so there is nothing to release
    }
}
