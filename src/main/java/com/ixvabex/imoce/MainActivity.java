package com.ixvabex.imoce;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.imoce.utils.Utils;

import java.util.ArrayList;

/**
 * Hosts the app's tabs. Each tab's fragment is added once, so its view is created once, and is
 * then only shown or hidden.
 */
public class MainActivity extends BaseActivity {

    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private final ArrayList<TextView> mTabs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utils.setupStatusBar(this);
    }

    protected void addTab(String label, Fragment fragment) {
        final int index = mFragments.size();
        mFragments.add(fragment);
        getFragmentManager().beginTransaction().add(R.id.tab_content, fragment).hide(fragment).commit();

        TextView tab = new TextView(this);
        tab.setText(label);
        tab.setGravity(Gravity.CENTER);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(index);
            }
        });
        mTabs.add(tab);
        ((LinearLayout) findViewById(R.id.tabs)).addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    public void showTab(int index) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.size(); ++i) {
            if (i == index) {
                transaction.show(mFragments.get(i));
            } else {
                transaction.hide(mFragments.get(i));
            }
            mTabs.get(i).setTextColor(i == index ? 0xff2d8cf0 : 0xff666666);
        }
        transaction.commit();
    }
}
