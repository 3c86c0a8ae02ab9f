/*
 * Holds one setting parameter as the common base of the descriptor forms. The setters store the
 * element's attribute values as given, with no checks and null allowed. The subclass then fills
 * its own state from the child elements in setItem. Callers read the name, title, type, initial
 * value, display text and schema data type from the finished form.
 */
package com.intel.privacyapplication.DumpContextProvider;

import org.w3c.dom.Element;

/**
 * One parameter of a service setting, read from a Parameter element of the service descriptor.
 * ServiceInfo fills type, name, description and title from the element's attributes, then the
 * subclass reads the child elements in setItem.
 */
public abstract class SettingParamForm {

    // child elements shared by the forms
    protected static final String KEY_ITEM = "Item";
    protected static final String KEY_INITIALVALUE = "InitialValue";

    /**
     * Type of the stored value, used in the data store schema. Single and multi forms always set
     * "integer"; a seek form sets it only when a DataType element is given, so it starts as
     * "integer" here.
     */
    protected String mDataType = "integer";

    /**
     * These hold the attribute values as the setters received them, and stay null until
     * ServiceInfo calls those setters.
     */
    private String mType;
    private String mName;
    private String mDesc;
    private String mTitle;

    /**
     * Read the child elements of the Parameter element
     *
     * @param param the Parameter element
     * @return false when the element does not describe a valid parameter
     */
    public abstract boolean setItem(Element param);

    /**
     * @return the value stored before the user changes anything
     */
    public abstract Object getInitialValue();

    /**
     * @param storedValue value as stored in the setting data
     * @return the text shown for the value
     */
    public abstract String getDisplayValue(Object storedValue);

    /*
     * "single selection", "multi selection" or "seek selection", as written in the descriptor
     */
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /*
     * key of the value in the stored setting data
     */
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Returns "integer" unless a subclass has overwritten mDataType, because this class assigns
     * the field only in its initializer.
     */
    public String getDataType() {
        return mDataType;
    }
}
