/*
 * Extracts a few facts from one XACML policy document by walking a pull parser by hand: the policy
 * id, the rule effect, the target's resource values and the requester attributes in the rule's
 * target. Each read method starts on its element's START_TAG and checks it with require. It then
 * loops over the child start tags, either descending into a known child or skipping the whole
 * subtree, and returns when it reaches its own END_TAG. Results land in fields that parse
 * overwrites, so the getters mean something only after parse. An instance reused across documents
 * keeps earlier values wherever the new document lacks them.
 */
package com.intel.privacyapplication.policies;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XACMLParser {

	public static final String PARSE_KEY_API = "API";
	// supporting only one application on the Target side
	public static final String PARSE_KEY_APPLICATION = "requesterApplication";
	public static final String PARSE_KEY_USER = "USER";
	public static final String PARSE_KEY_CERTIFICATE = "CERTIFICATE";
	public static final String PARSE_KEY_OWNER = "OWNER";
	public static final String PARSE_KEY_CONTEXT_IDENTIFIER = "IDENTIFIER";
	public static final String PARSE_KEY_UNKNOWN = "UNKNOWN";

	/**
	 * Set from the Rule's Effect attribute; stays empty when the policy has no Rule.
	 */
	private String mEffect = "";
	private String mPolicyId = "";
	/**
	 * Null until a Target element is read; the getters turn null into fresh empty collections.
	 */
	private List<String> mTargets = null;
	private Map<String, String> mRequestor = null;
	private String mApplication = null;

	public void parse(String xacml) throws XmlPullParserException,
			IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// The bytes come from the platform default charset, and a null encoding lets the parser
		// detect it from the document; nextTag then moves to the root element, which parseXML
		// requires to be Policy.
		parser.setInput(new ByteArrayInputStream(xacml.getBytes()), null);
		parser.nextTag();
		parseXML(parser);
	}

	public boolean isPermit() {
		// Only the exact string "Permit" counts as a permit.
		return mEffect.equals("Permit");
	}

	public String getPolicyId() {
		return mPolicyId;
	}

	public List<String> getTargets() {
		return mTargets == null ? new ArrayList<String>() : mTargets;
	}

	public Map<String, String> getRequestor() {
		return mRequestor == null ? new HashMap<String, String>() : mRequestor;
	}

	private void parseXML(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "Policy");
		// PolicyId comes from the root attribute and is null when that attribute is absent.
		mPolicyId = parser.getAttributeValue(null, "PolicyId");

		// Loops until the Policy end tag; only a Target or a Rule child is read, and a repeated
		// one replaces the earlier result.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Target")) {
				this.mTargets = readTarget(parser);
			} else if (name.equals("Rule")) {
				this.mRequestor = readRule(parser);
			} else {
				skip(parser);
			}
		}
	}

	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth counts open elements starting from the one being skipped; for <a><b/></a> it goes
		// 1, 2, 1, 0 and stops on a's end tag, leaving the parser where the caller's loop expects
		// it.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	private ArrayList<String> readTarget(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "Target");
		// Stays null when the Target has no AnyOf; when there are several, only the last one's
		// list is returned.
		ArrayList<String> target = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("AnyOf")) {
				target = readAnyOf(parser);
			} else {
				skip(parser);
			}
		}

		return target;
	}

	private ArrayList<String> readAnyOf(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "AnyOf");
		// Holds one entry per AllOf child, in document order; an AllOf without a Match contributes
		// null.
		ArrayList<String> anyof = new ArrayList<String>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("AllOf")) {
				anyof.add(readAllOf(parser));
			} else {
				skip(parser);
			}
		}
		return anyof;

	}

	private String readAllOf(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "AllOf");
		// Only the last Match's value survives when an AllOf holds several.
		String allof = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Match")) {
				allof = readMatch(parser);

			} else {
				skip(parser);
			}
		}
		return allof;
	}

	private String readMatch(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "Match");
		String match = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("AttributeValue")) {
				// The value is the resource text; an AttributeDesignator must resolve to
				// IDENTIFIER, otherwise the whole parse fails with a RuntimeException that parse
				// does not declare.
				match = readResourceURI(parser);
			} else {
				if (name.equals("AttributeDesignator")) {
					if (!readAttributeDesignator(parser).equals(
							PARSE_KEY_CONTEXT_IDENTIFIER))
						throw new RuntimeException("Invalid policy");
				} else {
					skip(parser);
				}
			}
		}

		return match;
	}

	private String readResourceURI(XmlPullParser parser)
			throws IOException, XmlPullParserException {

		// readText leaves the parser on the end tag, which the following require then checks; an
		// element with no content yields "".
		parser.require(XmlPullParser.START_TAG, null, "AttributeValue");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, "AttributeValue");
		return title;
	}

	private String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	private HashMap<String, String> readRule(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "Rule");
		HashMap<String, String> rule = null;
		// The effect is recorded here, so a policy with several Rules keeps the last one's effect.
		mEffect = parser.getAttributeValue(null, "Effect");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("Target")) {
				// The result stays null when the Rule has no Target.
				rule = readTargetOfRules(parser);
			} else {
				skip(parser);
			}
		}

		return rule;
	}

	private HashMap<String, String> readTargetOfRules(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "Target");
		HashMap<String, String> result = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("AnyOf")) {
				result = readAnyOfRule(parser);
			} else {
				skip(parser);
			}
		}

		return result;
	}

	private HashMap<String, String> readAnyOfRule(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "AnyOf");
		HashMap<String, String> result = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("AllOf")) {
				result = readAllOfRule(parser);
			} else {
				skip(parser);
			}
		}
		return result;

	}

	private HashMap<String, String> readAllOfRule(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "AllOf");

		// Attributes from all Match children merge into one map; a later Match with the same key
		// overwrites an earlier one.
		HashMap<String, String> result = new HashMap<String, String>();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Match")) {
				HashMap<String, String> match = readMatchOfRule(parser);
				result.putAll(match);

			} else {
				skip(parser);
			}
		}
		return result;
	}

	private HashMap<String, String> readMatchOfRule(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "Match");

		HashMap<String, String> result = new HashMap<String, String>();

		String requestorName = "";
		String requestorValue = "";

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("AttributeValue")) {
				requestorValue = readResourceURI(parser);
			} else {
				if (name.equals("AttributeDesignator")) {
					requestorName = readAttributeDesignator(parser);
				} else {
					skip(parser);
				}
			}
		}

		// Attributes whose category and id pair is not recognised are dropped; an application id
		// is also kept in mApplication.
		if (!requestorName.equals(PARSE_KEY_UNKNOWN)) {
			result.put(requestorName, requestorValue);
		}
		if (requestorName.equals(PARSE_KEY_APPLICATION)) {
			Log.i("HLJ", "found application :" + requestorValue);
			mApplication = requestorValue;
		}

		return result;
	}

	/**
	 * Maps a Category and AttributeId pair to a short key, so the same id can mean different
	 * things: subject-id under the access-subject category gives USER, under the codebase category
	 * it gives "requesterApplication", and any unlisted pair gives UNKNOWN.
	 */
	private String convertToSingleKey(String category, String attributeId) {
		String categoryId = PARSE_KEY_UNKNOWN;
		if (category
				.equals("urn:oasis:names:tc:xacml:1.0:subject-category:access-subject")) {
			if (attributeId
					.equals("urn:oasis:names:tc:xacml:1.0:subject:subject-id"))
				categoryId = PARSE_KEY_USER;
		}

		else {
			if (category
					.equals("urn:oasis:names:tc:xacml:1.0:subject-category:codebase")) {
				if (attributeId
						.equals("urn:oasis:names:tc:xacml:1.0:subject:subject-id"))
					categoryId = PARSE_KEY_APPLICATION;
				else {
					if (attributeId
							.equals("urn:intel:cac:4.0:signature:X509Certificate"))
						categoryId = PARSE_KEY_CERTIFICATE;

				}

			} else {
				if (category
						.equals("urn:oasis:names:tc:xacml:3.0:attribute-category:action")) {
					if (attributeId
							.equals("urn:oasis:names:tc:xacml:1.0:action:action-id"))
						categoryId = PARSE_KEY_API;
				} else {
					if (category
							.equals("urn:oasis:names:tc:xacml:3.0:attribute-category:resource")) {
						if (attributeId
								.equals("urn:intel:cac:4.0:resource:owner-id"))
							categoryId = PARSE_KEY_OWNER;
						else {
							if (attributeId
									.equals("urn:intel:cac:4.0:resource:context-id"))
								categoryId = PARSE_KEY_CONTEXT_IDENTIFIER;
						}
					}
				}
			}

		}
		return categoryId;
	}

	private String readAttributeDesignator(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "AttributeDesignator");
		String value = "";
		String category = parser.getAttributeValue(null, "Category");
		String attributeId = parser.getAttributeValue(null, "AttributeId");
		value = convertToSingleKey(category, attributeId);
		// The designator is expected to be empty, so nextTag lands on its end tag for the caller's
		// loop.
		parser.nextTag();
		return value;
	}

	/**
	 * Set only by a rule Match whose designator resolves to the application key; it is null
	 * otherwise and is not reset between parses.
	 */
	public String getApplication() {
		return mApplication;
	}

}
