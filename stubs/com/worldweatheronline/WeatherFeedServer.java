// Stand-in for the WorldWeatherOnline free feed (free.worldweatheronline.com/feed/weather.ashx):
// an HTTP server on 127.0.0.1 that answers ?q=<city>&num_of_days=<n>&format=xml with the weather
// the run has given for that city, as the feed's compact XML (request/query, current_condition,
// one weather element per forecast day); a city it does not know gets the feed's error document.
package com.worldweatheronline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WeatherFeedServer {

    public static final String PATH = "/feed/weather.ashx";
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String NOT_FOUND =
            "Unable to find any matching weather location to the query submitted!";

    /** One forecast day: date as yyyy-MM-dd. */
    public static class Day {
        String mDate;
        int mMaxC;
        int mMinC;
        String mDesc;

        public Day(String date, int maxC, int minC, String desc) {
            mDate = date;
            mMaxC = maxC;
            mMinC = minC;
            mDesc = desc;
        }
    }

    private static class Report {
        String mQuery;
        int mTempC;
        String mDesc;
        List<Day> mDays = new ArrayList<Day>();
    }

    private final HttpServer mServer;
    private final Map<String, Report> mReports = new ConcurrentHashMap<String, Report>();

    public WeatherFeedServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        mServer.start();
    }

    /** The prefix the app puts before "key=...". */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH + "?";
    }

    /**
     * The weather of a city, found by its name (any case); query is the place as the feed names
     * it, e.g. "Paris, France"; desc as the feed writes it, e.g. "Partly Cloudy ".
     */
    public void putWeather(String city, String query, int tempC, String desc, Day... days) {
        Report r = new Report();
        r.mQuery = query;
        r.mTempC = tempC;
        r.mDesc = desc;
        for (Day d : days) {
            r.mDays.add(d);
        }
        mReports.put(city.toLowerCase(Locale.US), r);
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Only q and num_of_days are read here, so the key the app adds after getUrl() is never
     * checked, unlike the WorldWeatherOnline feed, which refuses a request without a valid key.
     */
    private String answer(String query) throws IOException {
        String q = param(query, "q");
        Report r = q == null ? null : mReports.get(q.trim().toLowerCase(Locale.US));
        if (r == null) {
            return HEAD + "<data><error><msg>" + NOT_FOUND + "</msg></error></data>";
        }
        int days = r.mDays.size();
        String n = param(query, "num_of_days");
        if (n != null) {
            try {
                days = Math.min(days, Integer.parseInt(n));
            } catch (NumberFormatException e) {
                days = r.mDays.size();
            }
        }
        StringBuilder sb = new StringBuilder(HEAD).append("<data>");
        sb.append("<request><type>City</type><query>").append(escape(r.mQuery))
                .append("</query></request>");
        sb.append("<current_condition><observation_time>")
                .append(new SimpleDateFormat("hh:mm a", Locale.US).format(new Date()))
                .append("</observation_time><temp_C>").append(r.mTempC)
                .append("</temp_C><temp_F>").append(Math.round(r.mTempC * 9 / 5.0f + 32))
                .append("</temp_F><weatherDesc><![CDATA[").append(r.mDesc)
                .append("]]></weatherDesc></current_condition>");
        for (int i = 0; i < days; i++) {
            Day d = r.mDays.get(i);
            sb.append("<weather><date>").append(d.mDate).append("</date><tempMaxC>").append(d.mMaxC)
                    .append("</tempMaxC><tempMinC>").append(d.mMinC)
                    .append("</tempMinC><weatherDesc><![CDATA[").append(d.mDesc)
                    .append("]]></weatherDesc></weather>");
        }
        return sb.append("</data>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }
}
