/*
 * Holds one store product's id, type, title and description, and its price both as display text
 * and as an amount in micros with a currency code.
 */
package com.garrotor.amreader.model;

/** A store product (subscription) with its price. */
public class ProductDetails {
    private String productId, type, price, priceCurrencyCode, title, description;
    /**
     * Micros are millionths of the currency unit, so 1.99 is 1990000; an int holds at most
     * 2147483647, about 2147 units.
     */
    private int priceAmountMicros;

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public void setType(String type) { this.type = type; }
    public void setPrice(String price) { this.price = price; }
    public void setPriceAmountMicros(int micros) { priceAmountMicros = micros; }
    public void setPriceCurrencyCode(String code) { priceCurrencyCode = code; }
    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
}
