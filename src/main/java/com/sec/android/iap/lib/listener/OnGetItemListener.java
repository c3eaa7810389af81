/*
 * Declares a single callback that hands over an ErrorVo together with a list of ItemVo results, in
 * the same two-argument form.
 */
package com.sec.android.iap.lib.listener;

import java.util.ArrayList;

public abstract interface OnGetItemListener {
	/**
	 * Matches OnGetInboxListener's signature, except the list holds ItemVo elements.
	 */
	public abstract void onGetItem( com.sec.android.iap.lib.vo.ErrorVo response, ArrayList<com.sec.android.iap.lib.vo.ItemVo> items );
}
