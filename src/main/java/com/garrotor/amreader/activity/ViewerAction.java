/*
 * Package-private viewer action states; each _ONE variant is a value distinct from its plain
 * counterpart.
 */
package com.garrotor.amreader.activity;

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
