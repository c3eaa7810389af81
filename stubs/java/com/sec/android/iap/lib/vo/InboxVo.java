// Stand-in for the Samsung IAP library's value class InboxVo; nothing reads it.
package com.sec.android.iap.lib.vo;

/**
 * Holds no fields, unlike Samsung IAP's InboxVo.
 */
public class InboxVo {
}
