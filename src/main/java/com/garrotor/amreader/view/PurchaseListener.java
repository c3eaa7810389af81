/*
 * Callback that receives the Issue whose purchase the user asked for.
 */
package com.garrotor.amreader.view;

import com.garrotor.amreader.model.Issue;

/**
 * The buy button of the preview bar.
 */
public interface PurchaseListener {
    void onBuyIssue(Issue issue);
}
