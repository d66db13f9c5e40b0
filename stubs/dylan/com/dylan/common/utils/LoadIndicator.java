// Stand-in for the com.dylan library (not available): shows and hides a busy overlay over a view or activity.
package com.dylan.common.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public final class LoadIndicator {

    private static final String TAG = "com.dylan.LoadIndicator";

    private LoadIndicator() {
    }

    public static void showLoading(View v) {
        ViewGroup target = (ViewGroup) v;
        if (target.findViewWithTag(TAG) != null) {
            return;
        }
        FrameLayout overlay = new FrameLayout(v.getContext());
        overlay.setTag(TAG);
        overlay.setBackgroundColor(Color.argb(0x40, 0, 0, 0));
        overlay.setClickable(true);
        overlay.addView(new ProgressBar(v.getContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        target.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void showLoading(Activity a) {
        showLoading(a.findViewById(android.R.id.content));
    }

    public static void hideLoading(View v) {
        View overlay = v.findViewWithTag(TAG);
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    public static void hideLoading(Activity a) {
        hideLoading(a.findViewById(android.R.id.content));
    }
}
