// Stand-in for the Google Geocoding web API (maps.googleapis.com/maps/api/geocode/json), reverse
// lookup only: an HTTP server on 127.0.0.1 that answers ?latlng=<lat>,<lng> with the nearest place
// the run has added, as the API's JSON (results[].address_components[] with long_name, short_name,
// types); with no place near it answers ZERO_RESULTS.
package com.google.maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeServer {

    public static final String PATH = "/maps/api/geocode/json";
    /** A place answers for coordinates within this many degrees of it. */
    private static final double NEAR = 0.1;

    private static class Place {
        double mLatitude;
        double mLongitude;
        String mCity;
        String mCountry;
    }

    private final HttpServer mServer;
    private final List<Place> mPlaces = new CopyOnWriteArrayList<Place>();

    public GeocodeServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body;
                try {
                    body = answer(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
                } catch (JSONException e) {
                    body = new byte[0];
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        mServer.start();
    }

    /** The prefix the app puts before "latlng=...". */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH + "?";
    }

    public void addPlace(double latitude, double longitude, String city, String country) {
        Place p = new Place();
        p.mLatitude = latitude;
        p.mLongitude = longitude;
        p.mCity = city;
        p.mCountry = country;
        mPlaces.add(p);
    }

    public void stop() {
        mServer.stop(0);
    }

    private String answer(String query) throws JSONException {
        JSONObject reply = new JSONObject();
        JSONArray results = new JSONArray();
        Place found = null;
        String latlng = param(query, "latlng");
        // Only the `latlng` parameter is read, and a missing or comma-less value falls through to
        // ZERO_RESULTS. The real Geocoding API answers a missing `latlng` with INVALID_REQUEST and
        // turns away a request without a valid key with REQUEST_DENIED.
        if (latlng != null && latlng.indexOf(',') > 0) {
            try {
                double lat = Double.parseDouble(latlng.substring(0, latlng.indexOf(',')));
                double lng = Double.parseDouble(latlng.substring(latlng.indexOf(',') + 1));
                double best = NEAR;
                for (Place p : mPlaces) {
                    double d = Math.max(Math.abs(p.mLatitude - lat), Math.abs(p.mLongitude - lng));
                    if (d <= best) {
                        best = d;
                        found = p;
                    }
                }
            } catch (NumberFormatException e) {
                reply.put("status", "INVALID_REQUEST");
                reply.put("results", results);
                return reply.toString();
            }
        }
        // At most one result is built, and it carries only `address_components` and
        // `formatted_address`. The real API can return several results, each also carrying
        // `geometry`, `place_id` and `types`.
        if (found != null) {
            JSONArray components = new JSONArray();
            components.put(component(found.mCity, "locality"));
            components.put(component(found.mCountry, "country"));
            JSONObject result = new JSONObject();
            result.put("address_components", components);
            result.put("formatted_address", found.mCity + ", " + found.mCountry);
            results.put(result);
        }
        reply.put("results", results);
        reply.put("status", found != null ? "OK" : "ZERO_RESULTS");
        return reply.toString();
    }

    private static JSONObject component(String name, String type) throws JSONException {
        JSONObject c = new JSONObject();
        c.put("long_name", name);
        c.put("short_name", name);
        c.put("types", new JSONArray().put(type).put("political"));
        return c;
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                try {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
