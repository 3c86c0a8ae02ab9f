/*
 * Stores the labels of a multi-choice setting and turns between a bitmask integer and those
 * labels, where bit i stands for the item at index i. The labels come from either an XML parameter
 * element (item and initial-value children) or a JSON array of strings. getDisplayValue,
 * getCheckedValue and getValue read mItem, so one setItem call must succeed before them.
 * getCheckedValue and getValue are inverses over the same bit-to-index mapping.
 */
package com.intel.privacyapplication.DumpContextProvider;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MultiSelectForm extends SettingParamForm {
    private static final String TAG = "AWARE_PRIVACY";
    /**
     * Bitmask of the items checked at first, read from the initial-value element or set through
     * setInitialValue.
     */
    private int mInitialValue;
    /**
     * Item labels; a label's index is its bit position. Null until a setItem call, and reset to
     * null when the JSON input does not parse.
     */
    private List<String> mItem;

    public MultiSelectForm() {
        // The value of this form is always an int bitmask, whatever the labels are.
        mDataType = "integer";
    }

    @Override
    public boolean setItem(Element param) {
        Log.i(TAG, "MulitSelect --SetItem");

        boolean ret = true;
        NodeList childNodes = param.getChildNodes();

        if (childNodes == null || childNodes.getLength() == 0) {
            Log.e(TAG, "can't get userfull parameter information");
            return ret = false;
        }

        // The limit counts the elements only, not the whitespace text between them.
        int elements = param.getElementsByTagName("*").getLength();
        // Allowing at most 15 elements, including the initial-value one, keeps every item index
        // well inside the bits of an int.
        if (elements >= 16) {
            Log.e(TAG, "too much items for this parameters:" + elements);
            ret = false;
        } else {
            mItem = new ArrayList<String>();

            // Items are appended in document order, so their order in the XML fixes which bit each
            // label owns.
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node tmp = childNodes.item(i);
                if (tmp.getNodeType() == Node.ELEMENT_NODE) {
                    if (tmp.getNodeName().equals(KEY_ITEM)) {
                        mItem.add(tmp.getFirstChild().getNodeValue());
                    } else if (tmp.getNodeName().equals(KEY_INITIALVALUE)) {
                        Log.d(TAG, "initial value is :" + tmp.getFirstChild().getNodeValue());
                        mInitialValue = Integer.parseInt(tmp.getFirstChild().getNodeValue());
                    } else {
                        Log.e(TAG, "not recongise key");
                        // An unknown element ends parsing with false; any items read before it
                        // stay in mItem.
                        return ret = false;
                    }
                }
            }
        }
        return ret;
    }

    public boolean setItem(String input) {
        boolean ret = true;
        mItem = new ArrayList<String>();

        try {
            JSONArray jarray = new JSONArray(input);
            // A count outside 1 to 16 is only logged; every array entry is still stored and the
            // result stays true.
            if ((jarray.length() > 16)
                    || jarray.length() == 0) {
                Log.e(TAG, "item num > MAX_ITEM or ==0:" + jarray.length());
            }
            for (int i = 0; i < jarray.length(); i++) {
                String tmp = jarray.getString(i);
                mItem.add(tmp);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ret = false;
            mItem = null;
        }
        return ret;
    }

    public void setInitialValue(int value) {
        mInitialValue = value;
    }

    @Override
    public Object getInitialValue() {
        return mInitialValue;
    }

    @Override
    public String getDisplayValue(Object object) {
        String ret = "";
        int value = (Integer) object;
        if (value == 0) {
            ret = "none";
        } else {
            Log.d(TAG, "getDisplayValue Multi checked value:" + Integer.toBinaryString(value));
            // The binary string's length is the highest set bit plus one. With 3 items, 5 ("101")
            // passes and 8 ("1000") is rejected. A negative value gives 32 digits, which also
            // fails.
            if (Integer.toBinaryString(value).length() > mItem.size()) {
                Log.e(TAG, "wrong value, exceeds the num of item");
                ret = "interanl wrong";
            } else {
                for (int i = 0; i < mItem.size(); i++) {
                    // With items a, b, c and value 5, bits 0 and 2 are set, giving "a, c".
                    int tmp = (value >> i) & 1;
                    if (tmp == 1) {
                        if (!ret.isEmpty()) {
                            ret += ", ";
                        }
                        ret += mItem.get(i);
                    }
                }
            }
        }
        return ret;
    }

    public CharSequence[] getCharSequenceItem() {
        CharSequence[] cs = null;
        int size = mItem.size();
        cs = new CharSequence[size];
        return mItem.toArray(cs);
    }

    public boolean[] getCheckedValue(int dataValue) {
        boolean[] ret = new boolean[mItem.size()];
        int value = dataValue;

        for (int i = 0; i < ret.length; i++) {
            ret[i] = false;
        }
        Log.d(TAG, "getDisplayValue Multi checked value:" + Integer.toBinaryString(value));
        // A mask naming a nonexistent item leaves every entry false.
        if (Integer.toBinaryString(value).length() > mItem.size()) {
            Log.e(TAG, "wrong value, exceeds the num of item");
        } else {
            for (int i = 0; i < mItem.size(); i++) {
                int tmp = (value >> i) & 1;
                if (tmp == 1) {
                    ret[i] = true;
                }
            }
        }

        return ret;
    }

    public List<String> getItem() {
        return mItem;
    }

    /**
     * With {true, false, true} this returns 1 | 4 = 5, which getCheckedValue maps back to the same
     * array.
     */
    public int getValue(boolean[] multiCheckedItem) {
        int ret = 0;
        // each checked item sets the bit at its index
        for (int i = 0; i < multiCheckedItem.length; i++) {
            if (multiCheckedItem[i] == true) {
                ret = (ret | (1 << i));
            }
        }
        return ret;
    }
}
