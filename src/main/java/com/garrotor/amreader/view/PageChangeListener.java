/*
 * Receives page scroll progress as page, fraction and pixel offset, page selection and
 * scroll-state changes.
 */
package com.garrotor.amreader.view;

public interface PageChangeListener
{
  public void onPageScrolled(int page,float fraction,int pixels);
  public void onPageSelected(int page);
  public void onPageScrollStateChanged(int state);
}
