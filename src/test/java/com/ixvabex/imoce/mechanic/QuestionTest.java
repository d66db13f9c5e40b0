/*
 * Tests the technician's question screens: the question detail, the answer conversation and the
 * filtered, paged list of answered questions. Each test signs in, launches one activity with
 * Intent extras, then checks the shown text, the list row counts and the Intent each button
 * starts. The expected counts (3, 10, 12, 4, 6) depend on the question data the signed-in account
 * receives. The checks after a send or a filter change are made only after settle().
 */
package com.ixvabex.imoce.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.mechanic.question.QuestionDetailActivity;
import com.ixvabex.imoce.mechanic.self.QuestionActivity;
import com.ixvabex.imoce.question.QuestionMessageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class QuestionTest extends AppTestCase {

    /**
     * Runs before each test, so every test starts signed in as TECH.
     */
    @Before
    public void signedIn() {
        signIn(TECH);
    }

    /**
     * Launches the conversation screen for one question; an answerId of 0 means no answer yet, so
     * the extra is left out.
     */
    private QuestionMessageActivity conversation(int questionId, int answerId) {
        Intent intent = new Intent(app, QuestionMessageActivity.class).putExtra("questionId", questionId);
        // For example, conversation(1, 101) sends both extras, while conversation(14, 0) sends
        // only questionId, which is the same shape of Intent the detail screen's button builds.
        if (answerId != 0)
            intent.putExtra("answerId", answerId);
        return launch(QuestionMessageActivity.class, intent);
    }

    /**
     * Assumes the list's adapter holds JSONObject items; any other item type throws
     * ClassCastException here.
     */
    private static JSONObject item(ListView list, int position) {
        return (JSONObject) list.getAdapter().getItem(position);
    }

    @Test
    public void detailShowsTheQuestionAndItsRightButtonOpensTheConversation() {
        QuestionDetailActivity detail = launch(QuestionDetailActivity.class,
                new Intent(app, QuestionDetailActivity.class).putExtra("questionId", 13));
        // The expected content and user name come from Service.questionDetail's "data" object
        // rather than from fixed strings; only the answer count is written literally.
        JSONObject question = call(l -> Service.questionDetail(13, app, l)).optJSONObject("data");
        assertEquals(question.optString("content"), text(detail, R.id.question));
        assertEquals(question.optString("userName"), text(detail, R.id.username));
        assertEquals("1个回答", text(detail, R.id.count));

        clickText(detail, "我来回答");
        Intent intent = nextStarted();
        assertEquals(QuestionMessageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(13, intent.getIntExtra("questionId", 0));
        // Without an answerId the conversation starts a new answer instead of opening an existing
        // one.
        assertFalse(intent.hasExtra("answerId"));
    }

    @Test
    public void conversationShowsTheAnswerAndSendsAReply() {
        QuestionMessageActivity conversation = conversation(1, 101);
        ListView list = conversation.findViewById(R.id.listView);
        assertEquals(3, list.getCount());
        // The content field is still empty, so the send is expected to be refused with a toast.
        click(conversation, R.id.send);
        assertEquals("请输入回答内容！", toast());

        type(conversation, R.id.content, "明天上午来店里检查。");
        click(conversation, R.id.send);
        // The new message is checked only after settle(): the row count grows from 3 to 4, the new
        // text is at index 3 and the input is cleared.
        settle();
        assertEquals(4, list.getCount());
        assertEquals("明天上午来店里检查。", item(list, 3).optString("content"));
        assertEquals("", text(conversation, R.id.content));
    }

    @Test
    public void theFirstReplyToAQuestionCreatesHisAnswer() {
        // Question 14 has no answer yet, so the list starts empty and the first send has to create
        // the answer.
        QuestionMessageActivity conversation = conversation(14, 0);
        ListView list = conversation.findViewById(R.id.listView);
        assertEquals(0, list.getCount());
        type(conversation, R.id.content, "先检查下摆臂胶套。");
        click(conversation, R.id.send);
        settle();
        assertEquals(1, list.getCount());

        // A second, fresh launch without answerId shows that the reply was stored, not only added
        // to the first screen's adapter.
        list = conversation(14, 0).findViewById(R.id.listView);
        assertEquals("先检查下摆臂胶套。", item(list, 0).optString("content"));
    }

    @Test
    public void answeredQuestionsAreFilteredAndPaged() {
        QuestionActivity questions = launch(QuestionActivity.class);
        ListView list = questions.findViewById(R.id.listView);
        assertEquals(10, list.getCount());
        // The negative offset pulls the list up to load the next page; going from 10 to 12 rows
        // means that page adds 2.
        pull(questions, -300);
        assertEquals(12, list.getCount());

        clickText(questions, "已采纳");
        settle();
        assertEquals(4, list.getCount());
        // The row is built through the adapter at position 0 so its child views can be checked
        // directly.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.adopted_panel).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.doAnswer).getVisibility());
        assertEquals(item(list, 0).optJSONObject("acceptContent").optString("content"), text(row, R.id.answer));

        clickText(questions, "待采纳");
        settle();
        assertEquals(6, list.getCount());
        row = list.getAdapter().getView(0, null, list);
        // The row's answer button opens the conversation for that row's question id; a click on
        // the row itself opens the detail screen instead.
        row.findViewById(R.id.doAnswer).performClick();
        Intent intent = nextStarted();
        assertEquals(QuestionMessageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(item(list, 0).optInt("id"), intent.getIntExtra("questionId", 0));
        list.performItemClick(row, 0, 0);
        assertEquals(QuestionDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anAnswerForAnEarlierFilterIsDropped() {
        QuestionActivity questions = launch(QuestionActivity.class);
        // Both filters are clicked before settle(), so both requests are still pending. The count
        // of 4 matches the second filter, which means the late response for the first filter must
        // not replace the list.
        clickText(questions, "待采纳");
        clickText(questions, "已采纳");
        settle();
        assertEquals(4, ((ListView) questions.findViewById(R.id.listView)).getCount());
    }
}
