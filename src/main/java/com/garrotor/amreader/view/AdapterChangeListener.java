/*
 * Callback reporting that a pager's adapter was replaced, giving both the old and new adapters.
 */
package com.garrotor.amreader.view;

import android.support.v4.view.PagerAdapter;

interface AdapterChangeListener
{
  public void onAdapterChanged(PagerAdapter oldAdapter,PagerAdapter newAdapter);
}
