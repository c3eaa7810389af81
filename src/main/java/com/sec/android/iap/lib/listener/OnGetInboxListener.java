/*
 * Declares a single callback that hands over an ErrorVo together with a list of InboxVo results.
 */
package com.sec.android.iap.lib.listener;

import java.util.ArrayList;

public abstract interface OnGetInboxListener {
	/**
	 * Same shape as OnGetItemListener; only the list element type differs.
	 */
	public abstract void onGetItemInbox( com.sec.android.iap.lib.vo.ErrorVo response, ArrayList<com.sec.android.iap.lib.vo.InboxVo> items );
}
