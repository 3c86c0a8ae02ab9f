// Stand-in for the context framework (com.intel.context.service): names the data store type a
// lookup asks for.
package com.intel.context.service;

public class RecordTuple {

    String mIdentifier;

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }
}
