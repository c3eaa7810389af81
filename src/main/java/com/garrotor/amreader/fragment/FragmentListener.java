/*
 * Host activity callbacks; BaseIssueFragment casts its activity to this type in onAttach.
 */
package com.garrotor.amreader.fragment;

import android.os.Bundle;

public interface FragmentListener {
	void reopenReader();

	void showSubscription();

	void openReader(Bundle arguments);
}
