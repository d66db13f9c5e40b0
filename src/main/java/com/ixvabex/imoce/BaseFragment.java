package com.ixvabex.imoce;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

public class BaseFragment<T extends Activity> extends Fragment {

    protected View mFragment = null;
    protected T mActivity = null;

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (T) context;
    }

    public void setTitle(String title, boolean back) {
        BaseActivity.fillTitle(mFragment, title, back, null, mActivity);
    }
}
