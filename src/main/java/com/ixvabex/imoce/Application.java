package com.ixvabex.imoce;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dylan.common.utils.StrUtil;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;

import org.json.JSONObject;
import org.xutils.x;

/**
 * Holds the signed-in session (mobile, token and user id) in the app's preferences, so that it
 * outlives a restart.
 */
public class Application extends android.app.Application {

    public interface OnUserInfoListener {
        void onUserInfo(JSONObject userinfo);

        void onNoLogin();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }

    public static SharedPreferences session(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static boolean hasLogin(Context context) {
        return StrUtil.isNotBlank(session(context).getString("token", null));
    }

    /**
     * Answers the user's data from the server, or onNoLogin when the server no longer knows the
     * session. Any other failure shows its reason and answers an empty object.
     */
    public static void loadUserInfo(final Context context, final OnUserInfoListener listener) {
        Service.userInfo(context, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                listener.onUserInfo(result.optJSONObject("data"));
            }

            @Override
            public void onNG(int errCode, String reason) {
                if (errCode == -100) {
                    listener.onNoLogin();
                } else {
                    ToastEx.makeText(context, reason, Toast.LENGTH_SHORT).show();
                    listener.onUserInfo(new JSONObject());
                }
            }
        });
    }

    /**
     * Forgets the session and starts the app's launcher afresh, which shows the tips screen.
     */
    public static void logout(Context context) {
        session(context).edit().clear().apply();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
