package com.ixvabex.imoce.question;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.utils.Utils;

import org.json.JSONObject;

/**
 * Shows the question of extra questionId: asker, car, content, time and answer count.
 */
public class QuestionDetailActivity extends BaseActivity {

    protected int mQuestionId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        mQuestionId = getIntent().getIntExtra("questionId", 0);
        setTitle("提问详情", true);
        Utils.setupStatusBar(this);

        LoadIndicator.showLoading(this);
        Service.questionDetail(mQuestionId, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                showQuestion(QuestionDetailActivity.this, result.optJSONObject("data"));
                LoadIndicator.hideLoading(QuestionDetailActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(QuestionDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    static void showQuestion(Activity activity, JSONObject question) {
        Sketch.set_civ(activity, R.id.avatar, question.optString("icon"), R.drawable.default_avatar);
        Sketch.set_tv(activity, R.id.username, question, "userName");
        Sketch.set_tv(activity, R.id.model, question, "carName");
        Sketch.set_tv(activity, R.id.question, question, "content");
        Sketch.set_tv(activity, R.id.time, Utils.formatDate(question.optLong("time")));
        Sketch.set_tv(activity, R.id.count, question.optInt("answerCount") + "个回答");
    }
}
