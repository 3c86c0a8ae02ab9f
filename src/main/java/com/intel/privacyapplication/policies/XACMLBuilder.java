/*
 * Builds the policy XML as text with a StringBuilder. The constructor only stores its arguments,
 * and each toString call walks them again. toString writes the resource Target first, then one
 * Rule whose Target combines the deduplicated verbs with the requester, and appendMatch writes
 * each single string-equal Match. Every value from outside goes through escape, while the fixed
 * URNs are written as they stand. getAwarePolicy passes an empty resource map, so its policy
 * covers every resource and every verb.
 */
package com.intel.privacyapplication.policies;

import android.text.TextUtils;

import com.intel.awareness.AwareHub.Service.AwareHubApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes one XACML 3.0 Policy in the form XACMLParser reads back: the resources are the Policy
 * Target (one AllOf per context id, none at all for every resource), and one Rule with the effect
 * whose Target holds the verbs (one AllOf per verb) and then the requester (package, certificate,
 * user) in one AllOf. An empty or null package, certificate or user gets no Match, so a
 * service-level policy has no requesterApplication.
 */
public class XACMLBuilder {

	// Fixed so that adding it again at every start replaces the stored one. The text before ':'
	// is the permission id, as for the other policies.
	private static final String AWARE_POLICY_ID = "aware_system:permission";

	/**
	 * These URNs are written into attributes without escaping; they hold no &, <, > or double
	 * quote, so none is needed.
	 */
	private static final String NAMESPACE = "urn:oasis:names:tc:xacml:3.0:core:schema:wd-17";
	private static final String RULE_COMBINING = "urn:oasis:names:tc:xacml:3.0:rule-combining-algorithm:deny-overrides";
	private static final String FUNCTION_STRING_EQUAL = "urn:oasis:names:tc:xacml:1.0:function:string-equal";
	private static final String TYPE_STRING = "http://www.w3.org/2001/XMLSchema#string";

	/**
	 * Categories and attribute ids pair up per Match: resource with context-id, codebase with
	 * subject-id for the package or with the certificate id, access-subject with subject-id for
	 * the user, and action with action-id.
	 */
	private static final String CATEGORY_RESOURCE = "urn:oasis:names:tc:xacml:3.0:attribute-category:resource";
	private static final String CATEGORY_CODEBASE = "urn:oasis:names:tc:xacml:1.0:subject-category:codebase";
	private static final String CATEGORY_ACCESS_SUBJECT = "urn:oasis:names:tc:xacml:1.0:subject-category:access-subject";
	private static final String CATEGORY_ACTION = "urn:oasis:names:tc:xacml:3.0:attribute-category:action";

	private static final String ID_CONTEXT = "urn:intel:cac:4.0:resource:context-id";
	private static final String ID_SUBJECT = "urn:oasis:names:tc:xacml:1.0:subject:subject-id";
	private static final String ID_CERTIFICATE = "urn:intel:cac:4.0:signature:X509Certificate";
	private static final String ID_ACTION = "urn:oasis:names:tc:xacml:1.0:action:action-id";

	/**
	 * Only the constructor assigns these, so a builder always writes the policy for the arguments
	 * it was made with.
	 */
	private String mPolicyId;
	private Map<String, AccessInterface> mResources;
	private String mPackage;
	private String mCertificate;
	private String mUser;
	private boolean mPermit;

	/**
	 * @param policyId
	 *            "<permissionId>:<uuid>"
	 * @param resources
	 *            context ids and their verbs
	 * @param requesterPackage
	 *            package of the requesting application, empty for the service itself
	 * @param requesterCertificate
	 *            Base64 signing certificate of the requester, may be empty
	 * @param user
	 *            user the policy applies to, may be empty
	 * @param permit
	 *            Effect Permit when true, Deny otherwise
	 */
	public XACMLBuilder(String policyId, Map<String, AccessInterface> resources,
			String requesterPackage, String requesterCertificate, String user,
			boolean permit) {
		// The caller's map is kept by reference, not copied, so changes made to it later show in
		// the next toString.
		mPolicyId = policyId;
		mResources = resources;
		mPackage = requesterPackage;
		mCertificate = requesterCertificate;
		mUser = user;
		mPermit = permit;
	}

	/**
	 * The policy that lets this application reach every context resource with any verb.
	 *
	 * @param base64Cert
	 *            this application's signing certificate, may be empty
	 */
	public static String getAwarePolicy(String base64Cert) {
		// With an empty resource map the Policy Target is empty and no verbs are collected. The
		// Rule Target then holds only this application's package and, when given, its certificate;
		// the empty user gets no Match.
		XACMLBuilder builder = new XACMLBuilder(AWARE_POLICY_ID,
				new HashMap<String, AccessInterface>(), AwareHubApp
						.getInstance().getPackageName(), base64Cert, "", true);
		return builder.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<Policy xmlns=\"").append(NAMESPACE)
				.append("\" PolicyId=\"").append(escape(mPolicyId))
				.append("\" RuleCombiningAlgId=\"").append(RULE_COMBINING)
				.append("\" Version=\"1.0\">\n");

