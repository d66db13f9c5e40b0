// Stand-in for the com.dylan library (not available): toast factory.
package com.dylan.uiparts.views;

import android.content.Context;
import android.widget.Toast;

public final class ToastEx {

    private ToastEx() {
    }

    public static Toast makeText(Context ctx, CharSequence text, int duration) {
        return Toast.makeText(ctx, text, duration);
    }
}
