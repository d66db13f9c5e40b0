/*
 * Offers login and registration entry points, both of which start LoginActivity for a result, and
 * closes itself once that activity returns RESULT_OK. The back key needs a second press within two
 * seconds to close it.
 */
package com.ixvabex.imoce.mechanic.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ixvabex.imoce.mechanic.R;

public class TipsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_tips);
    }

    long waitTime = 2000;
    long touchTime = 0;

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // touchTime starts at 0, so the first press always shows the warning. For example, a press
        // at t followed by another at t+1500 ms finishes; a second press at t+2500 ms warns again
        // and restarts the window.
        if ((currentTime - touchTime) >= waitTime) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            touchTime = currentTime;
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RequestCode_Logon && resultCode == RESULT_OK)
            finish();
    }

    private static final int RequestCode_Logon = 100;

    public void doLogon(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        // Both buttons share one request code; only this extra tells LoginActivity to run in
        // registration mode.
        intent.putExtra("forLogon", true);
        startActivityForResult(intent, RequestCode_Logon);
    }

    public void doLogin(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, RequestCode_Logon);
    }

}
