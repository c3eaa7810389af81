/*
 * Two calls taking a query string: one to search, one to set it.
 */
package com.garrotor.amreader.listener;

/**
 * Search queries typed in the menu.
 */
public interface SearchListener {
    void onSearch(String query);

    void setSearchQuery(String query);
}
