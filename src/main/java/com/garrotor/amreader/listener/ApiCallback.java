/*
 * Implementers get both the task that made the request and its result, so one callback can serve
 * several requests.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.ServerRequestTask;

/**
 * Receives the outcome of a ServerRequestTask or SearchController request.
 */
public interface ApiCallback {
    void onApiResult(ServerRequestTask task, BillingResult result);
}
