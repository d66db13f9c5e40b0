package com.ixvabex.imoce.mechanic.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.JsonUtil;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseFragment;
import com.ixvabex.imoce.MainActivity;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.mechanic.R;
import com.ixvabex.imoce.mechanic.question.QuestionDetailActivity;
import com.ixvabex.imoce.question.MessageEvent;
import com.ixvabex.imoce.question.QuestionMessageActivity;
import com.ixvabex.imoce.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists unread messages page by page, with pull-to-refresh and load-more. Any MessageEvent,
 * including the one this screen posts on item click, reloads the list from page 1.
 */
public class MessageFragment extends BaseFragment<MainActivity> {

    private PullToRefreshLayout mRefreshView = null;
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;

    private int mPageIndex = 0;
    /**
     * Each full reload increments this value, so onOK drops pages asked for before the reload.
     */
    private int mLoadSequence = 0;
    private ArrayList<JSONObject> mMessages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragment = inflater.inflate(R.layout.fragment_message, container, false);

        setTitle("我的消息", false);

        initListView();

        LoadIndicator.showLoading(mFragment);

        loadData();

        // Registering here means the MessageEvent posted after a click reaches this fragment too,
        // so the list reloads once the item is marked read.
        EventBus.getDefault().register(this);

        return mFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onEventMainThread(MessageEvent event) {
        loadData();
    }

    private void initListView() {
        mRefreshView = mFragment.findViewById(R.id.refreshView);
        mListView = mFragment.findViewById(R.id.listView);

        mAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(mActivity);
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
                // Recycled rows are reused, so every field below is set again on each call.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_message_list, null);
                }
                try {
                    JSONObject message = mMessages.get(position);
                    Sketch.set_civ(convertView, R.id.avatar, message, "img");
                    String reason;
                    // pushType 2 is a recommended question, and anything else is a reply. The
                    // click handler branches on the same test, so the two must stay in step.
                    if (JsonUtil.intValue(message, "pushType") == 2) {
                        reason = "<html>推荐<b>" + JsonUtil.textValue(message, "msgFrom") + "</b>的问题给你：</html>";
                    } else
                        reason = "<html><b>" + JsonUtil.textValue(message, "msgFrom") + "</b>回复了你的消息：</html>";
                    ((TextView) convertView.findViewById(R.id.name)).setText(Html.fromHtml(reason));

                    Sketch.set_tv(convertView, R.id.last, message, "content");
                    Sketch.set_tv(convertView, R.id.count, message, "count", "0");
                    // getLong throws when "time" is absent. Because this is the last step, the
                    // fields above are already set when that happens.
                    Sketch.set_tv(convertView, R.id.time, Utils.formatDate(message.getLong("time")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return convertView;
            }
        };

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject message = (JSONObject)parent.getAdapter().getItem(position);
                    // A recommended question (pushType 2) may carry no "answerId"; it then reads 0.
                    int questionId = message.getInt("questionId");
                    int answerId = message.optInt("answerId");
                    if (JsonUtil.intValue(message, "pushType") == 2) {
                        Intent intent = new Intent(mActivity, QuestionDetailActivity.class);
                        intent.putExtra("questionId", questionId);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(mActivity, QuestionMessageActivity.class);
                        intent.putExtra("questionId", questionId);
                        intent.putExtra("answerId", answerId);
                        startActivity(intent);
                    }
                    // The read mark is sent without a listener and not awaited. The MessageEvent
                    // posted next triggers a full reload.
                    Service.setRead(questionId, answerId, mActivity, null);
                    EventBus.getDefault().post(new MessageEvent());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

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

    /**
     * The list is cleared and the index reset before the request, so loadMore's pre-increment asks
     * for page 1.
     */
    private void loadData() {
        mMessages.clear();
        mPageIndex = 0;
        ++mLoadSequence;
        mAdapter.notifyDataSetChanged();
        mRefreshView.setAllowLoadmore(true);
        loadMore();
    }

    private void loadMore() {
        // mPageIndex holds the last page requested. It is incremented before the call and
        // decremented again in onNG.
        Service.unreadMessage(++mPageIndex, mActivity, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                if ((Integer) tag != mLoadSequence)
                    return;
                try {
                    JSONObject page = result.getJSONObject("page");
                    int maxPage = page.getInt("maxPage");
                    // Once the last page is reached, load-more is turned off. Only loadData turns
                    // it back on.
                    if (mPageIndex >= maxPage) {
                        mRefreshView.setAllowLoadmore(false);
                    }

                    JSONArray datas = result.getJSONArray("data");
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject data = datas.getJSONObject(i);
                        mMessages.add(data);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // This runs even when parsing threw, so both pull indicators and the loading view
                // always finish.
                mAdapter.notifyDataSetChanged();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                Sketch.set_visible(mFragment, R.id.nothing, mMessages.size() == 0);
                LoadIndicator.hideLoading(mFragment);
            }
            @Override
            public void onNG(int errCode, String reason) {
                if (errCode != -2)
                    ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
                Sketch.set_visible(mFragment, R.id.nothing, mMessages.size() == 0);
                // the requested page failed, so step back to retry it next time
                --mPageIndex;
                mAdapter.notifyDataSetChanged();
                mRefreshView.loadmoreFinish(1);
                mRefreshView.refreshFinish(1);
                LoadIndicator.hideLoading(mFragment);
            }
        }, mLoadSequence);
    }

}
