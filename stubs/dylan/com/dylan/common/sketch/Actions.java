// Stand-in for the com.dylan library (not available): starts activities.
package com.dylan.common.sketch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class Actions {

    private Actions() {
    }

    public static void startActivity(Context ctx, Class<?> cls) {
        Intent intent = new Intent(ctx, cls);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }
}
