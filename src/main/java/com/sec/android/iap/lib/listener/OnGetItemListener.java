package com.sec.android.iap.lib.b;

import java.util.ArrayList;

public abstract interface b {
	/**
	 * Matches interface a's signature, except the list holds c.d elements.
	 */
	public abstract void a( com.sec.android.iap.lib.c.b response, ArrayList<com.sec.android.iap.lib.c.d> items );
}
