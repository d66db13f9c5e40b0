package com.ixvabex.imoce.self;

import android.content.Intent;
import android.os.Bundle;

import com.dylan.common.utils.LoadIndicator;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.user.UserEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Profile screen base: loads the profile once the screen is built, and again after UpdateActivity
 * (request code 101) saved a field, which it also tells the other screens with a UserEvent.
 */
public abstract class AccountActivity extends BaseActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LoadIndicator.showLoading(this);
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            loadData();
            EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));
        }
    }

    protected abstract void loadData();
}
