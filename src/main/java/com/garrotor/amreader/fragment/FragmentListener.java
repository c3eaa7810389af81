package com.garrotor.amreader.fragment;

import android.os.Bundle;

/**
 * Host activity callbacks. BaseIssueFragment casts its activity to this in onAttach.
 */
public interface FragmentListener {
	void onFragmentDestroyed();

	void onFragmentStopped();

	void onFragmentCreated(Bundle savedInstanceState);
}
