/*
 * Collects a user's real-name identity (name, ID number, ID-front photo) and certificate photos,
 * uploads the images, then submits them for verification. onResume asks Service.userTech for the
 * current status, which sets mHasRealname and decides which inputs are required. Images from the
 * album or camera pass through onActivityResult, zoomPhoto and saveImage, and mForPidImage routes
 * each one to the ID slot or the certificate grid. doRight validates the form and starts one
 * asynchronous upload per bitmap. Each returned URL goes to afterUploadImage, which calls
 * submitCertify once every expected URL has arrived.
 */
package com.ixvabex.imoce.mechanic.self;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.HeightAnimation;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.mechanic.R;
import com.ixvabex.imoce.question.QuestionEvent;
import com.ixvabex.imoce.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 *
 * 完善身份信息，真实姓名和身份证
 *
 */
public class AuthenticateActivity extends BaseActivity {

    /**
     * Request code for the gallery picker; onActivityResult uses it to read the chosen image from
     * the result intent.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * Request code for the camera; the photo is read back from a fixed file on external storage,
     * not from the result intent.
     */
    private static final int REQUEST_TAKE_PHOTO = 2;

    /**
     * Injected by x.view().inject in onCreate, so it stays null until that call has run.
     */
    @ViewInject(R.id.certificates)
    private GridView mGridView = null;

    private BaseAdapter mAdapter = null;

    /**
     * Certificate bitmaps in display order; the grid adapter, the delete buttons and doRight's
     * upload loop all index into this list.
     */
    private ArrayList<Bitmap> mImages = new ArrayList<Bitmap>();

    /**
     * ID-front photo. doRight clears it when the user already has a real-name record, which also
     * tells afterUploadImage not to wait for an ID URL.
     */
    private Bitmap mPidImage = null;

    /**
     * Set just before the image chooser opens: true from doPidImage, false from a grid tap.
     * saveImage reads it to decide where the new bitmap goes.
     */
    private boolean mForPidImage = false;

    /**
     * URL returned for the uploaded ID photo; cleared when doRight starts the uploads.
     */
    private String mPidImageUrl = null;

    /**
     * URLs of uploaded certificates, in completion order rather than selection order. doRight
     * clears it before each round of uploads.
     */
    private ArrayList<String> mImageUrls = new ArrayList<String>();

    /**
     * Upload progress dialog. Setting it to null after dismissal lets failedUploadImage show only
     * the first failure message of a round.
     */
    private Dialog mUploadWaiting = null;

