/*
 * Pins down, one rule per test, how the SDK's XML and JSON parsers read paths and types, how
 * Storage keeps values per key, what Rest writes to the wire for each HTTP method, and that
 * Context and Cart answer locally. The Rest test runs a loopback HttpServer that echoes each
 * request's method, URI, Content-Type, Authorization and body as its response, so every assertion
 * compares the exact request text. The tests are independent of each other; the one that changes
 * the default time zone restores it in a finally block.
 */
package com.intel.communication.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.intel.commerce.Cart;
import com.intel.commerce.CartItem;
import com.intel.common.Error;
import com.intel.common.JsonData;
import com.intel.common.JsonList;
import com.intel.common.Storage;
import com.intel.common.Variant;
import com.intel.context.Context;
import com.intel.context.DeleteItemsCallback;
import com.intel.context.Item;
import com.intel.context.ItemFilter;
import com.intel.context.PushItemsCallback;
import com.intel.context.ResourceType;
import com.intel.context.SearchItemsCallback;
import com.intel.context.SupportedTypesCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the SDK's parsers, storage and transport rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void xmlParserSearchesBareTagsAnywhere() throws Exception {
        XMLParser xml = new XMLParser("<a><b>1</b><c attr=\"x\">2</c><e/><list><i>x</i><i>y</i></list>"
                + "<spaced><j>p</j> <j>q</j></spaced></a><b>9</b><d><b>3</b></d>");
        // Each step of a path is searched inside the element the step before names: "d.b" is the <b>
        // in <d>, and <list> has none. A tag with attributes or an empty element counts as missing.
        assertEquals(Integer.valueOf(3), xml.getInteger("d.b"));
        // <list> holds only <i> elements, so a step that finds nothing gives 0, not null or an
        // exception; the same holds for a first step that does not exist.
        assertEquals(Integer.valueOf(0), xml.getInteger("list.b"));
        assertEquals(Integer.valueOf(0), xml.getInteger("zzz.b"));
        // Missing values come back as type defaults: "" for strings, 0 for integers and false for
        // booleans.
        assertEquals("", xml.getString("c"));
        assertEquals(Integer.valueOf(0), xml.getInteger("e"));
        assertFalse(xml.getBoolean("e"));
        // existTags follows the same rule: a.list exists, while a.c does not because of its
        // attribute.
        assertTrue(xml.existTags("a.list"));
        assertFalse(xml.existTags("a.c"));
        // List items must touch: whitespace between them leaves only the first.
        assertEquals(2, xml.getList("list", "i").count());
        JsonList spaced = xml.getList("spaced", "j");
        assertEquals(1, spaced.count());
        // Each list item is wrapped as JsonData keyed by its tag name, so its text is read back
        // under "j".
        assertEquals("p", spaced.iterator().next().getJsonData().getString("j"));
        // A null document is refused in the constructor with a RestException rather than failing
        // later.
        try {
            new XMLParser(null);
            throw new AssertionError("no RestException");
        } catch (RestException e) {
            assertEquals("xml can not be null", e.getMessage());
        }
    }

    @Test
    public void jsonKeysAreLowerCasedPathsAndOnlyKnownTypesParse() {
        JsonData data = new JsonData();
        // Keys are normalised by lower-casing and dropping spaces, so "User Profile.basic.First
        // Name" and "userprofile.BASIC.firstname" name the same value, and dots nest objects.
        data.setString("User Profile.basic.First Name", "Ann");
        data.setInteger("userProfile.age", 30);
        assertEquals("Ann", data.getString("userprofile.BASIC.firstname"));
        // The serialised text round-trips: reading it back with mixed-case keys finds both the
        // string and the integer.
        JsonData back = new JsonData(data.serialize());
        assertEquals("Ann", back.getString("userProfile.basic.firstName"));
        assertEquals(Integer.valueOf(30), back.getInteger("userProfile.age"));
        Date afternoon = new GregorianCalendar(2026, 11, 16, 15, 30).getTime();
        data.setDate("when", afternoon);
        assertEquals(afternoon, new JsonData(data.serialize()).getDate("when")); // 15:30, not 03:30
        // Quotes, backslashes and newlines are escaped on write and unescaped on read, so the
        // string survives unchanged.
        data.setString("note", "say \"hi\" \\ \n");
        assertEquals("say \"hi\" \\ \n", new JsonData(data.serialize()).getString("note"));
        // Dates are written and read in UTC, whatever the device's zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            JsonData noon = new JsonData("{\"at\":\"2026-12-16T12:00:00Z\"}");
            // The Z-suffixed instant must give the same epoch milliseconds while the default zone
            // is set elsewhere, and writing that instant back must give the same Z text.
            assertEquals(1797422400000L, noon.getDate("at").getTime());
            noon.setDate("back", new Date(1797422400000L));
            assertTrue(noon.serialize().contains("\"back\": \"2026-12-16T12:00:00Z\""));
        } finally {
            TimeZone.setDefault(zone);
        }

        // "Access_Token" is found later as "access_token": only the case changes, and underscores
        // are kept.
        JsonData token = new JsonData("{\"Access_Token\":\"t\",\"expires_in\":3600,\"ok\":true,\"rate\":1.5,"
                + "\"scopes\":[\"a\",{\"b\":2}]}");
        assertEquals("t", token.getString("access_token"));
        assertEquals(Double.valueOf(1.5), token.getDouble("rate"));
        // A whole JSON number such as 3600 can be read with getDouble, giving 3600.0.
        assertEquals(Double.valueOf(3600), token.getDouble("expires_in"));
        assertTrue(token.getBoolean("ok"));
        // An array may mix strings and objects, and both count, giving 2.
        assertEquals(2, token.getJsonList("scopes").count());
        // A long (a ms timestamp) is kept as a double, a null is left out, and empty objects parse.
        assertTrue(token.deserialize("{\"a\":\"x\",\"t\":1400000000000,\"n\":null,\"e\":{},"
                + "\"l\":[null,\"y\",1400000000000]}"));
        assertEquals("x", token.getString("a"));
        assertEquals(Double.valueOf(1.4e12), token.getDouble("t"));
        // The null member is left out entirely, so getString gives null rather than the text
        // "null".
        assertNull(token.getString("n"));
        assertEquals("{}", token.getJsonData("e").serialize());
        // Inside a list the null element is dropped too, and the long prints in Java's double
        // form, 1.4E12.
        assertEquals("[\"y\", 1.4E12]", token.getJsonList("l").serialize());
        assertTrue(new JsonData().deserialize("{}"));

        // Variant rejects a Long: the Variant is invalid and serialises as the quoted text "null",
        // while an int Variant gives "" from getString.
        Variant number = new Variant(Long.valueOf(1));
        assertFalse(number.IsValid());
        assertEquals("\"null\"", number.serialize());
        assertEquals("", new Variant(7).getString());
        JsonList list = new JsonList();
        // A Long added to a JsonList is left out silently, so only the string is serialised.
        list.add(Long.valueOf(1));
        list.add("kept");
        assertEquals("[\"kept\"]", list.serialize());
    }

    @Test
    public void storageKeepsOneValuePerKey() throws Exception {
        Storage storage = new Storage(RuntimeEnvironment.getApplication());
        // setItem on an existing key replaces the value and still reports true.
        assertTrue(storage.setItem("k", "first"));
        assertTrue(storage.setItem("k", "second"));
        assertEquals("second", storage.getItemString("k"));
        storage.setItem("n", 42);
        storage.setItem("d", 2.5);
        // Numbers are kept so that getItemString gives their text, "42".
        assertEquals("42", storage.getItemString("n"));
        assertEquals(2.5, storage.getItemDouble("d"), 0);
        storage.unset("n");
        // After unset, the int getter gives -1 and the string getter gives null, the values for a
        // missing key.
        assertEquals(-1, storage.getItemInt("n"));
        assertNull(storage.getItemString("n"));
        try {
            // A boolean is refused with an exception rather than stored, and the exact message is
            // checked.
            storage.setItem("b", true);
            throw new AssertionError("boolean stored");
        } catch (Exception e) {
            assertEquals("setItem is not implemented for boolean data type", e.getMessage());
        }
    }

    /** What Rest puts on the wire, read back by a server that echoes each request. */
    @Test
    public void restSendsParamsByMethod() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The whole body is read before replying, so the echo shows exactly what the
                // client sent.
                for (int b; (b = in.read()) != -1;) {
                    body.write(b);
                }
                // The fields are joined with "|", so each expected string lists method and URI,
                // Content-Type, Authorization and body in that order; a missing header prints as
                // null.
                byte[] reply = (ex.getRequestMethod() + " " + ex.getRequestURI() + "|"
                        + ex.getRequestHeaders().getFirst("Content-Type") + "|"
                        + ex.getRequestHeaders().getFirst("Authorization") + "|" + body).getBytes("UTF-8");
                ex.sendResponseHeaders(404, reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            }
        });
        echo.start();
        try {
            String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/x";
            Bundle params = new Bundle();
            // The space in "a b" is form-encoded as "+", and the query ends with "&" after the
            // last parameter.
            params.putString("q", "a b");
            Bundle header = new Bundle();
            // The header key is lower-case yet is echoed under Authorization, because HTTP header
            // names are case-insensitive.
            header.putString("authorization", "Bearer T");
            // The status is not checked: a 404's body comes back like any other.
            assertEquals("GET /x?q=a+b&|application/json|Bearer T|",
                    new Rest(url, Rest.HttpMethod.GET, header, params).send().getResponse());
            // A GET sent again, on a URL with its own query, asks for the same URL.
            Rest twice = new Rest(url + "?p=1", Rest.HttpMethod.GET, header, params);
            assertEquals("GET /x?p=1&q=a+b&|application/json|Bearer T|", twice.send().getResponse());
            // The second send asks for the same URI, so the params were not appended a second
            // time.
            assertEquals("GET /x?p=1&q=a+b&|application/json|Bearer T|", twice.send().getResponse());
            // Body params are a form, and say so.
            assertEquals("POST /x|application/x-www-form-urlencoded|null|q=a+b",
                    new Rest(url, Rest.HttpMethod.POST, null, params).send().getResponse());
            // A character split between two reads comes back whole.
            String wide = "x".repeat(8095) + "\u00e9\u20ac";
            StringBuilder read = new StringBuilder();
            // readContents is called directly on the Rest already used above and appends the
            // decoded text to read.
            twice.readContents(read, new byte[8096], new ByteArrayInputStream(wide.getBytes("UTF-8")));
            assertEquals(wide, read.toString());
            Bundle form = new Bundle();
            // An explicit form Content-Type produces the same request as giving none.
            form.putString("Content-Type", "application/x-www-form-urlencoded");
            assertEquals("POST /x|application/x-www-form-urlencoded|null|q=a+b",
                    new Rest(url, Rest.HttpMethod.POST, form, params).send().getResponse());
            // A StringEntity is sent as the body exactly as given, under the default
            // application/json type.
            assertEquals("PUT /x|application/json|null|{\"k\": 1}",
                    new Rest(url, Rest.HttpMethod.PUT, null, new StringEntity("{\"k\": 1}")).send().getResponse());
            // DELETE sends the params neither in the query nor in the body.
            assertEquals("DELETE /x|application/json|null|",
                    new Rest(url, Rest.HttpMethod.DELETE, null, params).send().getResponse());
        } finally {
            // stop(0) closes the server without waiting for open exchanges to finish.
            echo.stop(0);
        }
    }

    /** The context calls answer at once on the caller's thread; a cart numbers every item 100. */
    @Test
    public void contextAndCartCallsAreLocal() {
        final List<Object> got = new ArrayList<Object>();
        final ArrayList<Item> items = new ArrayList<Item>();
        items.add(new Item());
        // Each callback runs before its call returns, so got fills in call order with no waiting.
        Context context = new Context();
        context.getSupportedTypes(new SupportedTypesCallback() {
            public void onSuccess(ArrayList<ResourceType> types) {
                got.add(types.size());
            }

            public void onFail(Error error) {
            }
        });
        context.pushItems(items, new PushItemsCallback() {
            public void onSuccess(ArrayList<Item> pushed) {
                got.add(pushed);
            }

            public void onFail(Error error) {
            }
        });
        context.searchItems(new ItemFilter(), new SearchItemsCallback() {
            public void onSuccess(ArrayList<Item> found) {
                got.add(found.size());
            }

            public void onFail(Error error) {
            }
        });
        context.deleteItems(new ItemFilter(), new DeleteItemsCallback() {
            public void onSuccess() {
                got.add("deleted");
            }

            public void onFail(Error error) {
            }
        });
        // There are four entries, in order: no supported types, the items list handed back, no
        // items found, then the delete.
        assertEquals(4, got.size());
        assertEquals(0, got.get(0));
        // assertSame: pushItems hands back the very list it was given, not a copy.
        assertSame(items, got.get(1));
        assertEquals(0, got.get(2));

        Cart cart = new Cart("DE", "EUR");
        // addItem returns 100 for a filled-in item and an empty one alike.
        assertEquals(100, cart.addItem(new CartItem("pen", "P1", 1.5, 2.0, "C", 2.5)));
        assertEquals(100, cart.addItem(new CartItem()));
    }
}
