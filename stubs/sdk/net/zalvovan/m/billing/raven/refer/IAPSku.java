/*
 * Working replacement for the billing SDK's product: product id, item id, currency code, amount and
 * display amount.
 */
package net.zalvovan.m.billing.raven.refer;

public class IAPSku {
    private final String productId, itemId, currencyCd, amount, dispAmount;

    public IAPSku(String productId, String itemId, String currencyCd, String amount, String dispAmount) {
        this.productId = productId;
        this.itemId = itemId;
        this.currencyCd = currencyCd;
        this.amount = amount;
        this.dispAmount = dispAmount;
    }

    public String getProductId() {
        return productId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getCurrencyCd() {
        return currencyCd;
    }

    public String getAmount() {
        return amount;
    }

    public String getDispAmount() {
        return dispAmount;
    }
}
