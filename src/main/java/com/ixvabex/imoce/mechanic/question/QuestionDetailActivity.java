package com.ixvabex.imoce.mechanic.question;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvabex.imoce.question.QuestionMessageActivity;

/**
 * Mechanic variant of the question detail screen. Its right title button opens
 * QuestionMessageActivity for this question with no answerId.
 */
public class QuestionDetailActivity extends com.ixvabex.imoce.question.QuestionDetailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("提问详情", true, "我来回答");
    }

    @Override
    public void doRight(View v) {
        Intent intent = new Intent(this, QuestionMessageActivity.class);
        intent.putExtra("questionId", mQuestionId);
        startActivity(intent);
    }
}
