package com.ixvabex.imoce.api;

import android.content.Context;

import com.ixvabex.imoce.api.JsonInvoke.OnResultListener;

import java.util.ArrayList;

import org.json.JSONArray;

public class Service {

    public static void unreadMessage(int page, Context context, OnResultListener listener, Object tag) {
        JsonInvoke.post(context, "message/unread", listener, tag, "page", page);
    }

    public static void setRead(int questionId, int answerId, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "message/setRead", listener, null, "questionId", questionId, "answerId", answerId);
    }

    /**
     * Registration's work type and city.
     */
    public static void updateUserInfo(int workType, int areaCode, String areaName, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "user/update", listener, null, "type", String.format("%02d", workType),
                "areaId", areaCode, "areaName", areaName);
    }

    public static void updateUserInfo(int stationId, String stationName, String stationAddr, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "user/update", listener, null, "storeId", stationId, "storeName", stationName,
                "storeAddress", stationAddr);
    }

    public static void updateUserInfo(int areaId, String areaName, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "user/update", listener, null, "areaId", areaId, "areaName", areaName);
    }

    public static void updateUserInfo(String key, String value, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "user/update", listener, null, key, value);
    }

    public static void updateUserInfo(String key, int value, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "user/update", listener, null, key, value);
    }

    public static void userInfo(Context context, OnResultListener listener) {
        JsonInvoke.post(context, "user/info", listener, null);
    }

    public static void techTakeinQuestions(int page, Context context, OnResultListener listener, Object tag) {
        JsonInvoke.post(context, "question/takein", listener, tag, "page", page);
    }

    public static void techTakeinPendingQuestions(int page, Context context, OnResultListener listener, Object tag) {
        JsonInvoke.post(context, "question/takeinPending", listener, tag, "page", page);
    }

    public static void techTakeinFinishedQuestions(int page, Context context, OnResultListener listener, Object tag) {
        JsonInvoke.post(context, "question/takeinFinished", listener, tag, "page", page);
    }

    public static void techTakeinAdoptedQuestions(int page, Context context, OnResultListener listener, Object tag) {
        JsonInvoke.post(context, "question/takeinAdopted", listener, tag, "page", page);
    }

    public static void questionDetail(int questionId, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "question/detail", listener, null, "id", questionId);
    }

    /**
     * The conversation on an answer; answerId 0 means the technician's own answer to the question.
     */
    public static void answerMessages(int questionId, int answerId, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "answer/messages", listener, null, "questionId", questionId, "answerId", answerId);
    }

    /**
     * answerId 0 creates the technician's answer to the question on his first reply.
     */
    public static void reply(int questionId, int answerId, String content, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "answer/reply", listener, null, "questionId", questionId, "answerId", answerId,
                "content", content);
    }

    public static void brandList(Context context, OnResultListener listener) {
        JsonInvoke.post(context, "brand/list", listener, null);
    }

    public static void myModels(Context context, OnResultListener listener) {
        JsonInvoke.post(context, "brand/mine", listener, null);
    }

    public static void addMyBrand(int brandId, String name, String image, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "brand/add", listener, null, "brandId", brandId, "name", name, "image", image);
    }

    public static void delMyBrand(int choiceId, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "brand/del", listener, null, "id", choiceId);
    }

    public static void stationList(Context context, OnResultListener listener) {
        JsonInvoke.post(context, "station/list", listener, null);
    }

    public static void feedback(String content, Context context, OnResultListener listener) {
        JsonInvoke.post(context, "feedback/send", listener, null, "content", content);
    }

    public static void certify(String realname, String pid, String pidImageUrl, ArrayList<String> imageUrls,
                               Context context, OnResultListener listener) {
        JsonInvoke.post(context, "tech/certify", listener, null, "realname", realname, "pid", pid,
                "pidImage", pidImageUrl, "images", new JSONArray(imageUrls).toString());
    }

    public static void userTech(Context context, OnResultListener listener) {
        JsonInvoke.post(context, "tech/info", listener, null);
    }
}
