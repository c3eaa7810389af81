/*
 * Four-way request outcome that callers branch on after a network call.
 */
package com.garrotor.amreader.network;

/**
 * Outcome of a request: parsed (Success), refused or unparsable (Failed), HTTP 500 (ServerError),
 * anything else (NetworkError).
 */
public enum ResultStatus {
    Success,
    Failed,
    ServerError,
    NetworkError
}
