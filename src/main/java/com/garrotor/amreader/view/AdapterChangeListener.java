package com.garrotor.amreader.view;

import android.support.v4.view.ai;

interface AdapterChangeListener
{
  /**
   * Takes the outgoing adapter first and the incoming adapter second.
   */
  public void onAdapterChanged(ai oldAdapter,ai newAdapter);
}
