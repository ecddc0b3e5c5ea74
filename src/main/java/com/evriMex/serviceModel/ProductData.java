/*
 * Wraps the store's SkuDetails for one product and adds a paid flag and an int product type.
 * Title, description and price are read from the SkuDetails on each call rather than copied.
 */
package com.evriMex.serviceModel;

import com.evriMex.android.trivialdrivesample.util.SkuDetails;

public class ProductData {
    private SkuDetails skuDetails;
    /**
     * Starts false, because the constructor doesn't set it, and changes only through setPaied.
     */
    private boolean isPaied;
    private int productType;

    public ProductData(SkuDetails skuDetails, int productType) {
        this.skuDetails = skuDetails;
        this.productType = productType;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    /**
     * Throws NullPointerException if skuDetails was passed or set as null. The same holds for
     * getDescription and getPrice.
     */
    public String getTitle() {
        return skuDetails.getTitle();
    }

    public String getDescription() {
        return skuDetails.getDescription();
    }

    public String getPrice() {
        return skuDetails.getPrice();
    }

    public boolean isPaied() {
        return isPaied;
    }

    public void setPaied(boolean isPaied) {
        this.isPaied = isPaied;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

}
