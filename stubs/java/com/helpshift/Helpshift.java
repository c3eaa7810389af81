// Stand-in for the Helpshift support SDK's entry point (Helpshift.showFAQs): help is not available offline.
package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;

public class Helpshift {

    /**
     * Only shows a dialog; Helpshift opens its FAQ screen.
     */
    public static void showFAQs(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("Help").setMessage("Help is not available offline.")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
