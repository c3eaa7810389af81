/*
 * Package-private toolbar action states, with ACTION_NONE meaning no action.
 */
package com.garrotor.amreader.activity;

enum ToolbarAction {
    ACTION_NONE,
    ACTION_BOOKMARK,
    ACTION_FONT_CHANGING,
    ACTION_SHARING,
    ACTION_SEARCHING,
    ACTION_ABOUT,
    ACTION_CONTENT,
    ACTION_ISSUE_LIST
}
