package com.garrotor.amreader.listener;

/**
 * Bookmark events; no member is held or called yet.
 */
public interface BookmarkListener {
}
