/*
 * Drives the brand-choice screen of a signed-in technician against the test server. It checks that
 * brands are grouped under letter headers with the chosen ones on top, that taps add and remove
 * choices up to a limit of three, and that touching the letter bar scrolls to a group. It also
 * checks that destroying the screen removes its letter overlay window. Choices are counted on the
 * server through Service.myModels, not read from the screen.
 */
package com.ixvabex.imoce.mechanic;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.dylan.uiparts.listview.LetterListView;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.mechanic.self.GoodatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BrandTest extends AppTestCase {

    private GoodatActivity goodat;
    private ListView list;

    @Before
    public void openBrands() {
        signIn(TECH);
        goodat = launch(GoodatActivity.class);
        list = goodat.findViewById(R.id.goodat);
    }

    /**
     * Builds a fresh row view from the adapter, so it reflects the adapter's current data rather
     * than what is drawn.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private void tap(int position) {
        list.performItemClick(row(position), position, 0);
        // settle waits until the save call and any reload it triggers have been answered, so the
        // next row() or chosen() sees the new state.
        settle();
    }

    private int chosen() {
        // Counts the brands the server holds as chosen for the signed-in user.
        return call(l -> Service.myModels(app, l)).optJSONArray("data").length();
    }

    @Test
    public void brandsAreGroupedWithTheChosenFirstAndATapChecksOrUnchecks() {
        // The server data gives 16 rows: row 0 carries the chosen group's header, row 1 starts
        // group A, and row 2 shares A's header, so its own header view is hidden.
        assertEquals(16, list.getCount());
        assertEquals("已选择", text(row(0), R.id.alpha));
        assertEquals("宝马", text(row(0), R.id.name));
        assertEquals("A", text(row(1), R.id.alpha));
        assertEquals(View.GONE, row(2).findViewById(R.id.alpha).getVisibility());

        // The tapped A brand joins the chosen group, which pushes A's first row down from position
        // 1 to 2.
        tap(1);
        assertEquals(2, chosen());
        assertEquals("已选择", text(row(0), R.id.alpha));
        assertEquals("A", text(row(2), R.id.alpha));
        tap(0);
        assertEquals(1, chosen());
    }

    @Test
    public void aFourthBrandIsRefused() {
        // Position 5 stays below the chosen group as that group grows, so each tap picks an
        // unchosen brand; with one brand already chosen, the third tap would make four and is
        // refused.
        tap(5);
        tap(5);
        tap(5);
        assertEquals("最多只能选择三个擅长的品牌！", toast());
        assertEquals(3, chosen());
    }

    @Test
    public void touchingALetterJumpsToItsGroup() {
        LetterListView letters = goodat.findViewById(R.id.letter);
        // The y lands in the middle of the seventh of 27 equal bands of the letter bar's height,
        // and the test expects that band to map to group F.
        float y = letters.getHeight() * 6.5f / 27;
        long now = SystemClock.uptimeMillis();
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        settle();
        assertEquals("F", text(row(list.getFirstVisiblePosition()), R.id.alpha));
    }

    private static long letterOverlays() {
        // Counts every TextView attached directly as a window in the process; the screen's letter
        // overlay is one of them.
        return WindowManagerGlobal.getInstance().getWindowViews().stream().filter(v -> v instanceof TextView).count();
    }

    @Test
    public void aClosedScreenTakesItsLetterOverlayAlong() {
        // A second screen is built here, apart from the one opened in setup, so the count can
        // compare before and after destroying just this one.
        ActivityController<GoodatActivity> screen = Robolectric.buildActivity(GoodatActivity.class).setup();
        settle();
        long open = letterOverlays();
        screen.destroy();
        settle();
        assertEquals(open - 1, letterOverlays());
    }
}