		// resources
		if (mResources.isEmpty()) {
			sb.append("  <Target/>\n");
		} else {
			sb.append("  <Target>\n    <AnyOf>\n");
			// Each context id gets its own AllOf inside one AnyOf, so a request that names any one
			// of them matches. The order follows the keySet of the map passed in.
			for (String resource : mResources.keySet()) {
				sb.append("      <AllOf>\n");
				appendMatch(sb, "        ", resource, CATEGORY_RESOURCE, ID_CONTEXT);
				sb.append("      </AllOf>\n");
			}
			sb.append("    </AnyOf>\n  </Target>\n");
		}

		// RuleId is the policy id with ":rule" appended, so "perm:1234" gives "perm:1234:rule".
		sb.append("  <Rule RuleId=\"").append(escape(mPolicyId))
				.append(":rule\" Effect=\"").append(mPermit ? "Permit" : "Deny")
				.append("\">\n");

		// every verb asked for any of the resources
		List<String> verbs = new ArrayList<String>();
		// A verb shared by several resources is written once, in first-seen order. For example, a
		// with read and write plus b with write and delete gives read, write, delete when the map
		// yields a first. Verbs are not tied to their resource, so the Rule applies to every
		// listed verb on every listed resource.
		for (AccessInterface access : mResources.values()) {
			for (String verb : access.getAccessList()) {
				if (!verbs.contains(verb)) {
					verbs.add(verb);
				}
			}
		}
		// TextUtils.isEmpty is true for null as well as for "", so either one leaves the field
		// out.
		boolean hasRequester = !TextUtils.isEmpty(mPackage)
				|| !TextUtils.isEmpty(mCertificate) || !TextUtils.isEmpty(mUser);

		// With neither verbs nor a requester, the Rule Target is empty and the Rule applies to
		// every request the Policy Target lets through.
		if (verbs.isEmpty() && !hasRequester) {
			sb.append("    <Target/>\n");
		} else {
			sb.append("    <Target>\n");
			// Separate AnyOf elements in one Target must all match, so a request needs one of the
			// verbs and also the requester.
			if (!verbs.isEmpty()) {
				sb.append("      <AnyOf>\n");
				for (String verb : verbs) {
					sb.append("        <AllOf>\n");
					appendMatch(sb, "          ", verb, CATEGORY_ACTION, ID_ACTION);
					sb.append("        </AllOf>\n");
				}
				sb.append("      </AnyOf>\n");
			}
			// last, so that XACMLParser.getRequestor returns the requester
			if (hasRequester) {
				// One AllOf means package, certificate and user must all match together. Only the
				// ones present are written, so with just a package the requester is that package
				// alone.
				sb.append("      <AnyOf>\n        <AllOf>\n");
				if (!TextUtils.isEmpty(mPackage)) {
					appendMatch(sb, "          ", mPackage, CATEGORY_CODEBASE, ID_SUBJECT);
				}
				if (!TextUtils.isEmpty(mCertificate)) {
					appendMatch(sb, "          ", mCertificate, CATEGORY_CODEBASE, ID_CERTIFICATE);
				}
				if (!TextUtils.isEmpty(mUser)) {
					appendMatch(sb, "          ", mUser, CATEGORY_ACCESS_SUBJECT, ID_SUBJECT);
				}
				sb.append("        </AllOf>\n      </AnyOf>\n");
			}
			sb.append("    </Target>\n");
		}
		sb.append("  </Rule>\n</Policy>");
		return sb.toString();
	}

	/**
	 * Writes a Match that compares value with the named attribute by string equality.
	 * MustBePresent true makes a request that lacks the attribute give Indeterminate rather than a
	 * plain non-match.
	 */
	private void appendMatch(StringBuilder sb, String indent, String value,
			String category, String attributeId) {
		sb.append(indent).append("<Match MatchId=\"").append(FUNCTION_STRING_EQUAL).append("\">\n");
		sb.append(indent).append("  <AttributeValue DataType=\"").append(TYPE_STRING)
				.append("\">").append(escape(value)).append("</AttributeValue>\n");
		sb.append(indent).append("  <AttributeDesignator Category=\"").append(category)
				.append("\" AttributeId=\"").append(attributeId)
				.append("\" DataType=\"").append(TYPE_STRING)
				.append("\" MustBePresent=\"true\"/>\n");
		sb.append(indent).append("</Match>\n");
	}

	private static String escape(String text) {
		// & is replaced first; if it were replaced later, the &lt; produced for "<" would become
		// &amp;lt;. Apostrophes are left alone, since values go inside double quotes or element
		// text. A null text throws NullPointerException.
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
}
