/*
 * Forwards both adapter data changes and invalidations to the pager's refreshPages, so the two
 * notifications are handled identically.
 */
package com.garrotor.amreader.view;

import android.database.DataSetObserver;

class PagerDataObserver
  extends DataSetObserver
{
  final VelocityViewPager pager;
  
  PagerDataObserver(VelocityViewPager pager) {
    this.pager = pager;
  }
  
  @Override
  public void onChanged() {
    pager.refreshPages();
  }
  
  @Override
  public void onInvalidated() {
    pager.refreshPages();
  }
}
