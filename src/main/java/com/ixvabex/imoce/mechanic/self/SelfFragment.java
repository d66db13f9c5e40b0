/*
 * Shows the signed-in user's avatar, nickname and gender icon on a profile page, and opens other
 * screens from its menu entries. onCreateView inflates the layout, binds click handlers through
 * xUtils, subscribes to EventBus and starts the first load behind a loading indicator. Each
 * UserEvent repeats the load, so the page follows login changes. loadData fetches the profile
 * asynchronously and clears the indicator once the data is applied or when no user is signed in.
 */
package com.ixvabex.imoce.mechanic.self;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.StrUtil;
import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.BaseFragment;
import com.ixvabex.imoce.MainActivity;
import com.ixvabex.imoce.mechanic.R;
import com.ixvabex.imoce.self.FeedbackActivity;
import com.ixvabex.imoce.user.UserEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.x;

public class SelfFragment extends BaseFragment<MainActivity> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragment = inflater.inflate(R.layout.fragment_self, container, false);
        // Injection must come after inflation, because the @Event methods below are wired to views
        // inside mFragment.
        x.view().inject(this, mFragment);
        // Registration here is paired with the unregister in onDestroyView, so each created view
        // holds exactly one subscription; EventBus rejects a second register of the same object.
        EventBus.getDefault().register(this);

        LoadIndicator.showLoading(mFragment);
        loadData();

        return mFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onEventMainThread(UserEvent event) {
        if (event != null)
            loadData();
    }

    /**
     * When signed in, the profile is requested and the views are filled from the callback. When
     * not signed in, the indicator is hidden at once and the views are left unchanged.
     */
    private void loadData() {
        if (Application.hasLogin(mActivity)) {
            Application.loadUserInfo(mActivity, new Application.OnUserInfoListener() {
                @Override
                public void onUserInfo(JSONObject userinfo) {
                    // getString throws when a key is absent. That skips the remaining fields but
                    // not hideLoading, because that call sits outside the try.
                    try {
                        Sketch.set_civ(mFragment, R.id.avatar, userinfo.getString("icon"), R.drawable.default_avatar);
                        Sketch.set_tv(mFragment, R.id.nickname, userinfo, "nickName");

                        // 0 = male, 1 = female, anything else = undisclosed
                        int gender = StrUtil.toInt(userinfo.getString("gender"));
                        if (gender == 0)
                            Sketch.set_iv(mFragment, R.id.gender, R.drawable.icon_male);
                        else if (gender == 1)
                            Sketch.set_iv(mFragment, R.id.gender, R.drawable.icon_female);
                        else
                            Sketch.set_iv(mFragment, R.id.gender, R.drawable.icon_secret);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    LoadIndicator.hideLoading(mFragment);
                }

                @Override
                public void onNoLogin() {
                    // Called when the profile request finds no login; the local session is dropped
                    // through Application.logout, and the loading indicator is left as it is.
                    Application.logout(mActivity);
                }
            });
        } else {
            LoadIndicator.hideLoading(mFragment);
        }
    }

    @Event(R.id.authentication)
    private void onAuthentication(View view) {
        Actions.startActivity(mActivity, AuthenticateActivity.class);
    }

    @Event(R.id.account)
    private void onAccount(View view) {
        Actions.startActivity(mActivity, AccountActivity.class);
    }

    @Event(R.id.goodat)
    private void onGoodat(View view) {
        Actions.startActivity(mActivity, GoodatActivity.class);
    }

    @Event(R.id.question)
    private void onQuestion(View view) {
        Actions.startActivity(mActivity, QuestionActivity.class);
    }

    @Event(R.id.feedback)
    private void onFeedback(View view) {
        Actions.startActivity(mActivity, FeedbackActivity.class);
    }

}
