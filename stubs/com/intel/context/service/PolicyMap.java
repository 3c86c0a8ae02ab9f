// Stand-in for the context framework (com.intel.context.service): policy set id -> XACML texts.
package com.intel.context.service;

import java.util.HashMap;
import java.util.List;

public class PolicyMap extends HashMap<String, List<String>> {
}
