/*
 * Walks the identity and certificate screen through its input checks, photo choice and submission
 * against the test server, then reopens it to see the pending state. A second account checks the
 * rejected and passed states. Photos come from a PNG written to the cache directory and are
 * returned as the result of the ACTION_PICK intent that the album button starts. The async tasks
 * that compress photos are held and run by hand, so the test controls the order in which the two
 * uploads finish.
 */
package com.ixvabex.imoce.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.ixvabex.imoce.mechanic.self.AuthenticateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class CertifyTest extends AppTestCase {

    /**
     * Each failed check shows a toast, and the latest toast text must match the expected one.
     */
    private void submitExpecting(AuthenticateActivity screen, String toast) {
        click(screen, R.id.right);
        assertEquals(toast, toast());
    }

    private void choosePhoto(AuthenticateActivity screen, File photo) {
        // The caller's click must have just opened the photo-source dialog, which this reads as
        // the latest dialog.
        latestDialog().findViewById(R.id.album).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands the file back to the screen as the picker's result.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void identityIsCheckedSentWithItsPhotoAndThenShownPending() throws Exception {
        signIn(TECH);
        AuthenticateActivity screen = launch(AuthenticateActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pid_panel_big).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pid_status).getVisibility());
        submitExpecting(screen, "请输入您的真实姓名！");
        type(screen, R.id.realname, "张三");
        type(screen, R.id.pid, "110105194912310021");
        // The two numbers differ only in their last character; the screen refuses the first and
        // accepts the second.
        submitExpecting(screen, "请输入正确的身份证号！");
        type(screen, R.id.pid, "11010519491231002X");
        submitExpecting(screen, "请选择身份证正面图片！");

        File photo = new File(app.getCacheDir(), "pid.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes an 800x600 PNG; PNG is lossless, so the quality value of 100 has no effect.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(screen, R.id.pidImage);
        choosePhoto(screen, photo);
        GridView certificates = screen.findViewById(R.id.certificates);
        certificates.performItemClick(certificates.getAdapter().getView(0, null, certificates), 0, 0);
        choosePhoto(screen, photo);
        // After a certificate photo is chosen, the grid holds two cells.
        assertEquals(2, certificates.getAdapter().getCount());

        // The certificate's upload comes back before the ID photo's: nothing is sent yet.
        ArrayList<Runnable> compressions = new ArrayList<>();
        // From here on, each AsyncTask is queued into the list instead of running, so index 0 is
        // the first task the submit click starts and index 1 the second, and the test runs them in
        // the order it wants.
        ShadowPausedAsyncTask.overrideExecutor(compressions::add);
        click(screen, R.id.right);
        compressions.get(1).run();
        settle();
        // The wait dialog is still up, so the submission is held until both uploads are done.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        compressions.get(0).run();
        // Running the remaining task completes both uploads, after which the screen submits and
        // finishes itself.
        waitFor(screen::isFinishing);
        assertEquals("提交认证资料成功，我们将尽快完成审核！", toast());

        // A fresh launch loads the status from the server, which now holds the submission as
        // pending.
        screen = launch(AuthenticateActivity.class);
        assertEquals("你已经提交实名认证资料，正在审核中！", text(screen, R.id.pid_status));
        assertEquals(View.GONE, screen.findViewById(R.id.pid_panel_big).getVisibility());
        assertEquals("你的职业认证正在审核中，你还可以继续补充资料！", text(screen, R.id.cert_status));
        // With the identity under review, the screen only accepts added certificates, so
        // submitting without one is refused.
        submitExpecting(screen, "请添加需要上传的职业证书照片！");
    }

    @Test
    public void rejectedIdentityAndPassedCertificatesShowTheirStatus() {
        // This account's server data has a rejected identity and passed certificates.
        signIn("13800000002");
        AuthenticateActivity screen = launch(AuthenticateActivity.class);
        assertEquals("你提交的实名认证资料未通过，请重新提交！", text(screen, R.id.pid_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pid_panel_big).getVisibility());
        assertEquals("你已经通过职业认证，你还可以继续补充资料！", text(screen, R.id.cert_status));
    }
}
