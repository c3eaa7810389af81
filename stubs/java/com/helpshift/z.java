// Stand-in for the Helpshift support SDK's entry point (show FAQs): help is not available offline.
package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;

public class z {

    public static void a(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("Help").setMessage("Help is not available offline.")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
