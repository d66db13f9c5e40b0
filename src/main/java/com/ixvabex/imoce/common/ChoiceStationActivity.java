package com.ixvabex.imoce.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dylan.common.utils.LoadIndicator;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the repair stations; the one chosen is answered as extras stationId, stationName and
 * stationAddr.
 */
public class ChoiceStationActivity extends BaseActivity {

    private final ArrayList<HashMap<String, Object>> mStations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_station);
        setTitle("选择服务网点", true);
        Utils.setupStatusBar(this);

        final ListView list = findViewById(R.id.listView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> station = mStations.get(position);
                Intent data = new Intent();
                data.putExtra("stationId", (Integer) station.get("id"));
                data.putExtra("stationName", (String) station.get("name"));
                data.putExtra("stationAddr", (String) station.get("address"));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        LoadIndicator.showLoading(this);
        Service.stationList(this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                JSONArray datas = result.optJSONArray("data");
                for (int i = 0; i < datas.length(); ++i) {
                    JSONObject data = datas.optJSONObject(i);
                    HashMap<String, Object> station = new HashMap<>();
                    station.put("id", data.optInt("id"));
                    station.put("name", data.optString("name"));
                    station.put("address", data.optString("address"));
                    mStations.add(station);
                }
                list.setAdapter(new SimpleAdapter(ChoiceStationActivity.this, mStations, android.R.layout.simple_list_item_2,
                        new String[]{"name", "address"}, new int[]{android.R.id.text1, android.R.id.text2}));
                LoadIndicator.hideLoading(ChoiceStationActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(ChoiceStationActivity.this, reason, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
