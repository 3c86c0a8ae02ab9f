package com.intel.context;

import java.util.ArrayList;

/**
 * Every method calls its callback synchronously on the caller's thread, before it returns. None of
 * them ever calls onFail, so callers must not count on a background thread or a failure path here.
 */
public class Context {

    /**
     * Constructor for the Context object.
     */
    public Context() { }

    /**
     * Reports the context types supported by the context service. Currently
     * always reports an empty list.
     * 
     * @param callback
     *            A callback that defines what should be done when we finish
     *            fetching a list of supported types.
     */
    public void getSupportedTypes(SupportedTypesCallback callback) {
        // A new list is created on every call, so a callback may change it without affecting later
        // calls.
        ArrayList<ResourceType> supportedTypes = new ArrayList<ResourceType>();

        callback.onSuccess(supportedTypes);
    }

    /**
     * Pushes Items to the context service. Currently hands the given items
     * straight back to the callback.
     * 
     * @param listItems
     *            A list of items to store into the context storage.
     * @param callback
     *            A callback that defines the action to be executed when items
     *            are (or not) pushed to the server.
     */
    public void pushItems(ArrayList<Item> listItems, PushItemsCallback callback) {
        // The callback receives the same list object that was passed in, not a copy.
        callback.onSuccess(listItems);
    }

    /**
     * Gets Items from the context service using search criteria. Currently
     * always reports an empty list.
     * 
     * @param filter
     *            The search / filter query.
     * @param callback
     *            A callback that defines the action to be executed after we
     *            search for items (or not).
     */
    public void searchItems(ItemFilter filter, SearchItemsCallback callback) {
        callback.onSuccess(new ArrayList<Item>());
    }

    /**
     * Delete Items from the context service using search criteria. Currently
     * always reports success.
     * 
     * @param filter
     *            The search / filter query used to delete.
     * @param callback
     *            A callback specifying the action to be executed (or not) after
     *            deleted.
     */
    public void deleteItems(ItemFilter filter, DeleteItemsCallback callback) {
        callback.onSuccess();
    }
}
