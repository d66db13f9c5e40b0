/*
 * Builds a bottom-style dialog holding a plain list of area names from two parallel resource
 * arrays. Tapping a row closes the dialog and hands the matching code and name to the listener set
 * through setListener. The dialog is as wide as the screen minus 40 dp, and it can be cancelled
 * without a choice, in which case the listener is not called.
 */
package com.ixvabex.imoce.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dylan.common.utils.Utility;
import com.ixvabex.imoce.R;

/**
 * Lists the cities of the app's resources (area_names, area_codes) and reports the one chosen.
 */
public class AreaChoiceDialog extends Dialog {

    public interface OnAreaChoicedListener {
        void onChoiced(int code, String name);
    }

    private OnAreaChoicedListener mListener = null;

    public AreaChoiceDialog(Context context) {
        super(context, R.style.BottomDialog);
        final String[] names = context.getResources().getStringArray(R.array.area_names);
        // Names and codes are read by the same position, so the two arrays must keep the same
        // order and hold at least as many codes as names.
        final int[] codes = context.getResources().getIntArray(R.array.area_codes);

        ListView list = new ListView(context);
        list.setBackgroundColor(0xffffffff);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes on a tap even when no listener has been set.
                dismiss();
                if (mListener != null)
                    mListener.onChoiced(codes[position], names[position]);
            }
        });
        setContentView(list);
        setCancelable(true);
        // For example, if dip2px gives 120 px for 40 dp, a 1080 px wide screen gets a 960 px wide
        // dialog.
        getWindow().setLayout(Utility.screenWidth(context) - Utility.dip2px(context, 40), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns the dialog so the calls can be chained, as in new
     * AreaChoiceDialog(c).setListener(l).show().
     */
    public AreaChoiceDialog setListener(OnAreaChoicedListener listener) {
        mListener = listener;
        return this;
    }
}
