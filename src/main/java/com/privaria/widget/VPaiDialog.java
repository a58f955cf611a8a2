/*
 * Gives the app an AlertDialog builder type of its own, adding nothing to the platform one.
 */
package com.privaria.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's dialogs.
 */
public class VPaiDialog {
    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
