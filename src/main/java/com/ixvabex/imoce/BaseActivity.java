package com.ixvabex.imoce;

import android.app.Activity;
import android.view.View;

import com.dylan.common.sketch.Sketch;

/**
 * Fills the screen's own title bar (layout title_bar): the title, a back button that closes the
 * screen, and a right button that runs doRight.
 */
public class BaseActivity extends Activity {

    public void setTitle(String title) {
        setTitle(title, false, null);
    }

    public void setTitle(String title, boolean back) {
        setTitle(title, back, null);
    }

    public void setTitle(String title, boolean back, String rightText) {
        fillTitle(getWindow().getDecorView(), title, back, rightText, this);
    }

    /**
     * Run by the title's right button, which shows only when a right text is given.
     */
    public void doRight(View v) {
    }

    static void fillTitle(View root, String title, boolean back, String rightText, final Activity activity) {
        Sketch.set_tv(root, R.id.title, title);
        Sketch.set_visible(root, R.id.back, back);
        Sketch.set_click(root, R.id.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        Sketch.set_visible(root, R.id.right, rightText != null);
        Sketch.set_tv(root, R.id.right, rightText);
        Sketch.set_click(root, R.id.right, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) activity).doRight(v);
            }
        });
    }
}
