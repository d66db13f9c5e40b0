package com.ixvabex.imoce.mechanic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.ixvabex.imoce.mechanic.self.AuthenticateActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class CertifyTest extends AppTestCase {

    private void submitExpecting(AuthenticateActivity screen, String toast) {
        click(screen, R.id.right);
        assertEquals(toast, toast());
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
        submitExpecting(screen, "请输入正确的身份证号！");
        type(screen, R.id.pid, "11010519491231002X");
        submitExpecting(screen, "请选择身份证正面图片！");

        click(screen, R.id.pidImage);
        latestDialog().findViewById(R.id.album).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(app.getCacheDir(), "pid.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        click(screen, R.id.right);
        waitFor(screen::isFinishing);
        assertEquals("提交认证资料成功，我们将尽快完成审核！", toast());

        screen = launch(AuthenticateActivity.class);
        assertEquals("你已经提交实名认证资料，正在审核中！", text(screen, R.id.pid_status));
        assertEquals(View.GONE, screen.findViewById(R.id.pid_panel_big).getVisibility());
        submitExpecting(screen, "请添加需要上传的职业证书照片！");
    }

    @Test
    public void rejectedIdentityAndPassedCertificatesShowTheirStatus() {
        signIn("13800000002");
        AuthenticateActivity screen = launch(AuthenticateActivity.class);
        assertEquals("你提交的实名认证资料未通过，请重新提交！", text(screen, R.id.pid_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pid_panel_big).getVisibility());
        assertEquals("你已经通过职业认证，你还可以继续补充资料！", text(screen, R.id.cert_status));
    }
}
