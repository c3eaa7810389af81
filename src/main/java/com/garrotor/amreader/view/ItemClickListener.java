/*
 * Callback for a tap on an item, passing its content object, view and position.
 */
package com.garrotor.amreader.view;

import android.view.View;

public interface ItemClickListener
{
  public void onItemClick(Object content, View view, int position);
}
