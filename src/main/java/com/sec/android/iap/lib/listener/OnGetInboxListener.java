package com.sec.android.iap.lib.b;

import java.util.ArrayList;

public abstract interface a {
	/**
	 * Same shape as interface b; only the list element type differs.
	 */
	public abstract void d( com.sec.android.iap.lib.c.b response, ArrayList<com.sec.android.iap.lib.c.c> items );
}
