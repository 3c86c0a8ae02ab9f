package com.intel.communication.rest;

import android.os.Bundle;

import com.intel.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * The objective of this class is to execute HTTP requests.
 * </p>
 * 
 */
public class Rest {

	private String url;
	private HttpMethod httpMethod;
	private Bundle headerParams = null;
	private Bundle bodyParams = null;
	private StringEntity entity;
	private String query = "";

	/**
	 * Shared by every send() on this instance. readContents always asks for 8096 bytes, so any
	 * buffer passed to it must be at least that long.
	 */
	private byte[] buffer = new byte[com.intel.common.Settings.BUFFER_SIZE];
	private StringBuilder contents = new StringBuilder();

	/**
	 * <p>
	 * Constructor. Initializes the attributes using default values.
	 * <p>
	 * 
	 * @param url Url to be called
	 * @param httpMethod Request method type
	 * @param headerParams Headers to be included in the request
	 * @param bodyParams Parameters to be send in the request
	 */
	public Rest(String url, HttpMethod httpMethod, Bundle headerParams, Bundle bodyParams) {
		this.url = url;
		this.httpMethod = httpMethod;
		this.headerParams = headerParams;
		this.bodyParams = bodyParams;
		this.entity = null;
	}

	/**
	 * <p>
	 * Constructor. Initializes the attributes using default values.
	 * <p>
	 * 
	 * @param url Url to be called
	 * @param httpMethod Request method type
	 * @param headerParams Headers to be included in the request
	 * @param entity Entity to be send in the request
	 */
	public Rest(String url, HttpMethod httpMethod, Bundle headerParams, StringEntity entity) {
		this.url = url;
		this.httpMethod = httpMethod;
		this.headerParams = headerParams;
		this.entity = entity;
		this.bodyParams = null;
	}

