/*
 * Holder for an auth response's three string values; the refresh token can be set but not read
 * back, and expiresIn is kept as text.
 */
package com.garrotor.amreader.model;

public class Token {
    private String accessToken, refreshToken, expiresIn;

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public String getExpiresIn() { return expiresIn; }
    public void setExpiredIn(String expiresIn) { this.expiresIn = expiresIn; }
}
