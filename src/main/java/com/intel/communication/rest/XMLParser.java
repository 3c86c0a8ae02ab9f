package com.intel.communication.rest;

import com.intel.common.JsonData;
import com.intel.common.JsonList;

/**
 * <p>
 * The objective of this class is to provide an easy XML parser to the module.
 * This parser is very basic and is primarly adapted to be used for the cloud services responses. </p>
 */
public class XMLParser {

    /**
     * All lookups are plain substring searches on this text. Only exact "<tag>" and "</tag>" forms
     * match, so tags with attributes are not found.
     */
    private final String xml;

    /**
     * <p>
     * Constructor. Initializes the attributes using default values.
     * <p>
     * @param xml XML to be parsed
     * @throws Exception XML null
     */
    public XMLParser(String xml) throws Exception {

        this.xml = xml;

        // it is expected that the xml is not null
        if (xml == null) {
            throw new RestException(-1, "xml can not be null");
        }

    }

    /**
     * <p>
     * Check if an XML element (attribute or item) exists in the document
     * <p>
     * 
     * @param tagsList
     *            Tags list separated by "."
     * @return boolean True if the XML element exists in the document, false otherwise
     */
    public boolean existTags(String tagsList) {

        boolean exists = false;
        String[] tagsSplitted = getTagsList(tagsList);
        for (String tagName : tagsSplitted) {
            // Each dot-separated name is checked anywhere in the document, not nested. "a.b" is
            // true whenever both <a> and <b> pairs appear somewhere.
            if (!existsTag(tagName)) {
                return exists;
            }
        }
        exists = true;
        return exists;
    }

    /**
     * <p>
     * Return a string according to the typeTag value
     * <p>
     * 
     * @param tagName Tag name
     * @return String Tag value
     */
    public String getString(String tagName) {
        return getTagValue(tagName);
    }

    /**
     * <p>
     * Return an integer according to the typeTag value
     * <p>
     * 
     * @param tagName Tag name
     * @return Integer Tag value
     */
    public Integer getInteger(String tagName) {
        String value = getTagValue(tagName);
        // A missing tag gives 0. Non-numeric text throws NumberFormatException.
        return !value.isEmpty() ? Integer.parseInt(value) : 0;
    }

    /**
     * <p>
     * Return a double according to the typeTag value
     * <p>
     * 
     * @param tagName Tag name
     * @return Double Tag value
     */
    public Double getDouble(String tagName) {
        String value = getTagValue(tagName);
        return !value.isEmpty() ? Double.parseDouble(value) : 0.0;
    }

    /**
     * <p>
     * Return a boolean according to the typeTag value
     * <p>
     * 
     * @param tagName Tag name
     * @return Boolean Tag value
     */
    public Boolean getBoolean(String tagName) {
        String value = getTagValue(tagName);
        // Boolean.parseBoolean is true only for "true", ignoring case. Any other text gives false.
        return value != "" ? Boolean.parseBoolean(value) : false;
    }

    /**
     * <p>
     * Return a List of JsonData according to the typeTag value
     * <p>
     * 
     * @param tag
     *            Tag name of the list
     * @param itemTag
     *            Tag name of the items
     * @return List of JsonData
     */
    public JsonList getList(String tag, String itemTag) {
        JsonList retList = new JsonList();
        String startTag = "<" + itemTag + ">";
        String endTag = "</" + itemTag + ">";
        String listString = getTagValue(tag);

        // The next replace will avoid repeated item tags(this happens when all the inner tags are inline, <><><>)
        listString = listString.replace("><", ">" + "<intel.tag>" + "<");

        String[] listArray = listString.split("<intel.tag>");
        for (String item : listArray) {
            int start = item.indexOf(startTag);
            int end = item.indexOf(endTag);

            if (start != -1 && end != -1) {
                // Takes the text between the first start tag and the first end tag in each piece,
                // and stores it under itemTag.
                String tempString = item.substring(start + startTag.length(), end);
                JsonData tempData = new JsonData();
                tempData.setString(itemTag, tempString);
                retList.add(tempData);
            }
        }
        return retList;
    }

    private boolean existsTag(String tag) {
        return xml.contains("<" + tag + ">") && xml.contains("</" + tag + ">");
    }

    private String[] getTagsList(String tagsList) {
        // remove white spaces
        String tagsListClean = tagsList.replace(" ", "");
        return tagsListClean.split("\\.");
    }

    private String getTagValue(String tagName) {

        String[] tagsSplitted = getTagsList(tagName);
        if (tagsSplitted.length == 1) {
            if (existsTag(tagsSplitted[0])) {

                String result = "";
                if (existsTag(tagName)) {
                    int start = xml.indexOf("<" + tagName + ">");
                    int end = xml.indexOf("</" + tagName + ">");
                    if (start != -1 && end != -1) {
                        // Uses the first occurrence in the document. The +2 skips the "<" and ">"
                        // around the name.
                        return xml.substring(start + tagName.length() + 2, end);
                    }
                }
                return result;
            }
        } else {

            if (existsTag(tagsSplitted[0])) {

                // For "a.b.c" this leaves "b.c". The nested parser searches the content of the first
                // <a> only, so "a.b" returns the first <b> inside <a>.
                String remainingTags = tagName.substring(tagsSplitted[0].length() + 1);
                XMLParser xmlParser = null;
                try {
                    xmlParser = new XMLParser(getTagValue(tagsSplitted[0]));
                } catch (Exception e) {
                }
                return xmlParser.getTagValue(remainingTags);
            }
        }
        return "";
    }
}
