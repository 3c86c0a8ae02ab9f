/*
 * A SAX handler that builds one Weather object from a weather XML feed. startDocument creates a
 * new Weather. startElement records the element name and, on current_condition or weather, adds a
 * condition object and sets a flag. characters uses that name and flag to send text to the current
 * condition or to the newest forecast entry. endElement clears the name and the flags, and
 * getWeather returns the result once parsing is done.
 */
package com.intel.awareness.AwareHub.SceneWidget.worldweatheronline;

import android.util.Log;

import java.util.Calendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WorldWeatherOnLineHandler extends DefaultHandler {
  private static final String TAG = "WorldWeatherOnLineHandler";
  private Weather mWeather;
  private boolean mInCurrentCondition = false;
  private boolean mInForecastCondition = false;
  /**
   * Holds only the text passed to the latest characters call, not text gathered across calls.
   */
  private String mCdata = null;
  private String mLocalName = null;
  /**
   * Collects wind speed and then direction from two separate elements, so windspeedMiles "7"
   * followed by winddir16Point "NW" stores "7 NW".
   */
  private String mWindCondition = null;

  /**
   * Returns null if no document has been parsed yet, and a new object after each parse, because
   * startDocument replaces it.
   */
  public Weather getWeather() {
    return mWeather;
  }

  @Override
  public void startDocument() throws SAXException {
    mWeather = new Weather();
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    mCdata = "";
    for (int i = 0; i < length; i++)
      mCdata += String.format("%c", ch[start + i]);

    Log.i(TAG, mCdata);

    if (mLocalName.equals("query")) {
      mWeather.setCity(mCdata);
    }
    // The observation_time text itself is ignored; both dates come from the device clock at parse
    // time.
    if (mLocalName.equals("observation_time")) {
      Calendar nowC = Calendar.getInstance();
      int year = nowC.get(Calendar.YEAR);
      // Calendar.MONTH counts from 0, hence the 1 added; nothing is zero-padded, so 7 March
      // formats as "<year>-3-7".
      int month = nowC.get(Calendar.MONTH) + 1;
      int day = nowC.get(Calendar.DATE);
      mWeather.setForecastDateString(String.format("%d-%d-%d", year, month, day));
      mWeather.setCurrentDateString(String.format("%d-%d-%d", year, month, day));
    }
    // The current-condition flag is tested first, so text inside current_condition never reaches a
    // forecast entry.
    if (mInCurrentCondition) {

      if (mLocalName.equals("weatherIconUrl")) {
        mWeather.getCurrentCondition().setIconURL(mCdata);
      } else if (mLocalName.equals("weatherDesc")) {
        mWeather.getCurrentCondition().setCondition(mCdata);
      } else if (mLocalName.equals("temp_C")) {
        // Integer.parseInt throws NumberFormatException on text that is not a whole number, and
        // that ends the parse.
        mWeather.getCurrentCondition().setTempCelsius(Integer.parseInt(mCdata));
      } else if (mLocalName.equals("temp_F")) {
        mWeather.getCurrentCondition().setTempFahrenheit(Integer.parseInt(mCdata));
      } else if (mLocalName.equals("humidity")) {
        mWeather.getCurrentCondition().setHumidity(mCdata);
      } else if (mLocalName.equals("windspeedMiles")) {
        // Reset here so each current_condition begins a new wind string; winddir16Point must come
        // after windspeedMiles for the pair to join.
        mWindCondition = "";
        mWindCondition += mCdata;
      } else if (mLocalName.equals("winddir16Point")) {
        mWindCondition += " " + mCdata;
        mWeather.getCurrentCondition().setWindCondition(mWindCondition);
      }
    } else if (mInForecastCondition) {
      if (mLocalName.equals("weatherIconUrl")) {
        // The last forecast entry is the one added by the most recent weather start tag, so each
        // field lands in its own day.
        mWeather.getLastForecastCondition().setIconURL(mCdata);
      } else if (mLocalName.equals("weatherDesc")) {
        mWeather.getLastForecastCondition().setCondition(mCdata);
      } else if (mLocalName.equals("tempMinC")) {
        mWeather.getLastForecastCondition().setMinTempCelsius(Integer.parseInt(mCdata));
      } else if (mLocalName.equals("tempMaxC")) {
        mWeather.getLastForecastCondition().setMaxTempCelsius(Integer.parseInt(mCdata));
      } else if (mLocalName.equals("date")) {
        mWeather.getLastForecastCondition().setDate(mCdata);
      }
    }
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
      throws SAXException {
    mLocalName = localName;
    Log.i(TAG, "namespaceURI " + namespaceURI + " localName " + localName + " qName " + qName);
    // A request element only logs and changes no state.
    if (localName.equals("request")) {
      Log.i(TAG, "localName.equals(request");
    } else if (localName.equals("current_condition")) {
      // A second current_condition element replaces the first instead of merging with it.
      mWeather.setCurrentCondition(new ConditionCurrent());
      mInCurrentCondition = true;
    } else if (localName.equals("weather")) {
      // Each weather element appends a new entry, so forecast entries keep document order.
      mWeather.getForecastConditions().add(new ConditionForecast());
      mInForecastCondition = true;
    }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // Text after an end tag, such as the indentation between elements, belongs to no element.
    mLocalName = "";
    // Only these two elements clear a flag; other end tags leave the section state as it is.
    if (localName.equals("current_condition")) {
      mInCurrentCondition = false;
    } else if (localName.equals("weather")) {
      mInForecastCondition = false;
    }
  }

}
