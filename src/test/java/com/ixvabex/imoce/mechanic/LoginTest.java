/*
 * Covers sign-in by SMS code, registration, and the registration form that follows, all against
 * the test server. LoginActivity runs in sign-in or registration mode depending on the forLogon
 * extra. A successful sign-in starts MainActivity, while registering a new mobile starts
 * LogonActivity, where technician type, city and brands are chosen before the details are saved.
 * Outcomes are read from toasts, started intents, Application.hasLogin and the user info the
 * server returns.
 */
package com.ixvabex.imoce.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.mechanic.self.GoodatActivity;
import com.ixvabex.imoce.mechanic.user.LoginActivity;
import com.ixvabex.imoce.mechanic.user.LogonActivity;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends AppTestCase {

    private LoginActivity openLogin(boolean forLogon) {
        // forLogon true puts the screen in registration mode, which the helper below checks
        // through the main button's label.
        return launch(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("forLogon", forLogon));
    }

    /**
     * Registers the mobile on the sign-in screen: asks for the SMS code, which the stand-in fills in,
     * then goes on.
     */
    private LoginActivity register(String mobile) {
        LoginActivity login = openLogin(true);
        assertEquals("下一步", text(login, R.id.login));
        type(login, R.id.mobile, mobile);
        // The code field is filled from the send-code answer, so nothing has to be typed before
        // going on.
        click(login, R.id.sendCode);
        // settle lets the send-code answer reach the field before the next click reads it.
        settle();
        click(login, R.id.login);
        settle();
        return login;
    }

    @Test
    public void signInWithTheSmsCodeOpensTheTabs() {
        LoginActivity login = openLogin(false);
        type(login, R.id.mobile, TECH);
        click(login, R.id.sendCode);
        settle();
        assertEquals("验证码已发送，请查收短信！", toast());
        // The code field holds the six-character code that came back, and the send button stays
        // disabled after sending.
        assertEquals(6, text(login, R.id.code).length());
        assertFalse(login.findViewById(R.id.sendCode).isEnabled());

        click(login, R.id.login);
        settle();
        assertTrue(Application.hasLogin(app));
        // The test checks both the started MainActivity and the RESULT_OK finish, so whoever
        // opened the login screen also learns of the sign-in.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongCode() {
        LoginActivity login = openLogin(false);
        // An empty mobile is caught before any call is made, so the toast can be read without
        // settle.
        click(login, R.id.sendCode);
        assertEquals("请输入手机号！", toast());
        type(login, R.id.mobile, TECH);
        click(login, R.id.login);
        assertEquals("请输入验证码！", toast());

        // A six-character code the server does not accept; after its answer the user is still
        // signed out and the screen stays open.
        type(login, R.id.code, "12345x");
        click(login, R.id.login);
        settle();
        assertEquals("验证码错误", toast());
        assertFalse(Application.hasLogin(app));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registrationSignsInAndOpensOneRegistrationScreen() {
        register("13900000009");
        assertTrue(Application.hasLogin(app));
        // The second nextStarted returning null shows that exactly one screen was started.
        assertEquals(LogonActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
    }

    @Test
    public void registrationOfARegisteredMobileOnlySignsIn() {
        // Registering a mobile that is already known acts as a plain sign-in: no screen is started
        // and the login screen closes with RESULT_OK.
        LoginActivity login = register(TECH);
        assertTrue(Application.hasLogin(app));
        assertNull(nextStarted());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aTradeAdvisorRegistersWithoutBrands() {
        signIn(TECH);
        LogonActivity logon = launch(LogonActivity.class);
        clickText(logon, "所在城市");
        // The city is picked at position 1 of the area dialog; with only a city chosen, the
        // register button stays disabled until a technician type is picked.
        pick(latestDialog(), 1);
        assertFalse(logon.findViewById(R.id.logon).isEnabled());
        clickText(logon, "技师类型");
        // For this type the button enables without any brand, unlike the type chosen in the next
        // test.
        latestDialog().findViewById(R.id.trade).performClick();
        assertTrue(logon.findViewById(R.id.logon).isEnabled());

        clickText(logon, "注册");
        settle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The server stores type 02 for this choice.
        assertEquals("02", call(l -> Service.userInfo(app, l)).optJSONObject("data").optString("type"));
    }

    @Test
    public void registrationChecksEachChoiceInTurnThenSaves() {
        signIn(TECH);
        LogonActivity logon = launch(LogonActivity.class);
        // Each click on register reports the first missing choice, in this order: type, then city,
        // then brands.
        clickText(logon, "注册");
        assertEquals("请选择技师类型！", toast());

        clickText(logon, "技师类型");
        latestDialog().findViewById(R.id.face).performClick();
        assertEquals("美容技师", text(logon, R.id.work));
        clickText(logon, "注册");
        assertEquals("请选择所在城市！", toast());

        clickText(logon, "所在城市");
        pick(latestDialog(), 1);
        assertEquals("上海市", text(logon, R.id.area));
        clickText(logon, "注册");
        assertEquals("请选择擅长车型！", toast());

        clickText(logon, "擅长品牌");
        Intent brands = nextStarted();
        // The brand screen must be started with needOk. The test presses its right button and
        // hands the result intent back to the form by hand, because the separately built screens
        // do not pass results to each other.
        assertTrue(brands.getBooleanExtra("needOk", false));
        GoodatActivity goodat = launch(GoodatActivity.class, brands);
        click(goodat, R.id.right);
        Intent chosen = shadowOf(goodat).getResultIntent();
        shadowOf(logon).receiveResult(brands, Activity.RESULT_OK, chosen);
        // The first chosen name fills the first brand slot, and that slot becomes visible.
        assertEquals(chosen.getStringArrayListExtra("choicedName").get(0), text(logon, R.id.brand1));
        assertEquals(View.VISIBLE, logon.findViewById(R.id.brand1).getVisibility());
        assertTrue(logon.findViewById(R.id.logon).isEnabled());

        clickText(logon, "注册");
        settle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        JSONObject info = call(l -> Service.userInfo(app, l)).optJSONObject("data");
        // Type 01 is saved for the choice made above, along with the chosen city's name.
        assertEquals("01", info.optString("type"));
        assertEquals("上海市", info.optString("areaName"));
    }
}
