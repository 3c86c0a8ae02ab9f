// Stand-in for the context framework (com.intel.context.service): one stored item, its value a
// JSON object text.
package com.intel.context.service;

public class Item {

    private String mValue;

    public void setValue(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
