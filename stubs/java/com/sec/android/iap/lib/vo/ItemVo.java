// Stand-in for the Samsung IAP library's value class c.d (~ ItemVo); nothing reads it.
package com.sec.android.iap.lib.c;

public class d {
}
