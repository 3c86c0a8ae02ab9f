package com.intel.commerce;

/**
 * Plain holder for one cart line; itemId stays 0 until Cart.addItem assigns one.
 */
public class CartItem {

    private String name;
    private String externalProductCode;
    /**
     * Quantity is a double, so fractional amounts such as 1.5 are kept as given.
     */
    private double quantity;
    private double actualPrice;
    private String commodityCode;
    private double listPrice;
    private int itemId;

    public CartItem() { }

    /**
     * Assigns through the setters, so a subclass overriding a setter also sees the constructor
     * values.
     */
    public CartItem(String name, String externalProductCode, double quantity, double actualPrice, String commodityCode, double listPrice) {
        setName(name);
        setExternalProductCode(externalProductCode);
        setQuantity(quantity);
        setActualPrice(actualPrice);
        setCommodityCode(commodityCode);
        setListPrice(listPrice);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalProductCode() {
        return externalProductCode;
    }

    public void setExternalProductCode(String productCode) {
        this.externalProductCode = productCode;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(double actualPrice) {
        this.actualPrice = actualPrice;
    }

    public String getCommodityCode() {
        return commodityCode;
    }

    public void setCommodityCode(String code) {
        this.commodityCode = code;
    }

    public double getListPrice() {
        return listPrice;
    }

    public void setListPrice(double listPrice) {
        this.listPrice = listPrice;
    }

    public void setId(int id) {
        this.itemId = id;
    }

    public int getId() {
        return itemId;
    }
}
