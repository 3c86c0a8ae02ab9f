/*
 * Holds one service's privacy description, filled by parsing an XML string. parseSetting parses
 * the text with DOM and stops unless a Privacy element reads true. It then copies the identifier,
 * display name, XML version, setting description and a list of typed parameters into the fields.
 * paramCreator picks a form subclass from each Parameter's type attribute, and each form reads its
 * own child elements. After a parse, autognosis checks the identifier, derives a display name when
 * none was given, and hands the parameters' initial values, as JSON, to the application's
 * SettingEngine.
 */
package com.intel.privacyapplication.DumpContextProvider;

import android.util.Log;

import com.intel.privacyapplication.cdf.AwarePrivacyApp;
import com.intel.privacyapplication.settingwrapper.SettingEngine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * model
 *
 */
public class ServiceInfo {
    private static final String TAG = "AWARE_PRIVACY";
    //keywords in XML document
    private static final String KEY_PRIVACY = "Privacy";
    private static final String KEY_DISPLAYNAME = "DisplayName";
    private static final String KEY_PARAMETER = "Parameter";
    private static final String KEY_SINGLE_TYPE = "single selection";
    private static final String KEY_MULTI_TYPE = "multi selection";
    private static final String KEY_SEEK_TYPE = "seek selection";
    private static final String KEY_IDENTIFIER = "Identifier";
    private static final String KEY_SETTING = "Setting";
    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_SETTING_DESCRIPTION = "description";
    private static final String KEY_TITLE = "title";
    private String mDisplayName;
    private boolean mPrivacy;
    /**
     * Starts as an empty list, but parseSetting can replace it with null when readSettingParams
     * rejects the parameters.
     */
    private List<SettingParamForm> mParams;
    private String mIdentifier;
    private String mVersion;
    private String mSettingDesc;
    /**
     * Set to true by the constructor; within this class it is only read by isAccess and written by
     * setAccess.
     */
    private boolean mAccess;

    /*
     *service name
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    /*
     *service identifier
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String v) {
        mVersion = v;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    /**
     * whether have privacy settings
     */
    public boolean isPrivacy() {
        return mPrivacy;
    }

    public void setPrivacy(boolean p) {
        mPrivacy = p;
    }

    public void setParams(List<SettingParamForm> p) {
        mParams = p;
    }

    /*
     *whether have privacy settings parameter
     */
    public List<SettingParamForm> getParams() {
        return mParams;
    }

    /**
     * Fields start as empty strings or an empty list; mVersion and mSettingDesc stay null until
     * parseSetting assigns them.
     */
    public ServiceInfo() {
        mIdentifier = "";
        mPrivacy = false;
        mDisplayName = "";
        mParams = new ArrayList<SettingParamForm>();
        mAccess = true;
    }

    public String getSettingDesc() {
        return mSettingDesc;
    }

    public void setSettingDesc(String settingDesc) {
        this.mSettingDesc = settingDesc;
    }

