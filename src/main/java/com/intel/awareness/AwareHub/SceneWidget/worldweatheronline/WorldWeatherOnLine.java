package com.intel.awareness.AwareHub.SceneWidget.worldweatheronline;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class WorldWeatherOnLine {
    private static final String TAG = "WorldWeatherOnLine";

    /**
     * Remembers the last city that was not null. A later call with null reuses it. All callers
     * share this state.
     */
    public static String sCurrentCity = null;

    public static String QUERYSTRING = "http://free.worldweatheronline.com/feed/weather.ashx?";

    private static final String KEY = "YOUR_API_KEY";
    /**
     * Sent as num_of_days in the query.
     */
    private static final int QUERY_DAY = 3;

    private WorldWeatherOnLine() {

    }

    /**
     * Returns null when no city is known, when the URL is malformed, or when the parser cannot be
     * built or the XML fails. Network errors and errors while closing the stream are thrown as
     * IOException.
     */
    public static Weather getWeather(String city) throws IOException {

        if(city != null) {
            Log.i(TAG, city);
            sCurrentCity = city;
        } else if(sCurrentCity == null) {
            Log.i(TAG, "city and mCurrentCity == null");
            return null;
        }

        // Create the query url
        final String queryString = QUERYSTRING + "key=" + KEY +
            "&q=" + sCurrentCity +
            "&num_of_days=" + QUERY_DAY +
            "&format=xml";
        Log.i(TAG, "queryString " + queryString);
        URL url;
        try {
            // spaces in the city name are not valid in a URL
            url = new URL(queryString.replace(" ", "%20"));
        } catch (MalformedURLException e) {
            return null;
        }

        // Get a SAXParser from the SAXPArserFactory
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // the handler matches localName, which a SAX parser fills only when namespace-aware
        spf.setNamespaceAware(true);
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
        } catch (ParserConfigurationException | SAXException e) {
            return null;
        }

        // Get the XMLReader of the SAXParser we created
        XMLReader xr;
        try {
            xr = sp.getXMLReader();
        } catch (SAXException e) {
            return null;
        }
        // Do not resolve external entities from the downloaded document
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // When the features are unsupported, parsing still goes ahead.
            Log.i(TAG, "External entity features not supported " + e.getMessage());
        }
        // Create a new ContentHandler and apply it to the XML-Reader
        WorldWeatherOnLineHandler handler = new WorldWeatherOnLineHandler();
        xr.setContentHandler(handler);

        InputStream is = null;
        // Parse the xml-data from our URL
        try {
            is = url.openStream();
            xr.parse(new InputSource(is));
        } catch (SAXException e) {
            Log.i(TAG, "Failed to parse XML " + e.getMessage());
            return null;
        } finally {
            // The stream is closed even when parsing fails.
            if (is != null) {
                is.close();
            }
        }
        return handler.getWeather();
    }
}
