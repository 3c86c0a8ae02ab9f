// Stand-in for the context framework (com.intel.context.service): the AccessControl interface,
// XACML policies kept in memory per policy set, keyed by the PolicyId of each policy's root.
// It only stores them; nothing here makes access decisions.
package com.intel.context.service;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class AccessControl {

    private static final String ATTR_POLICY_ID = "PolicyId";

    private final Map<String, Map<String, String>> mPolicySets = new HashMap<String, Map<String, String>>();

    AccessControl() {
    }

    /** Adds the policy, or replaces the one with the same PolicyId. */
    public synchronized void addPolicy(String policySetId, String xacml) throws CFException {
        String policyId = readPolicyId(xacml);
        Map<String, String> policies = mPolicySets.get(policySetId);
        if (policies == null) {
            policies = new LinkedHashMap<String, String>();
            mPolicySets.put(policySetId, policies);
        }
        policies.put(policyId, xacml);
    }

    public synchronized void removePolicy(String policySetId, String policyId) throws CFException {
        Map<String, String> policies = mPolicySets.get(policySetId);
        if (policies == null || policies.remove(policyId) == null) {
            throw new CFException(CFException.ErrorCode.CFERROR_NOT_FOUND,
                    "no policy " + policyId + " in " + policySetId);
        }
    }

    /** Every policy of the set; the only filter callers pass is "All". */
    public synchronized PolicyMap getPolicies(String policySetId, String filter) throws CFException {
        PolicyMap map = new PolicyMap();
        Map<String, String> policies = mPolicySets.get(policySetId);
        if (policies != null) {
            map.put(policySetId, new ArrayList<String>(policies.values()));
        }
        return map;
    }

    private static String readPolicyId(String xacml) throws CFException {
        String policyId = "";
        try {
            policyId = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xacml))).getDocumentElement()
                    .getAttribute(ATTR_POLICY_ID);
        } catch (Exception e) {
            throw new CFException(CFException.ErrorCode.CFERROR_INVALID_ARGUMENT,
                    "policy does not parse: " + e.getMessage());
        }
        if (policyId.isEmpty()) {
            throw new CFException(CFException.ErrorCode.CFERROR_INVALID_ARGUMENT,
                    "policy has no PolicyId");
        }
        return policyId;
    }
}
