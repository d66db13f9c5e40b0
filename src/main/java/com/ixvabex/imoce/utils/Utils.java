/*
 * Holds small shared helpers for screens: a fixed date format, a fixed status-bar colour, and a
 * bottom-style dialog builder. The builder sends clicks on chosen child views to one listener,
 * passing the dialog and its inflated content so the caller can read other fields and dismiss it.
 */
package com.ixvabex.imoce.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvabex.imoce.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public interface OnDialogItemClickedListener {
        void onClick(Dialog dialog, View content, View clicked);
    }

    /**
     * Formats epoch milliseconds as year-month-day hour:minute in the device's default time zone;
     * a new SimpleDateFormat per call means no formatter instance is shared between threads.
     */
    public static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }

    public static void setupStatusBar(Activity activity) {
        activity.getWindow().setStatusBarColor(0xff2d8cf0);
    }

    /**
     * A dialog of the given width showing the layout; a click on any of clickableIds is reported
     * with the dialog and its content view.
     */
    public static Dialog createDialog(Context context, int layout, ViewGroup root, int[] clickableIds,
                                      final OnDialogItemClickedListener listener, int width) {
        final Dialog dialog = new Dialog(context, R.style.BottomDialog);
        // With a non-null root, inflate attaches the layout to root and returns root itself, so
        // content would then be root rather than the inflated layout.
        final View content = LayoutInflater.from(context).inflate(layout, root);
        dialog.setContentView(content);
        // Each id must exist in the layout, otherwise findViewById returns null and setting the
        // listener throws.
        for (int id : clickableIds) {
            content.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(dialog, content, v);
                }
            });
        }
        // The width is taken as given, in pixels, and the height wraps the content.
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
