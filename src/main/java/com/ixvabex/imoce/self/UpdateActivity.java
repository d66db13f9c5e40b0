/*
 * Shows one editable text field filled from the launching intent, and when the title bar's right
 * button is pressed it sends the trimmed text to Service.updateUserInfo under the key the intent
 * named. onCreate must run before doRight because it stores that key. A success closes the screen
 * with RESULT_OK; a refusal shows the server's reason as a toast and leaves the screen open for
 * another try.
 */
package com.ixvabex.imoce.self;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.utils.Utils;

import org.json.JSONObject;

/**
 * Edits one profile field (extras title, hint, key, value, multiLine); the right button saves it
 * and returns RESULT_OK.
 */
public class UpdateActivity extends BaseActivity {

    /**
     * Field name sent with the update; it stays null when the intent carries no key extra.
     */
    private String mKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_update);
        setTitle(getIntent().getStringExtra("title"), true, "保存");
        Utils.setupStatusBar(this);

        mKey = getIntent().getStringExtra("key");
        EditText value = findViewById(R.id.value);
        value.setHint(getIntent().getStringExtra("hint"));
        // A missing multiLine extra reads as false, so the field is single-line unless the caller
        // asks for more lines.
        value.setSingleLine(!getIntent().getBooleanExtra("multiLine", false));
        value.setText(getIntent().getStringExtra("value"));
    }

    @Override
    public void doRight(View v) {
        // Both callbacks dismiss this dialog, so it closes whether the update succeeds or is
        // refused.
        final Dialog waiting = Utility.showWait(this);
        Service.updateUserInfo(mKey, Sketch.get_tv(this, R.id.value).trim(), this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                waiting.dismiss();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(UpdateActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }
}
