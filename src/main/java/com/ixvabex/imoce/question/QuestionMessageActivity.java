package com.ixvabex.imoce.question;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conversation on the technician's answer to the question of extra questionId (extra answerId,
 * or his own answer when there is none), and where he writes to it. His first reply to a question
 * creates his answer.
 */
public class QuestionMessageActivity extends BaseActivity {

    private int mQuestionId = 0;
    private int mAnswerId = 0;
    private final ArrayList<JSONObject> mMessages = new ArrayList<>();
    private BaseAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_message);
        mQuestionId = getIntent().getIntExtra("questionId", 0);
        mAnswerId = getIntent().getIntExtra("answerId", 0);
        setTitle("回答提问", true);
        Utils.setupStatusBar(this);

        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mMessages.size();
            }

            @Override
            public Object getItem(int position) {
                return mMessages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(QuestionMessageActivity.this).inflate(R.layout.listitem_question_message, null);
                JSONObject message = mMessages.get(position);
                Sketch.set_civ(convertView, R.id.avatar, message.optString("img"), R.drawable.default_avatar);
                Sketch.set_tv(convertView, R.id.name, message, "userName");
                Sketch.set_tv(convertView, R.id.message, message, "content");
                Sketch.set_tv(convertView, R.id.time, Utils.formatDate(message.optLong("time")));
                return convertView;
            }
        };
        ((ListView) findViewById(R.id.listView)).setAdapter(mAdapter);

        LoadIndicator.showLoading(this);
        loadData();
    }

    private void loadData() {
        Service.answerMessages(mQuestionId, mAnswerId, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                QuestionDetailActivity.showQuestion(QuestionMessageActivity.this, result.optJSONObject("question"));
                mAnswerId = result.optInt("answerId");
                mMessages.clear();
                JSONArray datas = result.optJSONArray("data");
                for (int i = 0; i < datas.length(); ++i)
                    mMessages.add(datas.optJSONObject(i));
                mAdapter.notifyDataSetChanged();
                LoadIndicator.hideLoading(QuestionMessageActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(QuestionMessageActivity.this, reason, Toast.LENGTH_SHORT).show();
                LoadIndicator.hideLoading(QuestionMessageActivity.this);
            }
        });
    }

    public void doSend(View v) {
        String content = Sketch.get_tv(this, R.id.content).trim();
        if (StrUtil.isBlank(content)) {
            ToastEx.makeText(this, "请输入回答内容！", Toast.LENGTH_SHORT).show();
            return;
        }

        final Dialog waiting = Utility.showWait(this);
        Service.reply(mQuestionId, mAnswerId, content, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                Sketch.set_tv(QuestionMessageActivity.this, R.id.content, "");
                waiting.dismiss();
                loadData();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(QuestionMessageActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }
}
