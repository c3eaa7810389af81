/*
 * Names eight reader actions, from ACTION_NONE to ACTION_ISSUE_LIST.
 */
package com.garrotor.amreader.fragment;

enum ReaderAction {
    ACTION_NONE,
    ACTION_BOOKMARK,
    ACTION_FONT_CHANGING,
    ACTION_SHARING,
    ACTION_SEARCHING,
    ACTION_ABOUT,
    ACTION_CONTENT,
    ACTION_ISSUE_LIST,
}
