/*
 * Shows a paged, pull-to-refresh list of questions from one of four server queries (all, pending,
 * finished, adopted), chosen by the filter handlers. loadData resets the list and page counter and
 * bumps a sequence number, then loadMore requests the next page with that number as the tag. The
 * shared listener appends only replies whose tag still matches, so a late reply from before a
 * refresh or filter change is dropped. Tapping a row opens its detail screen, and the answer
 * button, shown only on rows without an adopted answer, opens the message screen for that
 * question.
 */
package com.ixvabex.imoce.mechanic.self;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.mechanic.R;
import com.ixvabex.imoce.mechanic.question.QuestionDetailActivity;
import com.ixvabex.imoce.question.QuestionMessageActivity;
import com.ixvabex.imoce.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class QuestionActivity extends BaseActivity {
    /**
     * Filter codes kept in mQuestionType; loadMore maps each to its own Service query.
     */
    private final static int QuestionType_All = 0;
    private final static int QuestionType_Pending = 1;
    private final static int QuestionType_Finished = 2;
    private final static int QuestionType_Adopted = 3;

    @ViewInject(R.id.refreshView)
    private PullToRefreshLayout mRefreshView = null;
    @ViewInject(R.id.listView)
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;

    /**
     * Last page number requested; loadMore pre-increments it, so the first request after a reset
     * asks for page 1.
     */
    private int mPageIndex = 0;
    private ArrayList<JSONObject> mQuestions = new ArrayList<JSONObject>();

    /**
     * One listener serves every page request of every filter, which is why replies are matched by
     * their sequence tag.
     */
    private JsonInvoke.OnResultListener mOnResultListener = new JsonInvoke.OnResultListener() {
        @Override
        public void onOK(JSONObject result, Object tag) {
            final int sequence = (Integer)tag;
            // ignore responses that belong to an earlier load
            if (sequence == mLoadDataSequence) {
                try {
                    final JSONObject page = result.getJSONObject("page");
                    final int maxPage = page.getInt("maxPage");
                    // Load-more is turned off once the requested page reaches maxPage, e.g. with
                    // maxPage 3 after page 3 arrives; loadData turns it back on.
                    if (mPageIndex >= maxPage) {
                        mRefreshView.setAllowLoadmore(false);
                    }
                    final JSONArray datas = result.getJSONArray("data");
                    for (int i = 0; i < datas.length(); ++i) {
                        final JSONObject data = datas.getJSONObject(i);
                        mQuestions.add(data);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mAdapter.notifyDataSetChanged();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(QuestionActivity.this);
            }
        }

        @Override
        public void onNG(int errCode, String reason) {
            // A failed page is rolled back so the next load-more asks for the same page again;
            // error code -2 fails without a toast.
            if (errCode != -2) {
                ToastEx.makeText(QuestionActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
            mPageIndex -= 1;
            // Both finish calls get 1 here where onOK calls them without an argument, so the pull
            // layout ends in its failure state.
            mRefreshView.loadmoreFinish(1);
            mRefreshView.refreshFinish(1);
            LoadIndicator.hideLoading(QuestionActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_question);
        x.view().inject(this);
        setTitle("我回答的提问", true);

        initListView();
        LoadIndicator.showLoading(this);
        loadData();
    }

    private void initListView() {
        mRefreshView = findViewById(R.id.refreshView);
        mListView = findViewById(R.id.listView);
        mAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(QuestionActivity.this);
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_question_item_home, null);
                    // The answer click listener is attached only once per inflated row and reads
                    // the question from the button's tag, which is reset on every bind, so a
                    // recycled row answers its current question.
                    Sketch.set_click(convertView, R.id.doAnswer, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final JSONObject question = (JSONObject)v.getTag();
                            answerQuestion(question);
                        }
                    });
                }
                try {
                    final JSONObject question = mQuestions.get(position);
                    Sketch.set_tag(convertView, R.id.doAnswer, question);
                    Sketch.set_tv(convertView, R.id.username, question, "userName");
                    Sketch.set_civ(convertView, R.id.avatar, question, "icon");
                    Sketch.set_tv(convertView, R.id.model, question, "carName");
                    Sketch.set_tv(convertView, R.id.question, question, "content");
                    Sketch.set_tv(convertView, R.id.count, question, "answerCount");
                    long time = 0;
                    // The date comes from "time" when present and from "lastTime" otherwise.
                    if (question.has("time")) {
                        time = question.getLong("time");
                    } else {
                        time = question.getLong("lastTime");
                    }
                    Sketch.set_tv(convertView, R.id.time, Utils.formatDate(time));
                    // Any "accept" value other than "F" counts as adopted: the adopted answer
                    // panel is shown and the answer button hidden.
                    boolean adopted = !question.getString("accept").equals("F");
                    Sketch.set_visible(convertView, adopted, R.id.adopted_panel);
                    Sketch.set_visible(convertView, !adopted, R.id.doAnswer);

                    if (adopted) {
                        // Only adopted questions are expected to carry "acceptContent"; a missing
                        // field throws and is logged, leaving the rest of the row as already set.
                        final JSONObject acceptContent = question.getJSONObject("acceptContent");
                        Sketch.set_tv(convertView, R.id.answerUser, acceptContent, "userName");
                        Sketch.set_civ(convertView, R.id.answerAvatar, acceptContent, "img");
                        Sketch.set_tv(convertView, R.id.answer, acceptContent, "content");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return mQuestions.get(position);
            }

            @Override
            public int getCount() {
                return mQuestions.size();
            }
        };
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Item ids are always 0, so the question is read through getItem to get its
                    // "id".
                    final JSONObject question = (JSONObject)parent.getAdapter().getItem(position);
                    Intent intent = new Intent(QuestionActivity.this, QuestionDetailActivity.class);
                    intent.putExtra("questionId", question.getInt("id"));
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Pull-down reloads from page 1 of the current filter; pull-up appends the next page.
        mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                loadData();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                loadMore();
            }
        });
    }

    private void answerQuestion(final JSONObject question) {
        try {
            Intent intent = new Intent(this, QuestionMessageActivity.class);
            intent.putExtra("questionId", question.getInt("id"));
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int mLoadDataSequence = 0;
    /**
     * The order matters: the list is emptied and redrawn before the request, and the sequence is
     * bumped before loadMore so the new request carries the new number and older replies no longer
     * match.
     */
    private void loadData() {
        mPageIndex = 0;
        mQuestions.clear();
        mAdapter.notifyDataSetChanged();
        mRefreshView.setAllowLoadmore(true);
        ++mLoadDataSequence;
        loadMore();
    }

    /**
     * Only requests the next page of the current filter; it does not clear the list, so each reply
     * is appended after the earlier pages.
     */
    private void loadMore() {
        if (mQuestionType == QuestionType_All) {
            // The sequence travels as the tag; onOK casts it back to Integer.
            Service.techTakeinQuestions(++mPageIndex, this, mOnResultListener, mLoadDataSequence);
        } else if (mQuestionType == QuestionType_Pending) {
            Service.techTakeinPendingQuestions(++mPageIndex, this, mOnResultListener, mLoadDataSequence);
        } else if (mQuestionType == QuestionType_Finished) {
            Service.techTakeinFinishedQuestions(++mPageIndex, this, mOnResultListener, mLoadDataSequence);
        } else if (mQuestionType == QuestionType_Adopted) {
            Service.techTakeinAdoptedQuestions(++mPageIndex, this, mOnResultListener, mLoadDataSequence);
        }
    }

    private int mQuestionType = QuestionType_All;
    /**
     * Choosing the filter already shown does nothing; a new filter triggers a full reload.
     */
    private void changeQuestionType(int questionType) {
        if (questionType != mQuestionType) {
            mQuestionType = questionType;
            loadData();
        }
    }

    /**
     * Each filter handler takes a View so it can serve as a click handler, and only switches
     * mQuestionType through changeQuestionType.
     */
    public void doAll(View v) {
        changeQuestionType(QuestionType_All);
    }

    public void doPending(View v) {
        changeQuestionType(QuestionType_Pending);
    }

    public void doFinished(View v) {
        changeQuestionType(QuestionType_Finished);
    }

    public void doAdopted(View v) {
        changeQuestionType(QuestionType_Adopted);
    }
}