	/**
	 * <p>
	 * Executes an HTTP request
	 * <p>
	 * 
	 * @return RestResponse HTTP response data (status code and body)
	 * @throws RestException In case there is an error in the request
	 */
	public RestResponse send() throws RestException {

		Logger.debug("Send request.");
		HttpClient httpClient = new DefaultHttpClient();
		HttpUriRequest method = null;
		// -1 is ERROR_GENERAL, which is not a real HTTP status. It is replaced as soon as a
		// response arrives.
		int statusCode = HttpResponseStatusCode.ERROR_GENERAL.getStatusCode();

		// Must run before the switch. For GET it builds the query string, and HttpGet is then built
		// from this.url with that query.
		UrlEncodedFormEntity uEntity = setBodyParams(bodyParams);

		switch (httpMethod) {
		case GET:

			Logger.debug("Executing GET method over " + this.url);
			method = new HttpGet(this.url + query);
			break;
		case POST:

			Logger.debug("Executing POST method over " + this.url);
			HttpPost post = new HttpPost(this.url);
			// Form-encoded body params win over the raw entity. Each constructor leaves one of the
			// two null, so only one of them is normally set.
			if (uEntity != null) {
				post.setEntity(uEntity);
			} else if (entity != null) {
				post.setEntity(entity);
			}
			method = post;
			break;
		case PUT:

			Logger.debug("Executing PUT method over " + this.url);
			HttpPut put = new HttpPut(this.url);
			if (uEntity != null) {
				put.setEntity(uEntity);
			} else if (entity != null) {
				put.setEntity(entity);
			}
			method = put;
			break;
		case DELETE:

			Logger.debug("Executing DELETE method over " + this.url);
			// No body is attached for DELETE, so any bodyParams are encoded and then dropped.
			method = new HttpDelete(this.url);
			break;
		default:
			throw new IllegalArgumentException("The given HTTP method is not supported.");
		}

		try {

			// Content-Type defaults to application/json here, or to the form type of a form body. A
			// caller header with the same name replaces it, because setHeader overwrites.
			method = setHeaderParams(method, this.headerParams);
			HttpResponse response = httpClient.execute(method);
			statusCode = response.getStatusLine().getStatusCode();

			// The body is read inside the try so that it is fully consumed before the finally
			// block shuts the connection manager down.
			String responseStr = processHttpResponse(response);
			return new RestResponse(statusCode, responseStr);
		} catch (IOException e) {

			e.printStackTrace();
			// Network failures are reported with code -1, the same value as ERROR_GENERAL.
			throw new RestException(-1, e.getMessage());
		} finally {

			// Each send() builds its own client, so it is always released here, on success and on
			// failure alike.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * <p>
	 * Add headers to the HTTP request
	 * <p>
	 * 
	 * @param method HTTP request object
	 * @param headerParams Headers to be added to the HTTP request object
	 * @return HttpUriRequest HTTP request object including headers
	 */
	private HttpUriRequest setHeaderParams(HttpUriRequest method, Bundle headerParams) {

		Logger.debug("Get JSON response by default");
		// A form-encoded body keeps the type its entity declares.
		if (!(method instanceof HttpEntityEnclosingRequest
				&& ((HttpEntityEnclosingRequest) method).getEntity() instanceof UrlEncodedFormEntity))
			method.setHeader("Content-Type", "application/json");

		if (headerParams != null) {

			Set<String> keys = headerParams.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				// Every header value must be non-null, or toString() throws.
				String value = headerParams.get(key).toString();
				method.setHeader(key, value);
			}
			return method;
		} else {

			return method;
		}
	}

	/**
	 * <p>
	 * Add a body to the HTTP request
	 * <p>
	 * 
	 * @param bodyParams Contents to be added to the HTTP request body
	 * @return UrlEncodedFormEntity HTTP body encoded
	 */
	private UrlEncodedFormEntity setBodyParams(Bundle bodyParams) {

		UrlEncodedFormEntity entity = null;
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		if (bodyParams != null) {

			// For GET the params go into the URL instead of a body, and null is returned so no
			// entity is attached.
			if (httpMethod.equals(HttpMethod.GET)) {
				setQueryString(bodyParams);
				return entity;
			}

			Set<String> keys = bodyParams.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				String value = bodyParams.get(key).toString();
				nameValuePairs.add(new BasicNameValuePair(key, value));
			}
		}
		try {
			// An empty or null bundle yields null, which lets POST and PUT fall back to the raw
			// entity.
			if (nameValuePairs.size() > 0)
				entity = new UrlEncodedFormEntity(nameValuePairs);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * <p>
	 * Process HTTP response
	 * <p>
	 * 
	 * @param response HTTP response
	 * @return String HTTP response in string format
	 * @throws IllegalStateException Illegal state exception
	 * @throws IOException IO exception
	 */
	private String processHttpResponse(HttpResponse response) throws IllegalStateException, IOException {

		String processedResponse = null;
		final HttpEntity entity = response.getEntity();
		if (entity != null) {

			// The builder is reused between calls, so it is cleared first. The result is null when
			// the response has no entity.
			contents.delete(0, contents.length());
			InputStream inStream = entity.getContent();
			readContents(contents, buffer, inStream);
			processedResponse = contents.toString();
		}
		return processedResponse;
	}

	/**
	 * <p>
	 * Read contents from an input stream
	 * <p>
	 * 
	 * @param contents String where the retrieved contents will be stored
	 * @param buffer Buffer used to retrieve contents
	 * @param is Input stream
	 * @throws IOException IO Exception
	 */
	public void readContents(StringBuilder contents, byte[] buffer, InputStream is) throws IOException {
		int readBytes;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (;;) {
			readBytes = is.read(buffer, 0, com.intel.common.Settings.BUFFER_SIZE);
			// Stops when read() returns -1 at end of stream. The whole body is then decoded at once
			// with the platform default charset, so no character is split between chunks.
			if (readBytes <= 0) {
				contents.append(bytes.toString());
				return;
			}
			bytes.write(buffer, 0, readBytes);
		}
	}

	/**
	 * <p>
	 * Creates a query string from the body params
	 * <p>
	 * 
	 * @param bodyParams bogy parameteres to be added to the query string
	 */
	private void setQueryString(Bundle bodyParams) {

		Set<String> keys = bodyParams.keySet();
		Iterator<String> i = keys.iterator();
		query = this.url.contains("?") ? "&" : "?";
		while (i.hasNext()) {
			String key = i.next();
			String value = bodyParams.get(key).toString();
			query += URLEncoder.encode(key) + "=" + URLEncoder.encode(value) + "&";
		}
	}

	/**
	 * <p>
	 * Helper enumeration with the HTTP methods allowd
	 * <p>
	 */
	public enum HttpMethod {

		GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

		private String methodName;

		private HttpMethod(String methodName) {
			this.methodName = methodName;
		}

		public String getMethodName() {
			return this.methodName;
		}
	}

	/**
	 * <p>
	 * Helper enumeration with the HTTP status codes allowd
	 * <p>
	 */
	public enum HttpResponseStatusCode {

		ERROR_GENERAL(-1, "General error."), OK(200, "Success."), BAD_REQUEST(400, "Bad request."), UNAUTHORIZED(401, "Invalid credentials."), NOT_FOUND(404, "Resource not found");

		private int statusCode;
		private String message;

		private HttpResponseStatusCode(int statusCode, String message) {
			this.statusCode = statusCode;
			this.message = message;
		}

		public int getStatusCode() {
			return this.statusCode;
		}

		public String getMessage() {
			return this.message;
		}
	}
}
