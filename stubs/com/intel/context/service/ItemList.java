// Stand-in for the context framework (com.intel.context.service): the items a query returns.
package com.intel.context.service;

import java.util.List;

public class ItemList {

    private List<Item> mItems;

    ItemList(List<Item> items) {
        mItems = items;
    }

    public int count() {
        return mItems.size();
    }

    public Item at(int index) {
        return mItems.get(index);
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }
}
