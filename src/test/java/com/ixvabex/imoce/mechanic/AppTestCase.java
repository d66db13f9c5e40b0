package com.ixvabex.imoce.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.api.User;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * Runs each test against a fresh server stand-in on the app's server_url, with a fresh EventBus
 * (the fragments of screens that a test leaves open stay registered on it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String TECH = "13800000001";

    protected android.app.Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApiServer.start(app.getString(R.string.server_url));
        ApiServer.reset();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Makes the call through the app's JsonInvoke and answers what came back; a refusal as
     * {"ret": code, "reason": reason}.
     */
    protected static JSONObject call(Consumer<JsonInvoke.OnResultListener> invoke) {
        final JSONObject[] answer = {null};
        invoke.accept(new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                answer[0] = result;
            }

            @Override
            public void onNG(int errCode, String reason) {
                try {
                    answer[0] = new JSONObject().put("ret", errCode).put("reason", reason);
                } catch (JSONException ex) {
                    throw new AssertionError(ex);
                }
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * Calls are answered one after another, so once this one is back every earlier call has been
     * answered on the main thread too; three rounds cover calls made from those answers.
     */
    protected void settle() {
        for (int round = 0; round < 3; ++round) {
            call(l -> Service.stationList(app, l));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    protected void signIn(String mobile) {
        String code = call(l -> User.sendCode("test", mobile, app, l)).optString("code");
        JSONObject login = call(l -> User.techLogon("test", mobile, code, app, l));
        Application.afterLogin(app, mobile, login.optString("token"), login.optString("id"));
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app, cls));
    }

    /**
     * Opens the screen that was started last, after checking that it is the expected one.
     */
    protected <T extends Activity> T follow(Class<T> cls) {
        Intent intent = nextStarted();
        assertNotNull("nothing was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Clicks the view that shows this text, or the row around it when it is not clickable itself.
     */
    protected static void clickText(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View view = found.stream().filter(v -> ((TextView) v).getText().toString().equals(label)).findFirst().get();
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

    protected static void clickText(Activity activity, String label) {
        clickText(activity.getWindow().getDecorView(), label);
    }

    /**
     * Picks the row at position in the first list of the view tree.
     */
    protected static void pick(View root, int position) {
        ListView list = find(root, ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    protected static <V extends View> V find(View root, Class<V> cls) {
        if (cls.isInstance(root))
            return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++i) {
                V found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    protected static View latestDialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Pulls the screen's list (R.id.listView in R.id.refreshView) from its top down (dy > 0) or
     * from its end up (dy < 0).
     */
    protected void pull(Activity activity, int dy) {
        ListView list = activity.findViewById(R.id.listView);
        list.setSelection(dy < 0 ? list.getCount() - 1 : 0);
        settle();
        drag(activity.findViewById(R.id.refreshView), dy);
        settle();
    }

    private static void drag(View view, int dy) {
        long now = SystemClock.uptimeMillis();
        int y = dy > 0 ? 10 : 10 - dy;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }
}
