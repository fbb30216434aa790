/*
 * Feeds push payloads straight to the app's Firebase_MSG_service and checks the popups on both
 * main screens, the click log sent to the server, the unread badge, and what launch extras do.
 * payload builds the data map with alerttime set to now plus an offset in milliseconds. push
 * creates the service, calls onMessageReceived and settles. Which popup appears depends on the
 * messageid and the signed-in employee: M1 and M2 bring fixed texts, M3 brings none, and the
 * unknown M9 brings the payload's own innertitle and innerbody.
 */
package com.brilavo.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tools.SP;

/** Push messages reach the main screen and show their popups. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * alertIn shifts alerttime from now: 60000 puts it one minute ahead and -60000 one minute
     * behind, the case the tests expect to show nothing.
     */
    static Map<String, String> payload(String messageid, String pushid, long alertIn) {
        Map<String, String> data = new HashMap<>();
        data.put("messageid", messageid);
        data.put("pushid", pushid);
        data.put("alerttime", String.valueOf(System.currentTimeMillis() + alertIn));
        data.put("innertitle", "通知");
        data.put("innerbody", "您有一則新訊息");
        return data;
    }

    /** Plays the push service: hands the payload to the app's messaging service. */
    static void push(Map<String, String> data) throws Exception {
        // The service is only created, then onMessageReceived is called directly with a
        // RemoteMessage that holds data and no notification part.
        Robolectric.buildService(Firebase_MSG_service.class).create().get().onMessageReceived(new RemoteMessage(data, null));
        Host.settle();
    }

    /**
     * Returns the unread badge of either screen; like MainScreenTest.punch, it casts anything that
     * is not a Punch_main to Punch_mainn.
     */
    static TextView badge(Activity a) {
        return a instanceof Punch_main ? ((Punch_main) a).tv_num : ((Punch_mainn) a).numText;
    }

    static JSONObject lastClickLog() throws Exception {
        return MainScreenTest.lastRequest("/API/click_log_hr.asp");
    }

    @Test
    public void aPushShowsItsPopupAndItsClickIsLoggedAndRead() throws Exception {
        String[] pushids = {"P1", "P2"};
        // Looping by index pairs pushids[i] with SCREENS.get(i) and clicks button i: Punch_main
        // clicks 0 and Punch_mainn clicks 1. The click must log type click, its pushid and
        // click_item i+1, for example 2 for the second button.
        for (int i = 0; i < 2; i++) {
            ActivityController<? extends Activity> controller = Host.signedIn(MainScreenTest.SCREENS.get(i), "12345678", "A001", "1234");
            // The badge is blanked so the number read after the push must have been written by it.
            badge(controller.get()).setText("");
            push(payload("M1", pushids[i], 60000));
            assertEquals(Arrays.asList("公告", "本週五下午消防演練", "知道了", "稍後提醒"), Host.dialogTexts());
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The newest broadcast the application sent must be limited to the app's own package.
            assertEquals(controller.get().getPackageName(), sent.get(sent.size() - 1).getPackage());
            int unread = Integer.parseInt(badge(controller.get()).getText().toString());
            assertEquals("push", lastClickLog().getString("the_type"));
            Host.click(i);
            assertEquals(Arrays.asList("click", pushids[i], String.valueOf(i + 1)), Arrays.asList(lastClickLog().getString("the_type"),
                    lastClickLog().getString("pushid"), lastClickLog().getString("click_item")));
            assertNull(Host.dialog());
            controller.pause().resume();
            Host.settle();
            TextView badge = badge(controller.get());
            // After pause and resume the unread count must drop by one, or the badge must hide
            // when it was 1; for example, 3 becomes 2.
            assertEquals(unread == 1 ? "gone" : String.valueOf(unread - 1),
                    badge.getVisibility() == View.GONE ? "gone" : badge.getText().toString());
        }
    }

    @Test
    public void singleButtonHiddenUnknownExpiredAndUntimedPushes() throws Exception {
        // For this employee, each popup is dismissed with button 0 before the next push. M3 shows
        // nothing, M1 with an alerttime a minute past shows nothing, M9 falls back to the
        // payload's texts, and M2 still shows when alerttime is missing.
        for (Class<? extends Activity> screen : MainScreenTest.SCREENS) {
            Host.signedIn(screen, "12345678", "A002", "5678");
            push(payload("M2", "P9", 60000));
            assertEquals(Arrays.asList("提醒", "請記得打卡", "確認"), Host.dialogTexts());
            Host.click(0);
            push(payload("M3", "P9", 60000));
            assertNull(Host.dialog());
            push(payload("M1", "P9", -60000));
            assertNull(Host.dialog());
            push(payload("M9", "P9", 60000));
            assertEquals(Arrays.asList("通知", "您有一則新訊息", "確認"), Host.dialogTexts());
            Host.click(0);
            Map<String, String> untimed = payload("M2", "P9", 0);
            untimed.remove("alerttime");
            push(untimed);
            assertEquals(Arrays.asList("提醒", "請記得打卡", "確認"), Host.dialogTexts());
        }
    }

    @Test
    public void launchExtrasShowThePopupOrOpenThePage() throws Exception {
        for (Class<? extends Activity> screen : MainScreenTest.SCREENS) {
            Activity a = Host.signedIn(screen, "12345678", "A002", "5678").get();
            Intent launch = new Intent(a, screen);
            for (Map.Entry<String, String> extra : payload("M2", "P9", 60000).entrySet()) {
                launch.putExtra(extra.getKey(), extra.getValue());
            }
            // Starting a screen with the payload fields as extras must show the same popup the
            // push would.
            Host.start(screen, launch);
            assertEquals(Arrays.asList("提醒", "請記得打卡", "確認"), Host.dialogTexts());
        }
        String vkey = new SP(RuntimeEnvironment.getApplication()).get_vkey();
        String[][] urls = {
                {"https://punch.example/web/news.asp?id=7", "https://punch.example/web/news.asp?id=7&vkey=" + vkey},
                {"https://www.example.org/news?id=7", "https://www.example.org/news?id=7"}};
        // Punch_main started with urlstr must open Activity_Web for a result. The first URL, on
        // the app's own host, gains a vkey parameter holding the saved vkey; the second, on
        // another host, passes through unchanged.
        for (String[] url : urls) {
            Punch_main main = Host.start(Punch_main.class, new Intent().putExtra("urlstr", url[0])).get();
            Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Activity_Web.class.getName(), opened.getComponent().getClassName());
            assertEquals(url[1], opened.getStringExtra("url"));
        }
    }
}
