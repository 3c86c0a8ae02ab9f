package com.intel.privacyapplication.DumpContextProvider;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class maintains the information about the range values for seek bar
 *
 */
public class SeekSelectForm extends SettingParamForm {
    /**
     * Min and max count interval steps, not actual values: value = interval * (min + position).
     * Example: min 2, max 10, interval 5 gives positions 0..8 and values 10..50.
     */
    private int maxValue;
    private int minValue;

    private String mUnit;
    private int mInitialValue;
    private String mInterval;

    private static final String KEY_MAX = "Max";
    private static final String KEY_MIN = "Min";
    private static final String KEY_UNIT = "Unit";
    private static final String KEY_DATATYPE = "DataType";
    private static final String KEY_INTERVAL = "Interval";
    private static final String TAG = "AWARE_PRIVACY";
    /**
     * The upper limit for both minValue and maxValue.
     */
    private static final int MAX_VALUE = 100;

    /**
     * return InitialValue. Integer for integer data type, Float for float data type.
     *
     * @return
     */
    @Override
    public Object getInitialValue() {
        // mInitialValue counts interval steps like min and max; its seek position is
        // mInitialValue - min. With min 2, interval 5 and initial 4, this returns 20.
        return getValue(mInitialValue - minValue);
    }

    /**
     * According the xml file, setting the seekbar min/max information
     */
    @Override
    public boolean setItem(Element param) {
        boolean ret = true;
        NodeList childNodes = param.getChildNodes();

        if (childNodes == null || childNodes.getLength() == 0) {
            Log.e(TAG, "can't get userfull parameter information");
            return ret = false;
        }

        // The count includes whitespace text nodes; the six known elements stay well below it.
        if (childNodes.getLength() >= 16) {
            Log.e(TAG, "too much items for this parameters:" + childNodes.getLength());
            ret = false;
        } else {
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node tmp = childNodes.item(i);
                if (tmp.getNodeType() == Node.ELEMENT_NODE) {
                    // The text is read before the name is checked, so any element without a text
                    // child throws NullPointerException.
                    String value = tmp.getFirstChild().getNodeValue();
                    if (tmp.getNodeName().equals(KEY_MAX)) {
                        maxValue = Integer.parseInt(value);
                    } else if (tmp.getNodeName().equals(KEY_MIN)) {
                        minValue = Integer.parseInt(value);
                    } else if (tmp.getNodeName().equals(KEY_UNIT)) {
                        mUnit = value;
                    } else if (tmp.getNodeName().equals(KEY_DATATYPE)) {
                        // The DataType element's text is ignored; it always sets "integer".
                        mDataType = "integer";
                    } else if (tmp.getNodeName().equals(KEY_INTERVAL)) {
                        mInterval = value;
                    } else if (tmp.getNodeName().equals(KEY_INITIALVALUE)) {
                        mInitialValue = Integer.parseInt(value);
                    } else {
                        Log.e(TAG, "not recongise key");
                        return ret = false;
                    }
                }
            }
            // Validation runs after every element is read, so element order in the XML does not
            // matter.
            ret = autoCheck();
        }
        return ret;
    }

    private boolean autoCheck() {
        boolean ret = false;

        // Rules: 0 <= min < max <= 100, min <= initial <= max, and a positive interval.
        if (minValue >= maxValue) {
            Log.e(TAG, "minValue >= maxValue");
        } else if ((0 > minValue) || (minValue > MAX_VALUE)) {
            Log.e(TAG, "minValue < 0 || minValue > 100");
        } else if ((0 > maxValue) || (maxValue > MAX_VALUE)) {
            Log.e(TAG, "maxValue < 0 || maxValue > 100");
        } else if ((mInitialValue < minValue) || (mInitialValue > maxValue)) {
            Log.e(TAG, "mInitialValue < minValue || mInitialValue > maxValue");
        } else if (checkInterval() == false) {
            Log.e(TAG, "interval is unresonal");
        } else {
            ret = true;
        }
        return ret;
    }

    private boolean checkInterval() {
        // An absent Interval makes the parse throw instead of returning false.
        return (mDataType.equals("integer")
                && Integer.parseInt(mInterval) > 0) || (mDataType
                        .equals("float")
                        && Float.parseFloat(mInterval) > 0);
    }

    /**
     * Return the right Number according to the DataTYPE. Integer for integer data type, Float
     * for float data type.
     *
     * @param progress is the seek bar position from 0 to getMax()
     * @return
     */
    public Object getValue(int progress) {
        Number ret = null;
        // according the progress to calculate the value
        if ((progress < 0) || (progress > getMax())) {
            Log.e(TAG, " < minValue || > maxValue");
            // A position outside 0..getMax() yields 0; it is not clamped.
            ret = 0;
        } else if (mDataType.equals("integer")) {
            // Example: interval 5, min 2, position 3 gives 5 * (2 + 3) = 25.
            ret = Integer.parseInt(mInterval) * (minValue + progress);
        } else if (mDataType.equals("float")) {
            ret = Float.parseFloat(mInterval) * (minValue + progress);
        } else {
            ret = 0;
        }

        return ret;
    }

    @Override
    public String getDisplayValue(Object object) {
        // Only an Integer is accepted; a Float value throws ClassCastException.
        int value = (Integer) object;
        Log.d(TAG, "get Dispaly value is ..." + value);
        return Integer.toString(value) + " " + mUnit;
    }

    /**
     * Return the range of the seek bar
     *
     * @return
     */
    public int getMax() {
        // The seek bar runs from 0 to this value. Min 2 and max 10 give 8.
        return (maxValue - minValue);
    }

    /**
     * Return the seek bar position for the value
     *
     * @param value
     * @return
     */
    public int getProgressValue(int value) {
        // This is the inverse of getValue. Value 30 with interval 5 and min 2 gives position 4.
        // Integer division truncates, so 32 also gives 4.
        int ret = value / Integer.parseInt(mInterval);
        return (ret - minValue);
    }
}
