/*
 * Records one store purchase of an issue as text fields: issue, product, user, billing data,
 * receipt type, store type and three flags. The flags have setters only; every other field has at
 * least one getter and one setter, some under two names.
 */
package com.garrotor.amreader.model;

/** A store purchase of an issue; purchase data = billing data, purchase source = store type. */
public class Purchase {
    private String issueId, billing, productId, userId, receiptTypeId, storeType;
    /**
     * The local, subscription and renewal flags are stored as strings, not booleans; nothing here
     * parses them.
     */
    private String localFlag, subscriptionFlag, renewalFlag;

    public String getIssueId() { return issueId; }
    public void setIssueId(String issueId) { this.issueId = issueId; }
    /** The stored purchase is known by its product (DatabaseManager.setPurchased deletes by product id). */
    public String getPurchaseId() { return productId; }
    public String getBilling() { return billing; }
    public void setBilling(String billing) { this.billing = billing; }
    public String getBillingData() { return billing; }
    public void setPurchaseData(String data) { billing = data; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getReceiptTypeId() { return receiptTypeId; }
    public void setReceiptTypeId(String receiptTypeId) { this.receiptTypeId = receiptTypeId; }
    /**
     * Returns the same field as getReceiptTypeId.
     */
    public String getReceiptType() { return receiptTypeId; }
    public String getStoreType() { return storeType; }
    public void setStoreType(String storeType) { this.storeType = storeType; }
    public void setPurchaseSource(String source) { storeType = source; }
    public void setLocalFlag(String localFlag) { this.localFlag = localFlag; }
    public void setSubscriptionFlag(String subscriptionFlag) { this.subscriptionFlag = subscriptionFlag; }
    public void setRenewalFlag(String renewalFlag) { this.renewalFlag = renewalFlag; }
}
