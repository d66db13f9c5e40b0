package com.ixvabex.imoce.self;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.utils.Utils;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_feedback);
        setTitle("意见反馈", true);
        Utils.setupStatusBar(this);
    }

    public void doSend(View v) {
        String content = Sketch.get_tv(this, R.id.content).trim();
        if (StrUtil.isBlank(content)) {
            ToastEx.makeText(this, "请输入反馈内容！", Toast.LENGTH_SHORT).show();
            return;
        }

        final Dialog waiting = Utility.showWait(this);
        Service.feedback(content, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                ToastEx.makeText(FeedbackActivity.this, "感谢你的反馈！", Toast.LENGTH_SHORT).show();
                waiting.dismiss();
                finish();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(FeedbackActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }
}
