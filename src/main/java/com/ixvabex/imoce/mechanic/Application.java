package com.ixvabex.imoce.mechanic;

import android.content.Context;

public class Application extends com.ixvabex.imoce.Application {

    public static void afterLogin(Context context, String mobile, String token, String userId) {
        session(context).edit()
                .putString("mobile", mobile)
                .putString("token", token)
                .putString("userId", userId)
                .apply();
    }
}
