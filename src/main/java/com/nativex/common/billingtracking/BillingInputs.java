/*
 * Plain holder for one purchase. Every field has a getter and a setter and nothing is checked. The
 * field names match the body keys that BillingCallback sends.
 */
package com.nativex.common.billingtracking;

/**
 * The details of one in-app purchase, as MonetizationManager.trackInAppPurchase reports it.
 */
public class BillingInputs
{
    private String storeProductId;
    private String storeTransactionId;
    /**
     * The time is kept as text in whatever form the caller gives it; nothing parses it.
     */
    private String storeTransactionTimeUTC;
    /**
     * This is the cost of a single item, kept as a float, and it is 0 when never set.
     */
    private float costPerItem;
    /**
     * This holds the currency code, as in the currencyCode parameter of BillingCallback.
     */
    private String currencyLocale;
    /**
     * The quantity is 0 until it is set.
     */
    private int quantity;
    private String productTitle;

    public String getStoreProductId()
    {
        return storeProductId;
    }

    public void setStoreProductId(String storeProductId)
    {
        this.storeProductId = storeProductId;
    }

    public String getStoreTransactionId()
    {
        return storeTransactionId;
    }

    public void setStoreTransactionId(String storeTransactionId)
    {
        this.storeTransactionId = storeTransactionId;
    }

    public String getStoreTransactionTimeUTC()
    {
        return storeTransactionTimeUTC;
    }

    public void setStoreTransactionTimeUTC(String storeTransactionTimeUTC)
    {
        this.storeTransactionTimeUTC = storeTransactionTimeUTC;
    }

    public float getCostPerItem()
    {
        return costPerItem;
    }

    public void setCostPerItem(float costPerItem)
    {
        this.costPerItem = costPerItem;
    }

    public String getCurrencyLocale()
    {
        return currencyLocale;
    }

    public void setCurrencyLocale(String currencyLocale)
    {
        this.currencyLocale = currencyLocale;
    }

    public int getQuantity()
    {
        return quantity;
    }

    public void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }

    public String getProductTitle()
    {
        return productTitle;
    }

    public void setProductTitle(String productTitle)
    {
        this.productTitle = productTitle;
    }
}
