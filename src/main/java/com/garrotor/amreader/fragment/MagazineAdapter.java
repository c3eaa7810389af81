/*
 * Passes its fragment, context and list of related apps unchanged to IssueAdapter, adding no
 * behaviour of its own.
 */
package com.garrotor.amreader.fragment;

import android.content.Context;

import com.garrotor.amreader.model.RelatedApp;

import java.util.ArrayList;

/** The more-magazines list adapter: IssueAdapter under the name MoreMagazinesFragment uses. */
class MagazineAdapter extends IssueAdapter {
    MagazineAdapter(MoreMagazinesFragment fragment, Context context, ArrayList<RelatedApp> magazines) {
        super(fragment, context, magazines);
    }
}
