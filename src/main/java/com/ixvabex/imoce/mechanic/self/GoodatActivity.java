/*
 * Lets the user pick the brands they are good at from a server brand list grouped by first letter,
 * saving each pick or removal to the server at once. The brand list is fetched first, then the
 * user's saved brands are fetched and merged into it: saved brands are checked and regrouped under
 * "#", and the list is sorted by group and indexed so the side letter bar can jump to each group's
 * first row. Every add or delete reloads the saved brands, which redoes that merge and sort. The
 * right title button returns the checked brands as the result, and a floating letter overlay,
 * added to the window on create and removed on destroy, briefly shows the touched letter.
 */
package com.ixvabex.imoce.mechanic.self;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.listview.LetterListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.mechanic.R;
import com.ixvabex.imoce.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class GoodatActivity extends BaseActivity {
    @ViewInject(R.id.goodat)
    private ListView mListView = null;
    private BaseAdapter mAdapter = null;
    /**
     * Brand ids passed in by the caller under "choiced"; may be null when the extra is absent,
     * which loadData allows for.
     */
    private ArrayList<Integer> mChoiced = null;

    private LayoutInflater mInflater = null;
    /**
     * Backing list of the adapter, kept sorted by BrandItem.letter after each reorderBrand so
     * group headers and the letter index line up.
     */
    private ArrayList<BrandItem> mBrands = new ArrayList<BrandItem>();
    /**
     * Maps each group letter (including "#" for chosen brands) to the position of its first row;
     * rebuilt by reorderBrand.
     */
    private HashMap<String, Integer> mAlphaIndexer = new HashMap<String, Integer>();

    private TextView mOverlay = null;
    private Handler mHandler = null;
    /**
     * Only used as a Runnable posted to mHandler to hide the overlay; it is never started as a
     * thread.
     */
    private Thread mOverlayThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_goodat);
        x.view().inject(this);
        // The title gets a right-hand button only when the caller asks for it with "needOk"; that
        // button lands in doRight.
        mChoiced = getIntent().getIntegerArrayListExtra("choiced");
        boolean needOk = getIntent().getBooleanExtra("needOk", false);
        if (needOk) {
            setTitle("擅长品牌", true, "确定");
        } else {
            setTitle("擅长品牌", true);
        }
        Utils.setupStatusBar(this);

        // The adapter must exist before loadData, because its callbacks call
        // mAdapter.notifyDataSetChanged.
        initListView();
        LoadIndicator.showLoading(this);
        loadData();
        // initOverlay runs after initLetter, but mOverlay and mHandler are only read when a letter
        // is touched, so they exist by then.
        initLetter();
        initOverlay();
    }

    @Override
    protected void onDestroy() {
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mOverlay);
        super.onDestroy();
    }

    @Override
    public void doRight(View v) {
        // Builds three parallel lists from the checked brands in their current list order, so
        // index i in each refers to the same brand.
        ArrayList<Integer> choicedId = new ArrayList<Integer>();
        ArrayList<String> choicedName = new ArrayList<String>();
        ArrayList<String> choicedImage = new ArrayList<String>();
        for (BrandItem item : mBrands) {
            if (item.checked) {
                choicedId.add(item.brandId);
                choicedName.add(item.name);
                choicedImage.add(item.image);
            }
        }
        // With nothing checked the screen stays open and only a toast is shown; otherwise the
        // lists go back with RESULT_OK.
        if (choicedId.size() < 1) {
            ToastEx.makeText(this, "请至少选择一个擅长品牌！", Toast.LENGTH_SHORT).show();
        } else {
            Intent data = new Intent();
            data.putExtra("choicedId", choicedId);
            data.putExtra("choicedName", choicedName);
            data.putExtra("choicedImage", choicedImage);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void initListView() {
        mInflater = LayoutInflater.from(this);
        // Rows are rebound on each getView; the header visibility depends on the row above, so the
        // list must stay sorted by letter.
        mAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_goodat_item, null);
                }
                try {
                    final BrandItem brand = mBrands.get(position);
                    boolean showAlpha = false;
                    // A letter header is shown on the first row and wherever the letter differs
                    // from the previous row, e.g. letters "#","#","A" show headers on rows 0 and
                    // 2.
                    if (position == 0) {
                        showAlpha = true;
                    } else {
                        final BrandItem preBrand = mBrands.get(position - 1);
                        if (!preBrand.letter.equals(brand.letter)) {
                            showAlpha = true;
                        }
                    }
                    Sketch.set_visible(convertView, R.id.alpha, showAlpha);
                    if (showAlpha) {
                        // "#" groups the brands already chosen
                        if (brand.letter.equals("#")) {
                            Sketch.set_tv(convertView, R.id.alpha, "已选择");
                        } else {
                            Sketch.set_tv(convertView, R.id.alpha, brand.letter);
                        }
                    }
                    Sketch.set_tv(convertView, R.id.name, brand.name);
                    Sketch.set_niv(convertView, R.id.image, brand.image);
                    Sketch.set_iv(convertView, R.id.checked, brand.checked ? R.drawable.brand_checked : R.drawable.brand_unchecked);
                } catch (Exception ex) {
                    // Any bind failure is only logged and the row is returned as it is.
                    ex.printStackTrace();
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Item ids are not used; clicks read the brand through getItem instead.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return mBrands.get(position);
            }

            @Override
            public int getCount() {
                return mBrands.size();
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                BrandItem brandItem = (BrandItem)parent.getAdapter().getItem(position);

                // A checked brand is removed on the server; an unchecked one is added only if
                // fewer than three brands are already checked, e.g. with three checked the fourth
                // tap shows a toast and returns.
                if (brandItem.checked) {
                    delGoodat(brandItem);
                    mAdapter.notifyDataSetChanged();
                } else {
                    int checkedCount = 0;
                    for (final BrandItem b : mBrands) {
                        if (b.checked) {
                            ++checkedCount;
                        }
                    }
                    if (checkedCount >= 3) {
                        ToastEx.makeText(GoodatActivity.this, "最多只能选择三个擅长的品牌！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    addGoodat(brandItem);
                }
            }
        });
    }

    /**
     * Adds the brand on the server behind a wait dialog; on success it marks the row checked at
     * once and reloads saved brands, whose later reply regroups the brand under "#" and sets its
     * choiceId.
     */
    private void addGoodat(final BrandItem item) {
        final Dialog waiting = Utility.showWait(this);
        Service.addMyBrand(item.brandId, item.name, item.image, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                loadMyBrand();
                item.checked = true;
                mAdapter.notifyDataSetChanged();
                waiting.dismiss();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(GoodatActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    /**
     * Deletes by choiceId, the id of the saved selection record rather than the brand id, which
     * only loadMyBrand fills in.
     */
    private void delGoodat(final BrandItem item) {
        final Dialog waiting = Utility.showWait(this);
        Service.delMyBrand(item.choiceId, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                loadMyBrand();
                item.checked = false;
                mAdapter.notifyDataSetChanged();
                waiting.dismiss();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(GoodatActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    /**
     * Fetches the user's saved brands and rewrites every brand's checked flag and group from that
     * reply, so marks from the "choiced" extra are replaced when this succeeds.
     */
    private void loadMyBrand() {
        Service.myModels(this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    final JSONArray datas = result.getJSONArray("data");
                    final ArrayList<Integer> choiced = new ArrayList<Integer>();
                    final ArrayList<Integer> choicedId = new ArrayList<Integer>();
                    for (int i = 0; i < datas.length(); ++i) {
                        final JSONObject data = datas.getJSONObject(i);
                        choiced.add(data.getInt("brandId"));
                        choicedId.add(data.getInt("id"));
                    }
                    // For each brand the saved records are searched for a matching brandId; a
                    // match sets checked and copies the record "id" into choiceId, and the first
                    // match wins.
                    for (final BrandItem brand : mBrands) {
                        brand.checked = false;
                        for (int i = 0; i < choiced.size(); ++i) {
                            final int brandId = choiced.get(i);
                            if (brand.brandId == brandId) {
                                brand.checked = true;
                                brand.choiceId = choicedId.get(i);
                                break;
                            }
                        }
                        // Chosen brands move into the "#" group and others go back to their server
                        // letter, so the sort puts chosen brands in one block.
                        if (brand.checked) {
                            brand.letter = "#";
                        } else {
                            brand.letter = brand.rawLetter;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Sorting and refresh run even when parsing throws, so the list still shows
                // whatever state was reached.
                reorderBrand();
                mAdapter.notifyDataSetChanged();
                LoadIndicator.hideLoading(GoodatActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                // Error code -100 closes the screen after a toast; any other failure keeps the
                // list, sorted by the letters already set, and hides the loading indicator.
                if (errCode == -100){
                    ToastEx.makeText(GoodatActivity.this, reason, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    reorderBrand();
                    mAdapter.notifyDataSetChanged();
                    LoadIndicator.hideLoading(GoodatActivity.this);
                }
            }
        });
    }

    /**
     * Sorts brands by group letter, then records the first index of each letter; e.g. letters
     * "#","A","A","B" give # to 0, A to 1, B to 3.
     */
    private void reorderBrand() {
        // String comparison puts "#" before uppercase letters and digits, so the chosen group
        // comes first; Collections.sort is stable, so brands within a group keep their previous
        // order.
        Collections.sort(mBrands);
        mAlphaIndexer.clear();
        String previousLetter = null;
        for (int i = 0; i < mBrands.size(); ++i) {
            final BrandItem brandItem = mBrands.get(i);
            if (!brandItem.letter.equals(previousLetter)) {
                previousLetter = brandItem.letter;
                mAlphaIndexer.put(previousLetter, i);
            }
        }
    }

    /**
     * Loads the full brand list and then chains loadMyBrand; a failure here shows a toast and
     * closes the screen.
     */
    private void loadData() {
        Service.brandList(this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    final JSONArray data = result.getJSONArray("data");
                    mBrands.clear();
                    for (int i = 0; i < data.length(); ++i) {
                        final JSONObject item = data.getJSONObject(i);
                        BrandItem  brandItem = new BrandItem();
                        brandItem.brandId = item.getInt("id");
                        brandItem.name = item.getString("name");
                        // rawLetter keeps the server letter so a brand can return to its group
                        // after being unchosen.
                        brandItem.rawLetter = item.getString("firtLetter");
                        brandItem.letter = brandItem.rawLetter;
                        brandItem.image = item.getString("img");

                        mBrands.add(brandItem);

                        // Brands whose id appears in the "choiced" extra start checked, so they
                        // show as chosen even if loadMyBrand later fails.
                        if (mChoiced != null) {
                            for (int x = 0; x < mChoiced.size(); ++x) {
                                if (mChoiced.get(x) == brandItem.brandId) {
                                    brandItem.checked = true;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                loadMyBrand();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(GoodatActivity.this, reason, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * One row of the list; checked, choiceId and letter are changed in place by the server
     * callbacks.
     */
    private class BrandItem  implements Comparable<BrandItem> {
        public int brandId;
        public String name;
        public String image;
        /**
         * Stays 0 until loadMyBrand finds a saved record for this brand.
         */
        public int choiceId = 0;
        public String rawLetter;
        /**
         * Current group key used for sorting, headers and the letter index: "#" when chosen,
         * rawLetter otherwise.
         */
        public String letter;
        public boolean checked = false;

        @Override
        public int compareTo(BrandItem another) {
            return this.letter.compareTo(another.letter);
        }
    }

    /**
     * Letters not present in mAlphaIndexer are ignored, so touching an empty letter neither
     * scrolls nor shows the overlay.
     */
    private void initLetter() {
        LetterListView letterView = findViewById(R.id.letter);
        letterView.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String l) {
                Integer p = mAlphaIndexer.get(l);
                if (p != null) {
                    mListView.setSelection(p);
                    mOverlay.setText(l);
                    mOverlay.setVisibility(View.VISIBLE);
                    // Removing the pending hide before posting a new one means the overlay hides
                    // 500 ms after the last touched letter, not the first.
                    mHandler.removeCallbacks(mOverlayThread);
                    mHandler.postDelayed(mOverlayThread, 500);
                }
            }
        });
    }

    private void initOverlay() {
        mOverlay = new TextView(this);
        // The width is given in dp and converted to pixels; setTextSize(float) reads its value as
        // sp.
        mOverlay.setWidth(Utility.dip2px(this, 80));
        mOverlay.setTextSize(70);
        mOverlay.setTextColor(0xff3399ff);
        mOverlay.setBackgroundColor(0xffffffff);
        mOverlay.setGravity(Gravity.CENTER);
        mOverlay.setVisibility(View.INVISIBLE);

        // The overlay is an application window that takes no focus or touches, so touches go
        // through to the list underneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        windowManager.addView(mOverlay, lp);

        mHandler = new Handler();
        mOverlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mOverlay.setVisibility(View.GONE);
            }
        });
    }
}
