// Stand-in for the com.dylan library (not available): attaches text watchers to views by id.
package com.dylan.common.sketch;

import android.app.Activity;
import android.text.TextWatcher;
import android.widget.TextView;

public final class Observers {

    private Observers() {
    }

    public static void observeTv(Activity a, int id, TextWatcher watcher) {
        TextView tv = a.findViewById(id);
        if (tv != null) {
            tv.addTextChangedListener(watcher);
        }
    }
}
