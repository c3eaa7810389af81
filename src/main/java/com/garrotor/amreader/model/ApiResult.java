/*
 * Extends the success-and-message reply with a token, which stays null until set.
 */
package com.garrotor.amreader.model;

/** The login answer: success, message and token. */
public class ApiResult extends ApiResponse {
    private Token token;

    public Token getToken() { return token; }
    public void setToken(Token token) { this.token = token; }
}