    /**
     * True when the server reports a pending or approved identity record (status 0 or 1). doRight
     * and submitCertify then skip the identity fields and require certificates instead.
     */
    private boolean mHasRealname = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_authenticate);

        // Must run before initGridView, because that method uses the injected mGridView.
        x.view().inject(this);

        setTitle("实名认证", true, "提交");

        Utils.setupStatusBar(this);

        initGridView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the picker or camera, so the status
        // views and mHasRealname are refreshed each time. loadData hides the indicator in both
        // callbacks.
        LoadIndicator.showLoading(this);

        loadData();
    }

    /**
     * Builds a grid that shows every certificate bitmap plus one trailing "add" tile. Tapping the
     * add tile opens the image chooser in certificate mode.
     */
    private void initGridView() {
        mAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(AuthenticateActivity.this);

            public int getCount() {
                // The extra cell is the add tile. With no images the count is 1 and only the add
                // tile shows.
                return mImages.size() + 1;
            }

            public Object getItem(int position) {
                // Returns null for the add tile. The click listener below relies on that null to
                // tell it apart from an image.
                return position > mImages.size() - 1 ? null : mImages.get(position);
            }

            public long getItemId(int position) {
                return 0;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.griditem_question_writer_image, null);

                    // The delete listener is attached once per inflated view. Because recycled
                    // views reuse it, the position comes from the tag, which getView refreshes on
                    // every bind.
                    Sketch.set_click(convertView, R.id.deleteIt, new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                int position = (Integer) v.getTag();
                                // Guards against a stale tag pointing past the end of the list
                                // after an earlier removal.
                                if (position < mImages.size()) {
                                    mImages.remove(position);

                                    mAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

                // Image cells show the bitmap and a delete button tagged with their index. The add
                // tile hides the button and sets no tag.
                if (position < mImages.size()) {
                    Sketch.set_iv(convertView, R.id.image, mImages.get(position));
                    Sketch.set_visible(convertView, R.id.deleteIt, true);
                    Sketch.set_tag(convertView, R.id.deleteIt, position);
                    Sketch.set_bg(convertView, R.drawable.shape_ffffff);
                } else {
                    Sketch.set_iv(convertView, R.id.image, R.drawable.question_write_add_image);
                    Sketch.set_visible(convertView, R.id.deleteIt, false);
                    Sketch.set_bg(convertView, R.drawable.selector_ffffff_eeeeee_round_4dp);
                }

                return convertView;
            }
        };
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item means the add tile was tapped; taps on existing images do nothing.
                Bitmap image = (Bitmap) parent.getAdapter().getItem(position);
                if (image == null) {
                    mForPidImage = false;

                    addImage();
                }
            }
        });
    }

    /**
     * Shows a bottom sheet offering album, camera or cancel. Each choice dismisses the sheet
     * first, and the result comes back later through onActivityResult.
     */
    private void addImage() {
        final Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_choice_image);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                pickImage();
            }
        });
        dialog.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                takePhoto();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Setting y to the screen height, with width matched to the parent and height wrapping its
        // content, places the dialog as a full-width sheet at the bottom of the screen.
        wl.y = Utility.getScreenHeight(this);
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setWindowAnimations(R.style.DialogBottomAnimate);
        dialog.onWindowAttributesChanged(wl);

        dialog.show();
    }

    /**
     * Cancelled results are ignored. A camera result is used only if the capture file exists, so a
     * failed capture adds nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if ((requestCode == REQUEST_PICK_IMAGE) && (data != null)) {
                Uri selectedImage = data.getData();

                zoomPhoto(selectedImage);
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                // Must match the path that takePhoto passed as EXTRA_OUTPUT.
                File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
                if (file.exists()) {
                    zoomPhoto(Uri.fromFile(file));
                }
            }
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);

        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * The camera writes straight to image.jpg on external storage, so each capture overwrites the
     * previous one.
     */
    private void takePhoto() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

        File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        Uri imageUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * Loads the bitmap and scales it down when both sides exceed 512 px, then hands it to
     * saveImage. Any load failure is only printed, and no image is added.
     */
    private void zoomPhoto(Uri uri) {
        Bitmap image = null;

        try {
            if (uri != null) {
                image = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            }
            if (image != null) {
                Dialog wait = Utility.showWait(this);

                final int MAX_SIZE = 512;

                int width = image.getWidth();
                int height = image.getHeight();

                // Scaling happens only when both sides are over 512. The factor comes from the
                // width alone and is applied to both axes: 2048x1536 gives 0.25 and becomes
                // 512x384, while 600x400 is kept unchanged because its height is not over 512.
                if ((width > MAX_SIZE) && (height > MAX_SIZE)) {
                    float ws = (float) MAX_SIZE / width;

                    Matrix matrix = new Matrix();
                    matrix.postScale(ws, ws);

                    image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
                }

                saveImage(image);

                wait.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For the ID slot, it replaces any earlier ID photo and collapses the hint panel. Otherwise it
     * appends to the certificate list and redraws the grid.
     */
    private void saveImage(Bitmap photo) {
        if (mForPidImage) {
            mPidImage = photo;

            ((ImageView) findViewById(R.id.pidImage)).setImageBitmap(photo);

            // 收起拍照提示
            HeightAnimation animation = new HeightAnimation(findViewById(R.id.pidNotes), 0);
            // Animates the notes panel down to height 0 over 300 ms.
            findViewById(R.id.pidNotes).setAnimation(animation);
            animation.setDuration(300);
            animation.start();
        } else {
            mImages.add(photo);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Click handler for the ID-photo view; it opens the same chooser as the grid but routes the
     * result to the ID slot.
     */
    public void doPidImage(View v) {
        mForPidImage = true;

        addImage();
    }

    /**
     * Submit button: it validates, resets the results of any earlier round, shows the progress
     * dialog and starts every upload in parallel. Submission continues in afterUploadImage, not
     * here.
     */
    @Override
    public void doRight(View v) {
        String realname = Sketch.get_tv(this, R.id.realname).trim();
        String pid = Sketch.get_tv(this, R.id.pid).trim();

        if (!mHasRealname) {
            if (StrUtil.isBlank(realname)) {
                ToastEx.makeText(this, "请输入您的真实姓名！", Toast.LENGTH_SHORT).show();

                return;
            }
            if (StrUtil.isBlank(pid) || !Utility.isPersonID(pid)) {
                ToastEx.makeText(this, "请输入正确的身份证号！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (mPidImage == null) {
                ToastEx.makeText(this, "请选择身份证正面图片！", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // With a real-name record already on file, any chosen ID photo is dropped so that it
            // is neither uploaded nor awaited.
            mPidImage = null;

            if (mImages.size() < 1) {
                ToastEx.makeText(this, "请添加需要上传的职业证书照片！", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Clearing these before starting matters because afterUploadImage compares their state
        // with the current selection to detect completion.
        mImageUrls.clear();
        mPidImageUrl = null;

        mUploadWaiting = Utility.showWait(this, "正在上传图片...");

        if (mPidImage != null) {
            uploadImage(mPidImage, true);
        }
        for (Bitmap image : mImages) {
            uploadImage(image, false);
        }
    }

    /**
     * Runs after all uploads succeed. It checks the returned URLs again instead of the bitmaps,
     * then sends either the identity data or empty identity fields along with the certificate
     * URLs.
     */
    private void submitCertify() {
        String realname = Sketch.get_tv(this, R.id.realname).trim();
        String pid = Sketch.get_tv(this, R.id.pid).trim();

        if (!mHasRealname) {
            if (StrUtil.isBlank(realname)) {
                ToastEx.makeText(this, "请输入您的真实姓名！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StrUtil.isBlank(pid) || !Utility.isPersonID(pid)) {
                ToastEx.makeText(this, "请输入正确的身份证号！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StrUtil.isBlank(mPidImageUrl)) {
                ToastEx.makeText(this, "请选择身份证正面图片！", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (mImageUrls.size() < 1) {
                ToastEx.makeText(this, "请添加需要上传的职业证书照片！", Toast.LENGTH_SHORT).show();
                return;
            }

            // For a user who already has a real-name record, the identity fields are sent as empty
            // strings and only the certificate URLs carry data.
            realname = pid = mPidImageUrl = "";
        }

        Service.certify(realname, pid, mPidImageUrl, mImageUrls, this, new JsonInvoke.OnResultListener() {
            public void onOK(JSONObject result, Object tag) {
                ToastEx.makeText(AuthenticateActivity.this, "提交认证资料成功，我们将尽快完成审核！", Toast.LENGTH_SHORT).show();

                // On success it notifies EventBus subscribers, returns RESULT_OK to the caller and
                // closes the screen. On failure the server's reason is shown and the form stays
                // open.
                EventBus.getDefault().post(new QuestionEvent(QuestionEvent.EventReason.NewQuestion));
                setResult(RESULT_OK);
                finish();
            }

            public void onNG(int errCode, String reason) {
                ToastEx.makeText(AuthenticateActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Closes the progress dialog before submitting. Only the completing upload reaches this,
     * because the count check in afterUploadImage passes once.
     */
    private void succeedUploadImage() {
        if (mUploadWaiting != null) {
            mUploadWaiting.dismiss();
            mUploadWaiting = null;
        }

        submitCertify();
    }

    /**
     * After the first failure the dialog is null, so later failures in the same round show no
     * toast. The round then never completes, because the failed URL never arrives.
     */
    private void failedUploadImage(String reason) {
        if (mUploadWaiting != null) {
            mUploadWaiting.dismiss();
            mUploadWaiting = null;

            ToastEx.makeText(AuthenticateActivity.this, reason, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records one returned URL, then checks whether the whole round is finished.
     */
    private void afterUploadImage(String url, boolean forPid) {
        if (forPid) {
            mPidImageUrl = url;
        } else {
            mImageUrls.add(url);
        }

        // Submission fires once the count of returned certificate URLs reaches the number of
        // selected certificate bitmaps and the ID photo, when one is sent, has its URL too. With no
        // certificates the count is already reached, so the ID-photo upload alone triggers
        // submitCertify.
        if (mImageUrls.size() >= mImages.size() && (mPidImage == null || mPidImageUrl != null)) {
            succeedUploadImage();
        }
    }

    /**
     * Compresses the bitmap to PNG bytes on a background thread. onPostExecute then runs on the UI
     * thread and starts the network upload with the bitmap's pixel size.
     */
    private void uploadImage(Bitmap bitmap, final boolean forPid) {
        new AsyncTask<Bitmap, Void, byte[]>() {
            private Bitmap mPhoto = null;

            @Override
            protected byte[] doInBackground(Bitmap... params) {
                mPhoto = params[0];

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                mPhoto.compress(Bitmap.CompressFormat.PNG, 60, stream);
                return stream.toByteArray();
            }

            @Override
            protected void onPostExecute(byte[] result) {
                JsonInvoke.uploadImage(AuthenticateActivity.this, mPhoto.getWidth(), mPhoto.getHeight(), result, new JsonInvoke.OnResultListener() {
                    public void onOK(JSONObject result, Object tag) {
                        try {
                            // If the response has no "url", the exception is only printed; no URL
                            // is recorded and the round does not complete.
                            afterUploadImage(result.getString("url"), forPid);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    public void onNG(int errCode, String reason) {
                        failedUploadImage(reason);
                    }
                });
            }
        }.execute(bitmap);
    }

    /**
     * Fetches the user's certification state and updates the identity panel, mHasRealname and the
     * certificate status line. hideLoading is outside the try, so the indicator is hidden even
     * when parsing throws.
     */
    private void loadData() {
        Service.userTech(this, new JsonInvoke.OnResultListener() {
            public void onOK(JSONObject result, Object tag) {
                try {
                    Object certification = result.get("certification");
                    if (certification instanceof JSONObject) {
                        JSONObject _certification = (JSONObject)certification;

                        int status = _certification.getInt("status");
                        // Status 0 shows a pending-review message and 1 an approved message; both
                        // hide the identity panel. Status 2 shows a rejection message and reopens
                        // the panel. Any other value leaves the earlier state unchanged.
                        switch (status) {
                            case 0:
                                mHasRealname = true;

                                Sketch.set_visible(AuthenticateActivity.this, R.id.pid_panel_big, false);
                                Sketch.set_visible(AuthenticateActivity.this, R.id.pid_status, true);
                                Sketch.set_tv(AuthenticateActivity.this, R.id.pid_status, "你已经提交实名认证资料，正在审核中！");
                                break;
                            case 1:
                                mHasRealname = true;

                                Sketch.set_visible(AuthenticateActivity.this, R.id.pid_panel_big, false);
                                Sketch.set_visible(AuthenticateActivity.this, R.id.pid_status, true);
                                Sketch.set_tv(AuthenticateActivity.this, R.id.pid_status, "你已经通过实名认证！");
                                break;
                            case 2:
                                mHasRealname = false;

                                Sketch.set_visible(AuthenticateActivity.this, R.id.pid_panel_big, true);
                                Sketch.set_visible(AuthenticateActivity.this, R.id.pid_status, true);
                                Sketch.set_tv(AuthenticateActivity.this, R.id.pid_status, "你提交的实名认证资料未通过，请重新提交！");
                                break;
                        }
                    } else {
                        // A missing identity record, or a non-object value, means the user must
                        // fill in the identity fields, so no status line is shown.
                        mHasRealname = false;

                        Sketch.set_visible(AuthenticateActivity.this, R.id.pid_panel_big, true);
                        Sketch.set_visible(AuthenticateActivity.this, R.id.pid_status, false);
                    }

                    // The same status codes apply to certificates, but in every case the grid
                    // stays usable, so more certificates can still be added.
                    Object techCertify = result.get("techCertify");
                    if (techCertify instanceof JSONObject) {
                        JSONObject _techCertify = (JSONObject)techCertify;

                        int status = _techCertify.getInt("status");

                        Sketch.set_visible(AuthenticateActivity.this, R.id.cert_status, true);
                        switch (status) {
                            case 0:
                                Sketch.set_tv(AuthenticateActivity.this, R.id.cert_status, "你的职业认证正在审核中，你还可以继续补充资料！");
                                break;
                            case 1:
                                Sketch.set_tv(AuthenticateActivity.this, R.id.cert_status, "你已经通过职业认证，你还可以继续补充资料！");
                                break;
                            case 2:
                                Sketch.set_tv(AuthenticateActivity.this, R.id.cert_status, "你提交的职业认证资料未通过，请重新提交！");
                                break;
                        }
                    } else {
                        Sketch.set_visible(AuthenticateActivity.this, R.id.cert_status, false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                LoadIndicator.hideLoading(AuthenticateActivity.this);
            }

            public void onNG(int errCode, String reason) {
                // On a request failure only the identity status line is hidden. mHasRealname keeps
                // its previous value, which is false on first load.
                Sketch.set_visible(AuthenticateActivity.this, R.id.pid_status, false);

                LoadIndicator.hideLoading(AuthenticateActivity.this);
            }
        });
    }
}
