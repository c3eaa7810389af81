/*
 * Selects which buttons and click actions DialogUtil.showDialog attaches.
 */
package com.garrotor.amreader.util;

public enum DialogMode {
    LOGOUT_MODE
    , ADD_ACC_GG_MODE
    , UNAVAI_ISSUE_MODE
    , NOINTERNET_MODE
    ,ERROR_DOWNLOADING_ISSUE_MODE
    ,WARNING_LOGIN_MODE    
}
