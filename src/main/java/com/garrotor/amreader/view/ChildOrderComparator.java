/*
 * Sorts views with non-decor views first and decor views last, each group by ascending position.
 * Every view must carry PagerLayoutParams or the cast fails.
 */
package com.garrotor.amreader.view;

import android.view.View;

import java.util.Comparator;

public class ChildOrderComparator implements Comparator<View> {
    public int compareViews(View first, View second) {
        PagerLayoutParams firstParams = (PagerLayoutParams) first.getLayoutParams();
        PagerLayoutParams secondParams = (PagerLayoutParams) second.getLayoutParams();

        if (firstParams.isDecor != secondParams.isDecor) {
            // Decor views to the end
            return firstParams.isDecor ? 1 : -1;
        }

        // For example, positions 2 and 5 give -3, so the first view sorts earlier.
        return firstParams.position - secondParams.position;
    }

    @Override
    public int compare(View object1, View object2) {
        return compareViews(object1, object2);
    }
}
