/*
 * Applies a visual transform to a page from its view and float position.
 */
package com.garrotor.amreader.view;

import android.view.View;

public interface PageTransformer
{
  public void transformPage(View page,float position);
}
