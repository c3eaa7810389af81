/*
 * Names eight viewer actions, including _ONE variants of viewer, clipping and sharing.
 */
package com.garrotor.amreader.fragment;

enum ViewerAction {
    ACTION_NONE,
    ACTION_VIEWER,
    ACTION_CLIPPING,
    ACTION_SHARING,
    ACTION_FONT_CHANGING,

    ACTION_VIEWER_ONE,
    ACTION_CLIPPING_ONE,
    ACTION_SHARING_ONE
}
