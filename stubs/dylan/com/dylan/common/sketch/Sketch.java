// Stand-in for the com.dylan library (not available): static helpers that fill and wire up child views by id.
package com.dylan.common.sketch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dylan.common.utils.JsonUtil;
import com.dylan.common.utils.StrUtil;

import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public final class Sketch {

    private Sketch() {
    }

    public static void set_tv(View v, int id, String text) {
        setText(v.findViewById(id), text);
    }

    public static void set_tv(Activity a, int id, String text) {
        setText(a.findViewById(id), text);
    }

    public static void set_tv(View v, int id, JSONObject obj, String key) {
        set_tv(v, id, JsonUtil.textValue(obj, key));
    }

    public static void set_tv(Activity a, int id, JSONObject obj, String key) {
        set_tv(a, id, JsonUtil.textValue(obj, key));
    }

    public static void set_tv(View v, int id, JSONObject obj, String key, String fallback) {
        String text = JsonUtil.textValue(obj, key);
        set_tv(v, id, text.isEmpty() ? fallback : text);
    }

    public static String get_tv(Activity a, int id) {
        TextView tv = a.findViewById(id);
        return tv == null ? "" : tv.getText().toString();
    }

    public static int get_tvi(View v, int id, int fallback) {
        TextView tv = v.findViewById(id);
        if (tv == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(tv.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static void set_visible(View v, int id, boolean visible) {
        setVisibility(v.findViewById(id), visible ? View.VISIBLE : View.GONE);
    }

    public static void set_visible(Activity a, int id, boolean visible) {
        set_visible(a, id, visible ? View.VISIBLE : View.GONE);
    }

    public static void set_visible(Activity a, int id, int visibility) {
        setVisibility(a.findViewById(id), visibility);
    }

    public static void set_visible(View v, boolean visible, int... ids) {
        for (int id : ids) {
            set_visible(v, id, visible);
        }
    }

    public static void set_iv(View v, int id, int drawableRes) {
        ImageView iv = v.findViewById(id);
        if (iv != null) {
            iv.setImageResource(drawableRes);
        }
    }

    public static void set_iv(View v, int id, Bitmap bitmap) {
        ImageView iv = v.findViewById(id);
        if (iv != null) {
            iv.setImageBitmap(bitmap);
        }
    }

    public static void set_niv(View v, int id, String url) {
        ImageView iv = v.findViewById(id);
        if (iv != null && StrUtil.isNotBlank(url)) {
            x.image().bind(iv, url);
        }
    }

    public static void set_civ(View v, int id, String url, int fallbackDrawable) {
        setCircle(v.findViewById(id), url, fallbackDrawable);
    }

    public static void set_civ(Activity a, int id, String url, int fallbackDrawable) {
        setCircle(a.findViewById(id), url, fallbackDrawable);
    }

    public static void set_civ(View v, int id, JSONObject obj, String key) {
        setCircle(v.findViewById(id), JsonUtil.textValue(obj, key), 0);
    }

    public static void set_tag(View v, int id, Object tag) {
        View child = v.findViewById(id);
        if (child != null) {
            child.setTag(tag);
        }
    }

    public static void set_bg(View v, int drawableRes) {
        v.setBackgroundResource(drawableRes);
    }

    public static void set_click(View v, int id, View.OnClickListener listener) {
        setClick(v.findViewById(id), listener);
    }

    public static void set_click(Activity a, View.OnClickListener listener, int... ids) {
        for (int id : ids) {
            setClick(a.findViewById(id), listener);
        }
    }

    private static void setText(TextView tv, String text) {
        if (tv != null) {
            tv.setText(text);
        }
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private static void setClick(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    private static void setCircle(ImageView iv, String url, int fallbackDrawable) {
        if (iv == null) {
            return;
        }
        if (fallbackDrawable == 0) {
            iv.setImageDrawable(null);
        } else {
            iv.setImageResource(fallbackDrawable);
        }
        if (StrUtil.isNotBlank(url)) {
            ImageOptions options = new ImageOptions.Builder()
                    .setCircular(true)
                    .setLoadingDrawableId(fallbackDrawable)
                    .setFailureDrawableId(fallbackDrawable)
                    .build();
            x.image().bind(iv, url, options);
        }
    }
}
