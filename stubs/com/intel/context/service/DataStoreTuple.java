// Stand-in for the context framework (com.intel.context.service): the description of a data store
// to create.
package com.intel.context.service;

public class DataStoreTuple {

    String mType;
    String mOptions;
    String mValueSchema;

    public void setType(String type) {
        mType = type;
    }

    public void setOptions(String options) {
        mOptions = options;
    }

    public void setValueSchema(String valueSchema) {
        mValueSchema = valueSchema;
    }
}
