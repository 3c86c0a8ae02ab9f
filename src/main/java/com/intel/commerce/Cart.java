package com.intel.commerce;

import com.intel.context.DeleteItemsCallback;

import java.util.ArrayList;

/**
 * Items are kept in the order they were added.
 */
public class Cart {
    private String billingCountry = "US";
    private String currencyType = "USD";
    private ArrayList<CartItem> items = new ArrayList<CartItem>();

    public void setBillingCountry(String country) {
        this.billingCountry = country;
    }

    public void setCurrencyType(String type) {
        this.currencyType = type;
    }

    public int addItem(CartItem item) {
        // Every item gets id 100 before it is stored, so all items in one cart report the same id.
        item.setId(100);
        items.add(item);
        return item.getId();
    }

    public Cart(String country, String currencyType){
        setBillingCountry(country);
        setCurrencyType(currencyType);
    }

    public void save(DeleteItemsCallback callback) {
    }
}
