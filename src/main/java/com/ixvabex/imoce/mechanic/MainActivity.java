package com.ixvabex.imoce.mechanic;

import android.content.Intent;
import android.os.Bundle;

import com.ixvabex.imoce.mechanic.message.MessageFragment;
import com.ixvabex.imoce.mechanic.self.SelfFragment;
import com.ixvabex.imoce.mechanic.user.TipsActivity;

/**
 * The launcher: the tips screen while nobody is signed in, otherwise the tabs 消息 and 我的.
 */
public class MainActivity extends com.ixvabex.imoce.MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Application.hasLogin(this)) {
            startActivity(new Intent(this, TipsActivity.class));
            finish();
            return;
        }

        addTab("消息", new MessageFragment());
        addTab("我的", new SelfFragment());
        showTab(0);
    }
}
