package com.garrotor.amreader.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.a.s;
import android.support.v4.view.a_2;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

@SuppressLint("NewApi")
class PagerAccessibilityDelegate extends a_2
{
  final VelocityViewPager pager;
  
  PagerAccessibilityDelegate(VelocityViewPager pager) {
    this.pager = pager;
  }
  
  /**
   * True only when an adapter is set and its b() exceeds 1.
   */
  private boolean hasMultiplePages() {
    return (pager.adapter != null) && (pager.adapter.b() > 1);
  }
  
  @Override
  public void a(View host, android.support.v4.view.a.a info) {
    super.a(host, info);
    
    info.a(VelocityViewPager.class.getName());
    info.a(hasMultiplePages());
    
    // Scroll actions are offered only in directions the pager can actually scroll.
    if(pager.canScrollHorizontally(1)) info.a(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
    
    if(pager.canScrollHorizontally(-1)) info.a(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
  }
  
  @Override
  public boolean a( View host, int action, Bundle args) {
    // The superclass gets the first chance to handle the action.
    if(super.a(host,action, args)) return true;
    
    switch(action) {
      // Moves one page and reports success only when horizontal scrolling in that direction is
      // possible; otherwise the action is declined.
      case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD: {
        if(pager.canScrollHorizontally(1)) {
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
        
        return false;
      }
    }

    return false;
  }
  
  @Override
  public void d(View host, AccessibilityEvent event) {
    super.d(host, event);
    
    event.setClassName(VelocityViewPager.class.getName());
    
    s record = s.a();
    record.a(hasMultiplePages());
    
    // Position details are added only for scroll events, and only while an adapter is set.
    if((event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) && (pager.adapter != null)) {
      record.a(pager.adapter.b());
      record.b(pager.currentItem);
      record.c(pager.currentItem);
    }
  }
}
