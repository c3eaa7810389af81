/*
 * Exposes a VelocityViewPager to accessibility services. Node info and events report the pager's
 * class name and whether it is scrollable. Forward and backward scroll actions move the current
 * item by one. Scrollability comes from the adapter count, but the actions offered come from
 * canScrollHorizontally. So a pager on its last page still reports scrollable, yet offers only the
 * backward action.
 */
package com.garrotor.amreader.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

@SuppressLint("NewApi")
class PagerAccessibilityDelegate extends AccessibilityDelegateCompat
{
  final VelocityViewPager pager;
  
  PagerAccessibilityDelegate(VelocityViewPager pager) {
    this.pager = pager;
  }
  
  /**
   * True only when an adapter is set and its getCount() exceeds 1.
   */
  private boolean hasMultiplePages() {
    return (pager.adapter != null) && (pager.adapter.getCount() > 1);
  }
  
  @Override
  public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
    super.onInitializeAccessibilityNodeInfo(host, info);
    
    info.setClassName(VelocityViewPager.class.getName());
    info.setScrollable(hasMultiplePages());
    
    if(pager.canScrollHorizontally(1)) info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
    
    if(pager.canScrollHorizontally(-1)) info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
  }
  
  @Override
  public boolean performAccessibilityAction( View host, int action, Bundle args) {
    // The base delegate gets the first chance at every action; only actions it does not handle
    // reach the scroll cases below.
    if(super.performAccessibilityAction(host,action, args)) return true;
    
    switch(action) {
      case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD: {
        if(pager.canScrollHorizontally(1)) {
          // Moves exactly one item, for example from item 2 to 3, and only when the pager reports
          // it can scroll forward.
          pager.setCurrentItem(pager.currentItem + 1);
          return true;
        }
        
        return false;
      }
      
      case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD: {
        if(pager.canScrollHorizontally(-1)) {
          pager.setCurrentItem(pager.currentItem - 1);
          return true;
        }
        
        // At the first item there is nowhere to go back to, so the action is reported as not
        // handled.
        return false;
      }
    }

    // Any action other than the two scroll actions is reported as not handled.
    return false;
  }
  
  @Override
  public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
    super.onInitializeAccessibilityEvent(host, event);
    
    event.setClassName(VelocityViewPager.class.getName());
    
    AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
    record.setScrollable(hasMultiplePages());
    
    // Scroll events carry the item count and use the current item as both from and to index, so
    // the reported range is one item. Other event types get only the class name and scrollability.
    if((event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) && (pager.adapter != null)) {
      record.setItemCount(pager.adapter.getCount());
      record.setFromIndex(pager.currentItem);
      record.setToIndex(pager.currentItem);
    }
  }
}
