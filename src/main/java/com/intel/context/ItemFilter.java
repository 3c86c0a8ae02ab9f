package com.intel.context;

/**
 * The search / filter query that selects context Items in Context.searchItems and
 * Context.deleteItems. Those calls do not read it yet, so it has no criteria.
 */
public class ItemFilter {
}
