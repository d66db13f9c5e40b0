package com.ixvabex.imoce.api;

import android.content.Context;

public class User {

    public static void sendCode(String uuid, String mobile, Context context, JsonInvoke.OnResultListener listener) {
        JsonInvoke.post(context, "user/sendCode", listener, null, "uuid", uuid, "mobile", mobile);
    }

    public static void techLogin(String uuid, String mobile, String code, Context context, JsonInvoke.OnResultListener listener) {
        JsonInvoke.post(context, "user/techLogin", listener, null, "uuid", uuid, "mobile", mobile, "code", code);
    }

    public static void techLogon(String uuid, String mobile, String code, Context context, JsonInvoke.OnResultListener listener) {
        JsonInvoke.post(context, "user/techLogon", listener, null, "uuid", uuid, "mobile", mobile, "code", code);
    }
}