    /*
     * parse Setting
     */
    public boolean parseSetting(String pref) {
        // Returns true only when the XML parses, Privacy reads true and autognosis succeeds; any
        // exception from parsing or from the read helpers, such as one thrown for an empty
        // DisplayName element, ends the call with false.
        boolean ret = false;
        if (pref == null) {
            Log.e(TAG, "shared perefence value is null");
        } else {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // keep external entities out of the parsed document
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                Log.d(TAG, "parser does not support entity features");
            }
            try {
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream is = new ByteArrayInputStream(pref.getBytes());
                Document dom = db.parse(is);

                // Checked before any field is assigned, so a document whose Privacy is missing or
                // not true leaves this object unchanged.
                boolean privacy = readPrivacy(dom);
                if (!privacy) {
                    Log.e(TAG, "privacy field is false");
                    return ret;
                }
                // Can be null when no Parameter element exists or one is rejected; setParams
                // stores that null, and autognosis then handles it the same as an empty list.
                List<SettingParamForm> spfList = readSettingParams(dom);
                String identifier = readIdentifier(dom);
                setIdentifier(identifier);
                setPrivacy(privacy);
                setDisplayName(readDisplayName(dom));
                // Takes the version from the XML declaration, not from an element of the document.
                setVersion(dom.getXmlVersion());
                setSettingDesc(readSettingDesc(dom));
                setParams(spfList);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                return ret;
            } catch (Exception e1) {
                e1.printStackTrace();
                return ret;
            }
            //if decode sucessful, generate init value for para
            ret = autognosis();
        }
        return ret;
    }

    private String readIdentifier(Document dom) {
        // Reads the name attribute of the first Identifier element; a missing attribute comes back
        // from DOM as an empty string and a missing element leaves null, and autognosis rejects
        // both.
        NodeList nlist = dom.getElementsByTagName(KEY_IDENTIFIER);
        String rName = null;
        if (nlist != null && nlist.getLength() != 0) {
            Element idNode = (Element) nlist.item(0);
            rName = idNode.getAttribute(KEY_NAME);
        }
        return rName;
    }

    private String readSettingDesc(Document dom) {
        // Only the first Setting element counts, e.g. <Setting description="Location"/> gives
        // "Location".
        NodeList nlist = dom.getElementsByTagName(KEY_SETTING);
        String content = null;
        if (nlist != null && nlist.getLength() != 0) {
            Element setNode = (Element) nlist.item(0);
            content = setNode.getAttribute(KEY_SETTING_DESCRIPTION);
        }
        return content;
    }

    private List<SettingParamForm> readSettingParams(Document dom) {
        List<SettingParamForm> spfList = new ArrayList<SettingParamForm>();
        // Collects every Parameter element in the document, in document order; one unsupported
        // type or one form that refuses its children discards the whole list.
        NodeList nlist = dom.getElementsByTagName(KEY_PARAMETER);
        if (nlist == null || nlist.getLength() == 0)
            return null;
        int i = 0;
        for (i = 0; i < nlist.getLength(); i++) {
            Element param = (Element) nlist.item(i);

            SettingParamForm spf = paramCreator(
                    param.getAttribute(KEY_TYPE));
            if (spf == null) {
                Log.e(TAG, "one of the parameter type not supported ");
                return null;
            }
            spf.setType(param.getAttribute(KEY_TYPE));
            spf.setName(param.getAttribute(KEY_NAME));
            spf.setDesc(param.getAttribute(KEY_DESCRIPTION));
            spf.setTitle(param.getAttribute(KEY_TITLE));
            // Each form subclass parses the Parameter's children itself and returns false for
            // content it does not accept.
            boolean ret = spf.setItem(param);
            if (!ret) {
                Log.e(TAG, "one of the parameter exsited false");
                return null;
            }
            spfList.add(spf);
        }
        return spfList;
    }

    private String readDisplayName(Document dom) {
        String rName = null;
        NodeList nlist = dom.getElementsByTagName(KEY_DISPLAYNAME);
        if (nlist != null && nlist.getLength() != 0) {
            Node newNode = nlist.item(0);
            // Uses the first child node's value, so the element must begin with text; an element
            // with no children throws here, and parseSetting then returns false.
            rName = newNode.getFirstChild().getNodeValue();
        }
        return rName;
    }

    private boolean readPrivacy(Document dom) {
        boolean ret = false;
        NodeList nlist = dom.getElementsByTagName(KEY_PRIVACY);
        if (nlist != null && nlist.getLength() != 0) {
            Node newNode = nlist.item(0);
            // Boolean.parseBoolean accepts only "true" in any letter case, so "TRUE" turns privacy
            // on and "yes" or "1" do not.
            ret = Boolean.parseBoolean(newNode.getFirstChild()
                    .getNodeValue());
            Log.d(TAG, "privacy: " + newNode.getFirstChild().getNodeValue());
        }
        return ret;
    }

    /*
     * setting param type factory
     */
    private SettingParamForm paramCreator(String type) {
        SettingParamForm ret = null;
        Log.d(TAG, "params type: " + type);
        // Matching ignores case, so "Single Selection" also yields a SingleSelectForm; any other
        // type returns null and makes readSettingParams fail.
        if (type.equalsIgnoreCase(KEY_SINGLE_TYPE)) {
            ret = new SingleSelectForm();
        } else if (type.equalsIgnoreCase(KEY_MULTI_TYPE)) {
            ret = new MultiSelectForm();
        } else if (type.equalsIgnoreCase(KEY_SEEK_TYPE)) {
            ret = new SeekSelectForm();
        } else {
            ret = null;
        }
        return ret;
    }

    private boolean autognosis() {
        boolean ret = false;
        // Succeeds only with privacy on and a non-empty identifier; with no parameters it returns
        // true without touching the SettingEngine.
        if (mPrivacy) {
            if ((mIdentifier != null) && (!mIdentifier.isEmpty())) {
                if ((mDisplayName == null) || mDisplayName.isEmpty()) {
                    machineGenerateName();
                }
                if ((mParams == null) || (mParams.size() <= 0)) {
                    // no parameters to store
                    ret = true;
                } else {
                    ret = storeInitialValue();
                }
            } else {
                Log.e(TAG, "identifier don't exsit");
            }
        }
        return ret;
    }

    private boolean storeInitialValue() {
        boolean bRet = false;
        JSONObject jobj = new JSONObject();
        // Each parameter's name becomes a key, e.g. a single select named mode with initial value
        // 2 gives {"mode":2}; a repeated name replaces the earlier value.
        for (SettingParamForm spf : mParams) {
            try {
                jobj.put(spf.getName(), spf.getInitialValue());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "package initial value failed");
                return bRet;
            }
        }
        String data = jobj.toString();
        // store defalt Setting to DB
        SettingEngine se = AwarePrivacyApp.getInstance().getSettingEngine();
        if (se == null) {
            Log.d(TAG, "SettingEngine NULL");
            bRet = false;
        } else {
            bRet = se.storeInitialValue(data, mIdentifier, mVersion, mParams);
        }

        return bRet;
    }

    private void machineGenerateName() {
        // "a.b.Weather" gives "Weather".
        int index = mIdentifier.lastIndexOf('.');
        // identifiers without a dot are used as they are
        mDisplayName = index < 0 ? mIdentifier : mIdentifier.substring(index + 1);
    }

    public boolean isAccess() {
        return mAccess;
    }

    public void setAccess(boolean access) {
        this.mAccess = access;
    }
}
