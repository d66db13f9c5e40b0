package com.ixvabex.imoce.mechanic.self;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.common.ChoiceStationActivity;
import com.ixvabex.imoce.mechanic.R;
import com.ixvabex.imoce.self.UpdateActivity;
import com.ixvabex.imoce.user.UserEvent;
import com.ixvabex.imoce.utils.Utils;
import com.ixvabex.imoce.views.AreaChoiceDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xutils.x;

/**
 * Profile screen. Each edit is sent to the server first, and the shown value changes only in onOK.
 * On failure a toast appears and any choice popup stays open for another try.
 */
public class AccountActivity extends com.ixvabex.imoce.self.AccountActivity {

    /**
     * Kept distinct from 101, which doNickname and doMotto use. Results with other codes are only
     * passed to super.
     */
    private static final int RequestCode_Station = 111;

    private Dialog mAreaChoiceDialog = null;

    private String mNickName = null;
    private String mMotto = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_account);
        x.view().inject(this);

        setTitle("个人资料", true);

        Utils.setupStatusBar(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns without RESULT_OK and may return null data, so both are
        // checked before the extras are read.
        if (requestCode == RequestCode_Station && resultCode == RESULT_OK && data != null) {
            // A missing stationId extra arrives as 0.
            int stationId = data.getIntExtra("stationId", 0);
            String stationName = data.getStringExtra("stationName");
            String stationAddr = data.getStringExtra("stationAddr");
            modifyStation(stationId, stationName, stationAddr);
        }
    }

    private void modifyStation(final int stationId, final String stationName, final String stationAddr) {
        // The wait dialog is dismissed in both callbacks. Each new edit shows its own.
        final Dialog waiting = Utility.showWait(AccountActivity.this);
        Service.updateUserInfo(stationId, stationName, stationAddr, AccountActivity.this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                Sketch.set_tv(AccountActivity.this, R.id.station, stationName);
                Sketch.set_tv(AccountActivity.this, R.id.address, stationAddr);
                waiting.dismiss();
            }
            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(AccountActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    public void doNickname(View v) {
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.putExtra("title", "修改昵称");
        intent.putExtra("hint", "请输入新昵称");
        intent.putExtra("key", "nickname");
        intent.putExtra("value", mNickName);
        startActivityForResult(intent, 101);
    }

    public void doGender(View v) {
        final Dialog dialog = Utils.createDialog(this, R.layout.dialog_choice_gender, null, new int[] {
                R.id.male, R.id.female, R.id.secret
        }, new Utils.OnDialogItemClickedListener() {
            @Override
            public void onClick(Dialog dialog, View contentView, View clickedView) {
                switch (clickedView.getId()) {
                    case R.id.male:
                        modifyGender(0, dialog);
                        break;
                    case R.id.female:
                        modifyGender(1, dialog);
                        break;
                    case R.id.secret:
                        modifyGender(2, dialog);
                        break;
                }
            }
        }, Utility.screenWidth(this) - Utility.dip2px(this, 40));
        dialog.setCancelable(true);
        dialog.show();
    }

    public void doArea(View v) {
        // The dialog is built once and reused, so its listener is set only on the first call.
        if (mAreaChoiceDialog == null) {
            mAreaChoiceDialog = new AreaChoiceDialog(this).setListener(new AreaChoiceDialog.OnAreaChoicedListener() {
                @Override
                public void onChoiced(int code, final String areaName) {
                    modifyArea(code, areaName);
                }
            });
        }
        mAreaChoiceDialog.show();
    }

    private void modifyArea(final int areaId, final String areaName) {
        final Dialog waiting = Utility.showWait(AccountActivity.this);
        Service.updateUserInfo(areaId, areaName, AccountActivity.this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                Sketch.set_tv(AccountActivity.this, R.id.area, areaName);
                waiting.dismiss();
            }
            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(AccountActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    private void modifyGender(final int gender, final Dialog popup) {
        final Dialog waiting = Utility.showWait(AccountActivity.this);
        // Two-digit zero padding, for example gender 1 is sent as "01". loadData turns it back
        // into a number with StrUtil.toInt.
        String value = String.format("%02d", gender);
        Service.updateUserInfo("gender", value, AccountActivity.this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                setGender(gender);
                // Gender, work type and experience post a UserEvent on success. Nickname is not
                // changed here, and area and station post none.
                EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));
                popup.dismiss();
                waiting.dismiss();
            }
            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(AccountActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    private void setGender(int gender) {
        String sgender;
        // Any value other than 0 or 1, including 2 from the "secret" button, shows the secret
        // label.
        switch (gender) {
            case 0:
                sgender = "男";
                break;
            case 1:
                sgender = "女";
                break;
            default:
                sgender = "保密";
                break;
        }
        Sketch.set_tv(this, R.id.gender, sgender);
    }

    public void doWork(View v) {
        final Dialog dialog = Utils.createDialog(this, R.layout.dialog_choice_work, null, new int[] {
                R.id.repair, R.id.face, R.id.trade
        }, new Utils.OnDialogItemClickedListener() {
            @Override
            public void onClick(Dialog dialog, View contentView, View clickedView) {
                switch (clickedView.getId()) {
                    case R.id.repair:
                        modifyWork(0, dialog);
                        break;
                    case R.id.face:
                        modifyWork(1, dialog);
                        break;
                    case R.id.trade:
                        modifyWork(2, dialog);
                        break;
                }
            }
        }, Utility.screenWidth(this) - Utility.dip2px(this, 40));
        dialog.setCancelable(true);
        dialog.show();
    }

    private void modifyWork(final int type, final Dialog popup) {
        final Dialog waiting = Utility.showWait(AccountActivity.this);
        // Same padding as gender, for example type 2 is sent as "02".
        String value = String.format("%02d", type);
        Service.updateUserInfo("type", value, AccountActivity.this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                setWorkType(type);
                EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));
                popup.dismiss();
                waiting.dismiss();
            }
            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(AccountActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    private void setWorkType(int type) {
        String stype;
        // The default covers 2 and any unexpected value, so a bad server value still shows the
        // third label.
        switch (type) {
            case 0:
                stype = "汽修技师";
                break;
            case 1:
                stype = "美容技师";
                break;
            default:
                stype = "二手车交易顾问";
                break;
        }
        Sketch.set_tv(this, R.id.work, stype);
    }

    public void doExperience(View v) {
        final Dialog dialog = Utils.createDialog(this, R.layout.dialog_year_input, null, new int[] {
                R.id.ok
        }, new Utils.OnDialogItemClickedListener() {
            @Override
            public void onClick(final Dialog dialog, View contentView, View clickedView) {
                if (clickedView.getId() == R.id.ok) {
                    // 0 is the fallback given to get_tvi, and the check below rejects it along
                    // with negative input, keeping the popup open.
                    int year = Sketch.get_tvi(contentView, R.id.year, 0);
                    if (year < 1) {
                        ToastEx.makeText(AccountActivity.this, "请输入从业年限！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    modifyYear(year, dialog);
                }
            }
        }, Utility.screenWidth(this) - Utility.dip2px(this, 40));
        dialog.setCancelable(true);
        dialog.show();
    }

    private void modifyYear(final int year, final Dialog popup) {
        final Dialog waiting = Utility.showWait(AccountActivity.this);
        // Unlike gender and type, the year is passed as a number, not a padded string.
        Service.updateUserInfo("workExperience", year, AccountActivity.this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                // Shows the entered number. loadData fills the same view from the "work" field.
                Sketch.set_tv(AccountActivity.this, R.id.experience, String.valueOf(year));
                EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));
                popup.dismiss();
                waiting.dismiss();
            }
            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(AccountActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    public void doStation(View v) {
        Intent intent = new Intent(this, ChoiceStationActivity.class);
        startActivityForResult(intent, RequestCode_Station);
    }

    public void doMotto(View v) {
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.putExtra("title", "修改个人简介");
        intent.putExtra("hint", "请输入个人介绍");
        intent.putExtra("key", "introduce");
        intent.putExtra("multiLine", true);
        intent.putExtra("value", mMotto);
        startActivityForResult(intent, 101);
    }

    @Override
    protected void loadData() {
        Service.userInfo(AccountActivity.this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    JSONObject data = result.getJSONObject("data");
                    // mNickName and mMotto are passed as the current "value" to UpdateActivity.
                    mNickName = data.getString("nickName");
                    Sketch.set_tv(AccountActivity.this, R.id.nickname, mNickName);
                    Sketch.set_civ(AccountActivity.this, R.id.avatar, data.getString("icon"), R.drawable.default_avatar);

                    // gender and type arrive as strings such as "01" and are parsed before being
                    // mapped to labels.
                    setGender(StrUtil.toInt(data.getString("gender")));
                    setWorkType(StrUtil.toInt(data.getString("type")));

                    Sketch.set_tv(AccountActivity.this, R.id.area, data, "areaName");
                    Sketch.set_tv(AccountActivity.this, R.id.experience, data, "work");
                    Sketch.set_tv(AccountActivity.this, R.id.station, data, "storeName");

                    // getString throws if "storeAddress" is absent, which skips the motto below.
                    // The address row is shown only when the trimmed text is non-blank.
                    String storeAddress = data.getString("storeAddress").trim();
                    Sketch.set_visible(AccountActivity.this, R.id.address, StrUtil.isNotBlank(storeAddress));
                    Sketch.set_tv(AccountActivity.this, R.id.address, data, "storeAddress");

                    mMotto = data.optString("introduce");
                    Sketch.set_tv(AccountActivity.this, R.id.motto, data, "introduce");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Hidden even when parsing threw partway, leaving some fields unfilled.
                LoadIndicator.hideLoading(AccountActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(AccountActivity.this, reason, Toast.LENGTH_SHORT).show();
                // A failed load closes the screen, since nothing could be shown to edit.
                finish();
            }
        });
    }
}
