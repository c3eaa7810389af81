/*
 * Callback for a long press on an item, passing its content, view and position, and returning a
 * boolean result to the caller.
 */
package com.garrotor.amreader.view;

import android.view.View;

public interface ItemLongClickListener
{
  public boolean onItemLongClick(Object content, View view ,int position);
}
