/*
 * Checks the message list on the main screen. It covers the first page of ten, paging by pulling
 * up at the end, refreshing by pulling down at the top, and opening a message according to its
 * pushType. It also covers recovery from a failed page and the empty view. Each test signs in,
 * launches MainActivity and reads rows through the list adapter, whose items are the server's JSON
 * objects.
 */
package com.ixvabex.imoce.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixvabex.imoce.mechanic.question.QuestionDetailActivity;
import com.ixvabex.imoce.question.QuestionMessageActivity;

import org.json.JSONObject;
import org.junit.Test;

import server.ApiServer;

public class MessageTest extends AppTestCase {

    private MainActivity main;
    private ListView list;

    private void open(String mobile) {
        signIn(mobile);
        main = launch(MainActivity.class);
        list = main.findViewById(R.id.listView);
    }

    private void pull(int dy) {
        pull(main, dy);
    }

    /**
     * Rows are read as the adapter's JSON items, so server fields can be compared with what the
     * row view shows.
     */
    private JSONObject row(int position) {
        return (JSONObject) list.getAdapter().getItem(position);
    }

    /**
     * Returns the first row with the given pushType; if no row has it, the loop runs past the last
     * row.
     */
    private int find(int pushType) {
        int position = 0;
        while (row(position).optInt("pushType") != pushType)
            ++position;
        return position;
    }

    @Test
    public void messagesArePagedAndAClickedOneIsReadAndLeavesTheList() {
        open(TECH);
        // A page holds ten messages and the server has twelve for this user, so the list goes 10,
        // then 12, stays at 12 on the second pull at the end, and drops back to 10 on a pull at
        // the top.
        assertEquals(10, list.getCount());
        assertEquals(row(3).optString("content"), text(list.getAdapter().getView(3, null, list), R.id.last));

        pull(-300);
        assertEquals(12, list.getCount());
        pull(-300);
        assertEquals(12, list.getCount());
        pull(300);
        assertEquals(10, list.getCount());

        // pushType 1 marks a reply; its row text and the screen it opens are checked below.
        int position = find(1);
        JSONObject reply = row(position);
        View view = list.getAdapter().getView(position, null, list);
        assertTrue(text(view, R.id.name).contains("回复了你的消息"));
        // Opening the reply marks it read on the server, so after reloading both pages the list
        // has 12 - 1 = 11 rows and the opened message is not among them.
        list.performItemClick(view, position, 0);
        Intent intent = nextStarted();
        assertEquals(QuestionMessageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(reply.optInt("answerId"), intent.getIntExtra("answerId", 0));
        settle();
        pull(-300);
        assertEquals(11, list.getCount());
        for (int i = 0; i < list.getCount(); ++i)
            assertTrue(row(i).optInt("id") != reply.optInt("id"));
    }

    @Test
    public void aRecommendedQuestionOpensItsDetail() {
        open(TECH);
        // pushType 2 marks a recommended question, and clicking it opens the question detail with
        // the row's questionId.
        int position = find(2);
        View view = list.getAdapter().getView(position, null, list);
        assertTrue(text(view, R.id.name).contains("推荐"));
        int questionId = row(position).optInt("questionId");
        list.performItemClick(view, position, 0);
        Intent intent = nextStarted();
        assertEquals(QuestionDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(questionId, intent.getIntExtra("questionId", 0));
    }

    @Test
    public void aFailedPageIsAskedForAgain() {
        open(TECH);
        // Resetting the server drops the session, so the next page call is refused and the ten
        // rows already shown stay.
        ApiServer.reset();
        pull(-300);
        assertEquals("登录已失效，请重新登录", toast());
        assertEquals(10, list.getCount());
        // After signing in again, the same pull loads the second page and the list reaches 12, so
        // the failed page was not counted as loaded.
        signIn(TECH);
        pull(-300);
        assertEquals(12, list.getCount());
    }

    @Test
    public void theEmptyViewShowsWithoutMessages() {
        // This mobile has no messages on the server.
        open("13900000009");
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nothing).getVisibility());
    }
}
