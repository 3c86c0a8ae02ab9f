package com.intel.privacyapplication.cdf;

import java.util.List;

/**
 * Interface with Context Fabric Accessor to fetch or set XACML policy
 *
 */
public interface CDFConnectorInterface {

    /**
     * Add access request by adding the given XACML policy
     *
     * @param xacmlPolicy
     */
    void addAccessRequest(String xacmlPolicy);

    /**
     * Add Aware Service Access
     */
    void addAwareSystemPermission();

    /**
     * Delete access request
     *
     * @param id
     */
    void deleteAccessRequest(String id);

    /**
     * Get all access requests
     *
     * @return
     */
    List<String> getAccessRequests();
}
