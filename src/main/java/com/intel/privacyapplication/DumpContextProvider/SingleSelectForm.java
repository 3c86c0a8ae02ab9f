/*
 * Represents a single-choice setting parameter whose stored value is an integer with one bit set:
 * bit k selects item k. setItem fills the item labels and the initial value, either from the
 * Parameter element's children or from a JSON array of labels. The display and dialog helpers then
 * convert between item indexes, bit values and labels, and they need mItem filled first.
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

/**
 * single select item form
 *
 */
public class SingleSelectForm extends SettingParamForm {

    private static final String TAG = "AWARE_PRIVACY";
    private List<String> mItem;
    /**
     * Parsed from the InitialValue element's text and returned boxed by getInitialValue; stays 0
     * when that element is absent.
     */
    private int mInitialValue;

    public SingleSelectForm() {
        //datatype in single selection form param is integer
        mDataType = "integer";
    }

    @Override
    public boolean setItem(Element param) {
        NodeList childNodes = param.getChildNodes();
        if (childNodes == null || childNodes.getLength() == 0) {
            Log.e(TAG, "can't get userfull parameter information");
            return false;
        }

        // The limit counts the elements only, not the whitespace text between them.
        int elements = param.getElementsByTagName("*").getLength();
        // Counts every descendant element, nested ones included, so at most 15 Item and
        // InitialValue elements together are accepted.
        if (elements >= 16) {
            Log.e(TAG, "too much items for this parameters:" + elements);
            return false;
        }
        mItem = new ArrayList<String>();
        // Only direct child elements are examined; Item labels keep document order, which fixes
        // each label's bit, and any element other than Item or InitialValue rejects the whole
        // parameter.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node tmp = childNodes.item(i);
            if (tmp.getNodeType() == Node.ELEMENT_NODE) {
                if (tmp.getNodeName().equals(KEY_ITEM)) {
                    mItem.add(tmp.getFirstChild().getNodeValue());
                } else if (tmp.getNodeName().equals(KEY_INITIALVALUE)) {
                    // Non-numeric text throws NumberFormatException out of this method.
                    mInitialValue = Integer.parseInt(tmp.getFirstChild().getNodeValue());
                } else {
                    Log.e(TAG, "not recongise key");
                    return false;
                }
            }
        }
        return true;
    }

    public boolean setItem(String input) {
        mItem = new ArrayList<String>();
        try {
            JSONArray jarray = new JSONArray(input);
            // An array of 0 or more than 16 entries is logged, but its strings are still copied
            // and the call returns true; malformed JSON leaves mItem null and returns false.
            if (jarray.length() > 16 || jarray.length() == 0) {
                //error huge than max item or no item
                Log.e(TAG, "item num > MAX_ITEM or ==0:" + jarray.length());
            }
            for (int i = 0; i < jarray.length(); i++) {
                String tmp = jarray.getString(i);
                mItem.add(tmp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mItem = null;
            return false;
        }
        return true;
    }

    public void setInitialValue(int value) {
        mInitialValue = value;
    }

    @Override
    public Object getInitialValue() {
        return Integer.valueOf(mInitialValue);
    }

    @Override
    public String getDisplayValue(Object object) {
        // Expects an Integer, e.g. 4 is binary 100, three digits long, so it shows item 2; 0 shows
        // "none", and 6, with two bits set, is reported as wrong.
        int value = ((Integer) object).intValue();
        String ret = "none";
        if (value == 0) {
            ret = "none";
        } else {
            if (Integer.bitCount(value) > 1) {
                //this is not single
                Log.e(TAG, "wrong value, not single");
                ret = "interanl wrong";
            } else {
                String binaryValue = Integer.toBinaryString(value);
                // The binary length of a one-bit value is its bit position plus one, so a bit
                // beyond the last item is refused.
                if (binaryValue.length() > mItem.size()) {
                    Log.e(TAG, "wrong value, exceeds the num of item");
                    ret = "interanl wrong";
                } else {
                    ret = mItem.get(binaryValue.length() - 1);
                }
            }
        }
        return ret;
    }

    public List<String> getItem() {
        return mItem;
    }

    /*
     * For Dialog show item
     */
    public CharSequence[] getCharSequenceItem() {
        // Labels come out in mItem order, so a position in the dialog equals the item index.
        int size = mItem.size();
        CharSequence[] cs = new CharSequence[size];
        return mItem.toArray(cs);

    }

    /*
     * get current check value integer
     */
    public int getCheckedValue(int dataValue) {
        // Uses the same mapping as getDisplayValue but returns the item index, e.g. 8 gives 3;
        // zero and rejected values both give 0.
        int rValue = 0;
        int value = dataValue;
        if (value == 0) {
            rValue = 0;
        } else {
            if (Integer.bitCount(value) > 1) {
                //this is not single
                Log.e(TAG, "wrong value, not single");
            } else {
                String binaryValue = Integer.toBinaryString(value);
                if (binaryValue.length() > mItem.size()) {
                    Log.e(TAG, "wrong value, exceeds the num of item");
                } else {
                    rValue = binaryValue.length() - 1;
                }
            }
        }
        return rValue;
    }

    /*
    * get integer value
    */
    public int getValue(int which) {
        // Inverse of getCheckedValue, e.g. index 2 gives 1 << 2 = 4.
        int ret = 0x1;
        return ret << which;
    }
}
