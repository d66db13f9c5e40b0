/*
 * Tests the start flow and the signed-in tab screen. Without a sign-in, the launcher finishes and
 * hands over to the tips screen, whose two buttons both start LoginActivity, told apart by the
 * boolean extra "forLogon". With TECH signed in, the launcher stays open with a messages tab and a
 * "my" tab. Each tab's fragment is created only once, and destroying the activity must remove its
 * EventBus subscribers.
 */
package com.ixvabex.imoce.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixvabex.imoce.mechanic.user.LoginActivity;
import com.ixvabex.imoce.mechanic.user.TipsActivity;
import com.ixvabex.imoce.question.MessageEvent;
import com.ixvabex.imoce.user.UserEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensTipsWhoseButtonsOpenSignInAndRegistration() {
        // No signIn in this test, so MainActivity is expected to finish right after setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        TipsActivity tips = follow(TipsActivity.class);

        clickText(tips, "注册");
        Intent register = nextStarted();
        assertEquals(LoginActivity.class.getName(), register.getComponent().getClassName());
        // Registration and sign-in both open LoginActivity; only forLogon set to true marks
        // registration.
        assertTrue(register.getBooleanExtra("forLogon", false));
        clickText(tips, "登录");
        assertFalse(nextStarted().getBooleanExtra("forLogon", false));

        // An OK result for the registration Intent must close the tips screen as well.
        shadowOf(tips).receiveResult(register, Activity.RESULT_OK, null);
        assertTrue(tips.isFinishing());
    }

    @Test
    public void tipsBackTwiceCloses() {
        TipsActivity tips = launch(TipsActivity.class);
        // The first back press only shows the toast, and the second one finishes the screen; a
        // time limit between the presses is not tested here.
        tips.onBackPressed();
        assertEquals("再按一次退出", toast());
        assertFalse(tips.isFinishing());
        tips.onBackPressed();
        assertTrue(tips.isFinishing());
    }

    @Test
    public void signedInLauncherShowsTheTwoTabsEachCreatedOnce() {
        signIn(TECH);
        MainActivity main = launch(MainActivity.class);
        assertFalse(main.isFinishing());
        assertEquals("我的消息", text(main, R.id.title));
        assertEquals("张师傅", text(main, R.id.nickname));
        assertTrue(main.findViewById(R.id.listView).isShown());
        // The nickname view already has its text but belongs to the hidden tab.
        assertFalse(main.findViewById(R.id.nickname).isShown());

        // The tabs are switched three times, but only 2 fragments may exist afterwards, so each
        // tab's fragment is reused rather than created again on every click.
        clickText(main, "我的");
        clickText(main, "消息");
        clickText(main, "我的");
        settle();
        assertTrue(main.findViewById(R.id.nickname).isShown());
        assertFalse(main.findViewById(R.id.listView).isShown());
        assertEquals(2, main.getFragmentManager().getFragments().size());
    }

    @Test
    public void closedTabsLeaveTheEventBus() {
        signIn(TECH);
        ActivityController<MainActivity> tabs = Robolectric.buildActivity(MainActivity.class).setup();
        // settle() runs before the first check so that the tabs have registered their subscribers;
        // after destroy(), no subscriber may remain for either MessageEvent or UserEvent.
        settle();
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(MessageEvent.class));
        tabs.destroy();
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(MessageEvent.class));
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(UserEvent.class));
    }
}
