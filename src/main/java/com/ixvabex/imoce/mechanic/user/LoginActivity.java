/*
 * Signs a technician in by phone number and SMS code, in one of two modes chosen by the "forLogon"
 * extra. doSendCode requests a code under a fresh request id and starts a 30-second resend
 * countdown on the button. doLogin checks the inputs and sends the number, the code and that same
 * id to either the registration or the plain login call. On success both modes store the session
 * through Application.afterLogin and finish with RESULT_OK. Plain login also opens MainActivity,
 * while registration may open LogonActivity to complete the profile.
 */
package com.ixvabex.imoce.mechanic.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Observers;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.User;
import com.ixvabex.imoce.mechanic.Application;
import com.ixvabex.imoce.mechanic.MainActivity;
import com.ixvabex.imoce.mechanic.R;
import com.ixvabex.imoce.utils.Utils;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * True when started for registration; it changes the button label and makes doLogin use
     * User.techLogon.
     */
    private boolean mForLogon = false;

    private TextView mCountdown = null;
    private Handler mCountdownHandler = new Handler();
    /**
     * Seconds left before a new code may be requested; the runnable below counts it down, and
     * other code resets it to stop or restart the count.
     */
    private int mCountdownNumber = 30;
    /**
     * Ticks once a second. With 30 set on send, the first tick shows 29 and later ticks show 28
     * down to 0. The tick after 0 reaches -1, restores the label, re-enables the button and stops
     * rescheduling, so the button stays disabled for about 30 seconds.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                mCountdownNumber--;
                if (mCountdownNumber < 0) {
                    mCountdown.setText("发送验证码");
                    mCountdown.setEnabled(true);
                } else {
                    mCountdown.setText("重新获取" + mCountdownNumber);
                    mCountdownHandler.postDelayed(this, 1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Generated anew on each code request and sent again with the login, so the login refers to
     * the most recent request.
     */
    private String mUuid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_login);

        mCountdown = findViewById(R.id.sendCode);
        Sketch.set_click(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.sendCode) {
                    doSendCode(v);
                } else if (v.getId() == R.id.login) {
                    doLogin(v);
                }
            }
        }, R.id.sendCode, R.id.login);

        mForLogon = getIntent().getBooleanExtra("forLogon", false);
        if (mForLogon)
            Sketch.set_tv(this, R.id.login, "下一步");

        setTitle("用户登录", true);
        Utils.setupStatusBar(this);

        TextView code = findViewById(R.id.code);
        // Pressing Done on the keyboard in the code field submits the form; returning false lets
        // the default editor handling run as well.
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    doLogin(v);
                return false;
            }
        });

        Observers.observeTv(this, R.id.mobile, new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the phone number cancels any running countdown. The button is re-enabled
                // now, and setting the count to 0 makes the next pending tick reach -1 and stop
                // the chain.
                mCountdown.setText("发送验证码");
                mCountdown.setEnabled(true);
                mCountdownNumber = 0;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes pending ticks so the runnable never touches this activity's views after it is
        // destroyed.
        mCountdownHandler.removeCallbacks(runnable);
        super.onDestroy();
    }

    private void doSendCode(View v) {
        final String mobile = Sketch.get_tv(this, R.id.mobile);
        if (StrUtil.isBlank(mobile)) {
            ToastEx.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
            return;
        }

        final Dialog waiting = Utility.showWait(this);
        mUuid = StrUtil.guid();
        User.sendCode(mUuid, mobile, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                ToastEx.makeText(LoginActivity.this, "验证码已发送，请查收短信！", Toast.LENGTH_SHORT).show();
                mCountdownNumber = 30;
                mCountdown.setEnabled(false);
                // The short delay makes the first tick, which shows 29, come almost at once.
                mCountdownHandler.postDelayed(runnable, 10);
                waiting.dismiss();

                // A "code" field in the response, when present, is filled into the code box; if it
                // is absent, that is ignored.
                try {
                    String code = result.getString("code");
                    Sketch.set_tv(LoginActivity.this, R.id.code, code);
                }catch (Exception ex){}
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(LoginActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    private void doLogin(View v) {
        final String mobile = Sketch.get_tv(this, R.id.mobile);
        String code = Sketch.get_tv(this, R.id.code);

        if (StrUtil.isBlank(mobile)) {
            ToastEx.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StrUtil.isBlank(code)) {
            ToastEx.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Registration mode; the "action" field in the response decides whether the profile form
        // follows.
        if (mForLogon) {
            final Dialog waiting = Utility.showWait(this);
            User.techLogon(mUuid, mobile, code, this, new JsonInvoke.OnResultListener() {
                @Override
                public void onOK(JSONObject result, Object tag) {
                    try {
                        String token = result.getString("token");
                        String userId = result.getString("id");
                        Application.afterLogin(LoginActivity.this, mobile, token, userId);

                        // "reg" opens LogonActivity, and any other action returns straight to the
                        // caller. getString throws if a key is missing, which skips the rest of
                        // this block, but the dismissal and finish below still run.
                        String action = result.getString("action");
                        if (action.equals("reg")) {
                            // Need to add user information.
                            Intent intent = new Intent(LoginActivity.this, LogonActivity.class);
                            startActivity(intent);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Reached whatever the parsing above did, so the caller always receives
                    // RESULT_OK after a successful call.
                    waiting.dismiss();
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onNG(int errCode, String reason) {
                    ToastEx.makeText(LoginActivity.this, reason, Toast.LENGTH_SHORT).show();
                    waiting.dismiss();
                }
            });
        } else {
            final Dialog waiting = Utility.showWait(this);
            User.techLogin(mUuid, mobile, code, this, new JsonInvoke.OnResultListener() {
                @Override
                public void onOK(JSONObject result, Object tag) {
                    try {
                        String token = result.getString("token");
                        String userId = result.getString("id");
                        Application.afterLogin(LoginActivity.this, mobile, token, userId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The main screen is started before this activity finishes, so it takes the
                    // place of the login screen.
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    waiting.dismiss();
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onNG(int errCode, String reason) {
                    ToastEx.makeText(LoginActivity.this, reason, Toast.LENGTH_SHORT).show();
                    waiting.dismiss();
                }
            });
        }
    }

}
