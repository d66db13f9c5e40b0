/*
 * Collects the profile a technician fills in after a first login: work type, city and car brands.
 * Each choice updates a field and calls checkParam, which enables the submit button only when the
 * same rules that doLogon checks are met. Brands are picked in GoodatActivity and come back
 * through onActivityResult. doLogon sends the work type and area to Service.updateUserInfo and on
 * success opens MainActivity; doSkip leaves without sending.
 */
package com.ixvabex.imoce.mechanic.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.mechanic.MainActivity;
import com.ixvabex.imoce.mechanic.R;
import com.ixvabex.imoce.mechanic.self.GoodatActivity;
import com.ixvabex.imoce.utils.Utils;
import com.ixvabex.imoce.views.AreaChoiceDialog;

import java.util.ArrayList;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LogonActivity extends BaseActivity {

    @ViewInject(R.id.work)
    private TextView mWork = null;

    @ViewInject(R.id.area)
    private TextView mArea = null;

    @ViewInject(R.id.brand1)
    private TextView mBrand1 = null;

    @ViewInject(R.id.brand2)
    private TextView mBrand2 = null;

    @ViewInject(R.id.brand3)
    private TextView mBrand3 = null;

    @ViewInject(R.id.logon)
    private Button mLogon = null;

    /**
     * -1 means not chosen yet; doWork sets 0, 1 or 2 for the repair, face and trade choices.
     */
    private int mWorkType = -1;
    /**
     * 0 means no city has been chosen; doLogon and checkParam both treat it as missing.
     */
    private int mAreaCode = 0;
    private String mAreaName = null;
    /**
     * Built on first use in doArea and reused, so later openings show the same dialog instance.
     */
    private Dialog mAreaChoiceDialog = null;

    /**
     * Ids of the chosen brands. They are passed to GoodatActivity as the current selection and
     * replaced by its result, which makes this null if the extra is absent.
     */
    private ArrayList<Integer> mGoodatBrandId = new ArrayList<>();

    private static final int RequestCode_Brand = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_logon);
        x.view().inject(this);

        setTitle("技师注册");

        mWork.setText("请选择");
        mArea.setText("请选择");

        mBrand1.setVisibility(View.INVISIBLE);
        mBrand2.setVisibility(View.INVISIBLE);
        mBrand3.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RequestCode_Brand) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    // choiced is null when the result lacks names, so size() throws. The catch
                    // swallows that, and checkParam below still runs with whatever ids were set.
                    mGoodatBrandId = data.getIntegerArrayListExtra("choicedId");

                    ArrayList<String> choiced = data.getStringArrayListExtra("choicedName");
                    if (choiced.size() > 0)
                        Sketch.set_tv(this, R.id.brand1, choiced.get(0));
                    if (choiced.size() > 1)
                        Sketch.set_tv(this, R.id.brand2, choiced.get(1));
                    if (choiced.size() > 2)
                        Sketch.set_tv(this, R.id.brand3, choiced.get(2));

                    // Only the first three names are shown. A slot with no name is made invisible,
                    // but its old text stays behind it.
                    Sketch.set_visible(this, R.id.brand1, choiced.size() > 0 ? View.VISIBLE : View.INVISIBLE);
                    Sketch.set_visible(this, R.id.brand2, choiced.size() > 1 ? View.VISIBLE : View.INVISIBLE);
                    Sketch.set_visible(this, R.id.brand3, choiced.size() > 2 ? View.VISIBLE : View.INVISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                checkParam();
            }
        }
    }

    public void doWork(View view) {
        // Any clicked id other than face or trade, including repair, yields type 0. The dialog
        // width is the screen width minus Utility.dip2px(this, 40).
        Dialog dialog = Utils.createDialog(this, R.layout.dialog_choice_work, null, new int[]{R.id.repair, R.id.face, R.id.trade}, new Utils.OnDialogItemClickedListener() {
            @Override
            public void onClick(Dialog dlg, View contentView, View v) {
                dlg.dismiss();

                if (v.getId() == R.id.face)
                    mWorkType = 1;
                else if (v.getId() == R.id.trade)
                    mWorkType = 2;
                else
                    mWorkType = 0;

                if (mWorkType == 1)
                    mWork.setText("美容技师");
                else if (mWorkType == 2)
                    mWork.setText("二手车交易顾问");
                else
                    mWork.setText("汽修技师");
                checkParam();
            }
        }, Utility.screenWidth(this) - Utility.dip2px(this, 40));
        dialog.setCancelable(true);
        dialog.show();
    }

    public void doArea(View view) {
        if (mAreaChoiceDialog == null) {
            mAreaChoiceDialog = new AreaChoiceDialog(this).setListener(new AreaChoiceDialog.OnAreaChoicedListener() {
                @Override
                public void onChoiced(int code, String name) {
                    mAreaCode = code;
                    mAreaName = name;
                    Sketch.set_tv(LogonActivity.this, R.id.area, name);
                    checkParam();
                }
            });
        }
        mAreaChoiceDialog.show();
    }

    public void doBrand(View v) {
        Intent intent = new Intent(this, GoodatActivity.class);
        // Passes the current ids as "choiced" and needOk as true; the answer arrives in
        // onActivityResult under RequestCode_Brand.
        intent.putExtra("choiced", mGoodatBrandId);
        intent.putExtra("needOk", true);
        startActivityForResult(intent, RequestCode_Brand);
    }

    public void doLogon(View view) {
        if (mWorkType == -1) {
            ToastEx.makeText(this, "请选择技师类型！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mAreaCode == 0) {
            ToastEx.makeText(this, "请选择所在城市！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Brands are required for every type except trade (2). For example, type 0 with an empty
        // or null list is refused, while type 2 with no brands passes.
        if (mWorkType != 2 && (mGoodatBrandId == null || mGoodatBrandId.size() < 1)) {
            ToastEx.makeText(this, "请选择擅长车型！", Toast.LENGTH_SHORT).show();
            return;
        }

        final Dialog wait = Utility.showWait(this);
        // Only the work type and the area code and name are sent here; on failure the form stays
        // open and shows the server's reason.
        Service.updateUserInfo(mWorkType, mAreaCode, mAreaName, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                ToastEx.makeText(LogonActivity.this, "注册成功，快去看看你能解答的问题吧！", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(LogonActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                wait.dismiss();
                finish();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(LogonActivity.this, reason, Toast.LENGTH_SHORT).show();
                wait.dismiss();
            }
        });
    }

    /**
     * Closes the form without sending anything; nothing here undoes the login that LoginActivity
     * already stored.
     */
    public void doSkip(View view) {
        finish();
    }

    /**
     * Repeats the checks in doLogon, in the same order, and sets the submit button's enabled state
     * from the result.
     */
    private void checkParam() {
        boolean ok = true;
        if (mWorkType == -1)
            ok = false;
        else if (mAreaCode == 0)
            ok = false;
        else if (mWorkType != 2 && (mGoodatBrandId == null || mGoodatBrandId.size() < 1))
            ok = false;
        mLogon.setEnabled(ok);
    }

}
