package com.brilavo.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import tools.SP;

/** The door, the HR web page and the privacy page. */
@RunWith(RobolectricTestRunner.class)
public class DoorAndWebTest {

    /**
     * The two screens name their door and attendance controls differently, so each test goes
     * through these helpers.
     */
    static View door(Activity a) {
        return a instanceof Punch_main ? ((Punch_main) a).open_door : ((Punch_mainn) a).openImgB;
    }

    static View attendance(Activity a) {
        return a instanceof Punch_main ? ((Punch_main) a).Attendance : ((Punch_mainn) a).attendanceImgB;
    }

    @Test
    public void theDoorOpensAndIsLogged() throws Exception {
        for (Class<? extends Activity> screen : MainScreenTest.SCREENS) {
            Activity a = Host.signedIn(screen, "12345678", "A001", "1234").get();
            // The log size is taken before the click so only requests caused by this click are
            // counted.
            int logged = Host.server().log().size();
            door(a).performClick();
            Host.settle();
            List<JSONObject> requests = Host.server().log().subList(logged, Host.server().log().size());
            // Exactly two requests. The click log must have the_type "doorunlock". Any other
            // request has no the_type, so optString falls back to its path, and that path must be
            // "/API/DoorUnlockHR.asp".
            assertEquals(2, requests.size());
            for (JSONObject request : requests) {
                assertEquals("200", request.getString("status"));
                assertEquals(request.getString("path").equals("/API/click_log_hr.asp") ? "doorunlock" : "/API/DoorUnlockHR.asp",
                        request.optString("the_type", request.getString("path")));
            }
            // A successful unlock shows no dialog.
            assertEquals(Arrays.asList(), Host.dialogTexts());
        }
    }

    @Test
    public void aRefusedDoorShowsTheServersMessage() throws Exception {
        // This holds the config's own array, so put() changes what the server answers.
        JSONArray comFun = Host.server().config("12345678").getJSONArray("com_fun");
        for (Class<? extends Activity> screen : MainScreenTest.SCREENS) {
            Activity a = Host.signedIn(screen, "12345678", "A001", "1234").get();
            // The flag is set only after sign-in and reset in finally, so sign-in and later tests
            // see "0".
            comFun.put(2, "1");
            try {
                door(a).performClick();
                Host.settle();
            } finally {
                comFun.put(2, "0");
            }
            // The refusal message comes from the server and is shown with its title and close
            // button.
            assertEquals(Arrays.asList("訊息", "請在公司範圍內開門", "關閉"), Host.dialogTexts());
        }
    }

    /**
     * Runs the page through its full start-up with the given intent, so the URL extra is loaded
     * during setup.
     */
    static Activity_Web web(Intent intent) {
        return Robolectric.buildActivity(Activity_Web.class, intent).setup().get();
    }

    @Test
    public void theHrPageOpensClosesAndItsErrorLogsOut() throws Exception {
        for (Class<? extends Activity> screen : MainScreenTest.SCREENS) {
            ActivityController<? extends Activity> controller = Host.signedIn(screen, "12345678", "A001", "1234");
            attendance(controller.get()).performClick();
            // Started for a result, so the screen can later be handed the page's result.
            ShadowActivity.IntentForResult opened = shadowOf(controller.get()).getNextStartedActivityForResult();
            assertEquals(Activity_Web.class.getName(), opened.intent.getComponent().getClassName());
            // The attendance URL carries the vkey saved at sign-in.
            String url = "https://attendance.example/web/hrms/index.asp?vkey=" + new SP(controller.get()).get_vkey();
            assertEquals(url, opened.intent.getStringExtra("url"));

            Activity_Web page = web(opened.intent);
            assertEquals(url, shadowOf(page.webView1).getLastLoadedUrl());
            // Starting the close page must finish the web page.
            page.wvc.onPageStarted(page.webView1, "https://attendance.example/web/hrms/app_close.asp", null);
            assertTrue(page.isFinishing());

            Activity_Web failing = web(opened.intent);
            // Starting the error page finishes it with RESULT_OK. That result is handed to the
            // screen by hand with receiveResult. After settling, the screen must be logged out and
            // show the login dialog.
            failing.wvc.onPageStarted(failing.webView1, "https://attendance.example/web/hrms/app_error.asp", null);
            assertTrue(failing.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(failing).getResultCode());
            shadowOf(controller.get()).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(failing).getResultIntent());
            Host.settle();
            assertFalse(new SP(controller.get()).get_isLogin());
            assertTrue(Host.dialog() instanceof Dialog_Login);
        }
    }

    @Test
    public void aCertificateErrorStopsThePage() throws Exception {
        Host.server();
        Activity_Web page = web(new Intent().putExtra("url", "https://attendance.example/web/hrms/index.asp"));
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // Records which answer the page gives. poll waits up to 30 seconds, then returns null,
        // which fails the assert instead of hanging.
        page.wvc.onReceivedSslError(page.webView1, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, null);
        assertEquals("cancel", answers.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void theBackKeyGoesBackOrCloses() {
        Activity_Web page = web(new Intent().putExtra("url", "https://attendance.example/web/hrms/index.asp"));
        // With two history entries, the first back press goes back to index.asp. The second finds
        // no history left and finishes the page.
        shadowOf(page.webView1).pushEntryToHistory("https://attendance.example/web/hrms/index.asp");
        shadowOf(page.webView1).pushEntryToHistory("https://attendance.example/web/hrms/list.asp");
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isFinishing());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePrivacyImageAndTextOpenThePrivacyPage() throws Exception {
        Punch_main main = Robolectric.buildActivity(Punch_main.class).setup().get();
        // The privacy image is the first child of the text's parent, and both must open the same
        // privacy URL.
        View privacyImage = (View) main.tv_copyright.getParent();
        for (View view : Arrays.asList(((android.view.ViewGroup) privacyImage).getChildAt(0), main.tv_copyright)) {
            view.performClick();
            assertEquals("https://service.example/web/hrms/privacy/privacy.asp",
                    shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("url"));
        }
    }
}
