// Stand-in for the com.dylan library (not available): pull-to-refresh / pull-to-load-more container for a PullableListView.
package com.dylan.uiparts.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PullToRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout layout);
        void onLoadMore(PullToRefreshLayout layout);
    }

    private enum State { IDLE, REFRESHING, LOADING }

    private TextView indicator;
    private final Runnable hideIndicator = () -> indicator.setVisibility(GONE);
    private OnRefreshListener listener;
    private boolean allowLoadmore = true;
    private State state = State.IDLE;
    private float downY;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        indicator = new TextView(context);
        indicator.setVisibility(GONE);
        addView(indicator);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setAllowLoadmore(boolean allowLoadmore) {
        this.allowLoadmore = allowLoadmore;
    }

    public void refreshFinish() {
        refreshFinish(0);
    }

    public void refreshFinish(int result) {
        finish(State.REFRESHING, result, "刷新失败");
    }

    public void loadmoreFinish() {
        loadmoreFinish(0);
    }

    public void loadmoreFinish(int result) {
        finish(State.LOADING, result, "加载失败");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        PullableListView list = findList();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && state == State.IDLE && list != null) {
            float dy = ev.getY() - downY;
            float threshold = 60 * getResources().getDisplayMetrics().density;
            if (dy > threshold && list.canPullDown()) {
                start(State.REFRESHING, "正在刷新...", Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            } else if (dy < -threshold && allowLoadmore && list.canPullUp()) {
                start(State.LOADING, "正在加载...", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private PullableListView findList() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof PullableListView) {
                return (PullableListView) getChildAt(i);
            }
        }
        return null;
    }

    private void start(State newState, String text, int gravity) {
        state = newState;
        removeCallbacks(hideIndicator);
        indicator.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        indicator.setText(text);
        indicator.setVisibility(VISIBLE);
        bringChildToFront(indicator);
        if (listener != null && newState == State.REFRESHING) {
            listener.onRefresh(this);
        } else if (listener != null) {
            listener.onLoadMore(this);
        }
    }

    private void finish(State expected, int result, String failText) {
        if (state == expected) {
            state = State.IDLE;
            if (result == 0) {
                hideIndicator.run();
            } else {
                indicator.setText(failText);
                postDelayed(hideIndicator, 1000);
            }
        }
    }
}
