/*
 * Exercises the profile tab of MainActivity and the screens it opens, the profile screen with its
 * editing dialogs and sub-screens, and the feedback screen, with a technician signed in before
 * each test. Edits are checked on screen after the dialog or result returns, and again on the
 * server through Service.userInfo. Screens started by a click are built from their started intent,
 * and their result is handed back with receiveResult. A UserEvent posted on the EventBus makes the
 * tab reload the profile, and that reload signs the user out when the server no longer knows the
 * session.
 */
package com.ixvabex.imoce.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.common.ChoiceStationActivity;
import com.ixvabex.imoce.mechanic.self.AccountActivity;
import com.ixvabex.imoce.mechanic.self.AuthenticateActivity;
import com.ixvabex.imoce.mechanic.self.GoodatActivity;
import com.ixvabex.imoce.mechanic.self.QuestionActivity;
import com.ixvabex.imoce.mechanic.user.TipsActivity;
import com.ixvabex.imoce.self.FeedbackActivity;
import com.ixvabex.imoce.self.UpdateActivity;
import com.ixvabex.imoce.user.UserEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import server.ApiServer;

public class ProfileTest extends AppTestCase {

    @Before
    public void signedIn() {
        signIn(TECH);
    }

    private MainActivity selfTab() {
        MainActivity main = launch(MainActivity.class);
        // The tab is opened by its label text, and settle then waits for the profile to load.
        clickText(main, "我的");
        settle();
        return main;
    }

    /**
     * xUtils drops a click that comes within 300 ms of the one before.
     */
    private static void pause() {
        try {
            // 310 ms clears the 300 ms window with a small margin.
            Thread.sleep(310);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    private static void choose(int id) {
        // Clicks an option inside the most recently shown dialog.
        latestDialog().findViewById(id).performClick();
    }

    @Test
    public void selfTabShowsTheProfileOpensItsScreensAndReloadsOnUserEvent() {
        MainActivity main = selfTab();
        assertEquals("张师傅", text(main, R.id.nickname));
        ImageView gender = main.findViewById(R.id.gender);
        // The gender icon is identified by the resource it was created from, which is the male
        // icon for this account.
        assertEquals(R.drawable.icon_male, shadowOf(gender.getDrawable()).getCreatedFromResId());

        // Labels and the screens they should start are paired by index, so the two arrays must
        // keep the same order.
        String[] rows = {"实名认证", "个人资料", "擅长品牌", "我回答的提问", "意见反馈"};
        Class<?>[] screens = {AuthenticateActivity.class, AccountActivity.class, GoodatActivity.class,
                QuestionActivity.class, FeedbackActivity.class};
        for (int i = 0; i < rows.length; ++i) {
            // Without the pause, every click after the first would fall inside the dropped window
            // and start nothing.
            pause();
            clickText(main, rows[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }

        // The nickname is changed on the server directly, so only the posted UserEvent makes the
        // tab reload and show it.
        call(l -> Service.updateUserInfo("nickname", "张工", app, l));
        EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));
        settle();
        assertEquals("张工", text(main, R.id.nickname));
    }

    @Test
    public void aSessionTheServerNoLongerKnowsSignsOut() {
        selfTab();
        // Resetting the server forgets the session, so the reload the event triggers is refused
        // and the app signs out.
        ApiServer.reset();
        EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));
        settle();
        assertFalse(Application.hasLogin(app));
        // After sign-out a MainActivity is started that finishes at once and then starts
        // TipsActivity.
        assertTrue(follow(MainActivity.class).isFinishing());
        assertEquals(TipsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void profileShowsEveryFieldAndSavesEachEdit() {
        AccountActivity account = launch(AccountActivity.class);
        assertEquals("男", text(account, R.id.gender));
        assertEquals("汽修技师", text(account, R.id.work));
        assertEquals("8", text(account, R.id.experience));
        assertEquals("北京朝阳汽修中心", text(account, R.id.station));

        // The nickname row starts UpdateActivity; the test runs that edit and hands RESULT_OK back
        // so the profile reloads.
        clickText(account, "昵称");
        Intent update = nextStarted();
        UpdateActivity edit = launch(UpdateActivity.class, update);
        assertEquals("张师傅", text(edit, R.id.value));
        type(edit, R.id.value, "张工");
        click(edit, R.id.right);
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(account).receiveResult(update, Activity.RESULT_OK, null);
        settle();
        assertEquals("张工", text(account, R.id.nickname));

        clickText(account, "个人简介");
        // The motto row passes the text currently shown as the edit screen's value extra.
        assertEquals(text(account, R.id.motto), nextStarted().getStringExtra("value"));

        clickText(account, "性别");
        // Each choice below is saved through its dialog, and the values on screen are checked
        // after a single settle at the end.
        choose(R.id.female);
        clickText(account, "技师类型");
        choose(R.id.trade);
        clickText(account, "所在城市");
        pick(latestDialog(), 4);
        clickText(account, "从业年限");
        TextView year = latestDialog().findViewById(R.id.year);
        // A year of 0 is refused with a toast; the same year field is then set to 12 and accepted.
        year.setText("0");
        choose(R.id.ok);
        assertEquals("请输入从业年限！", toast());
        year.setText("12");
        choose(R.id.ok);
        settle();
        assertEquals("女", text(account, R.id.gender));
        assertEquals("二手车交易顾问", text(account, R.id.work));
        assertEquals("广州市", text(account, R.id.area));
        assertEquals("12", text(account, R.id.experience));

        clickText(account, "服务网点");
        Intent choice = nextStarted();
        ChoiceStationActivity stations = launch(ChoiceStationActivity.class, choice);
        // Row 2 of the station list; its result intent carries the station name and address that
        // the profile then shows.
        pick(stations.getWindow().getDecorView(), 2);
        Intent chosen = shadowOf(stations).getResultIntent();
        shadowOf(account).receiveResult(choice, Activity.RESULT_OK, chosen);
        settle();
        assertEquals(chosen.getStringExtra("stationName"), text(account, R.id.station));
        assertEquals(chosen.getStringExtra("stationAddr"), text(account, R.id.address));

        JSONObject info = call(l -> Service.userInfo(app, l)).optJSONObject("data");
        // One joined string compares nickname, gender, type, work, city and station together; for
        // example, female is stored as 01, the trade type as 02, and the 12 years under work.
        assertEquals("张工|01|02|12|广州市|" + chosen.getStringExtra("stationName"), info.optString("nickName") + "|"
                + info.optString("gender") + "|" + info.optString("type") + "|" + info.optString("work") + "|"
                + info.optString("areaName") + "|" + info.optString("storeName"));
    }

    @Test
    public void aFailedProfileLoadClosesTheScreen() {
        // With the session gone before launch, the profile load fails and the screen closes
        // itself.
        ApiServer.reset();
        assertTrue(launch(AccountActivity.class).isFinishing());
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneRefused() {
        FeedbackActivity feedback = launch(FeedbackActivity.class);
        // Empty content is refused before any call, so the screen stays open.
        click(feedback, R.id.send);
        assertEquals("请输入反馈内容！", toast());
        assertFalse(feedback.isFinishing());
        type(feedback, R.id.content, "希望能发语音回答。");
        click(feedback, R.id.send);
        settle();
        assertEquals("感谢你的反馈！", toast());
        // Sent feedback shows a thank-you toast and closes the screen.
        assertTrue(feedback.isFinishing());
    }
}
