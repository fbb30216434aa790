/*
 * Makes the server report version 3.0 in android or android_mandatory for the first company, then
 * checks each main screen's update dialog. signedInWith swaps the field in the config object,
 * signs in, and restores the old value in finally, so later tests see the original even if sign-in
 * throws. The swap has to enclose the sign-in, because that is when the screen gets the config.
 */
package com.brilavo.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The version check against the config's android and android_mandatory. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /** Signs in on screen with the company's config field set to version, and returns the screen. */
    static ActivityController<? extends Activity> signedInWith(Class<? extends Activity> screen, String field, String version) throws Exception {
        JSONObject config = Host.server().config("12345678");
        String before = config.getString(field);
        config.put(field, version);
        try {
            return Host.signedIn(screen, "12345678", "A001", "1234");
        } finally {
            // Because the old value is restored once sign-in returns, the later resume checks run
            // against the original config.
            config.put(field, before);
        }
    }

    /**
     * Mandatory update: a single button that opens the store page for com.brilavo.punch with
     * ACTION_VIEW and closes the dialog, and the dialog comes back on resume.
     */
    @Test
    public void aMandatoryUpdateHasNoCancelAndComesBackOnResume() throws Exception {
        for (Class<? extends Activity> screen : MainScreenTest.SCREENS) {
            ActivityController<? extends Activity> controller = signedInWith(screen, "android_mandatory", "3.0");
            assertEquals(Arrays.asList("此版本已停用，請更新"), Host.dialogTexts());
            assertEquals(1, Host.buttons(Host.dialog().getWindow().getDecorView()).size());
            Host.click(0);
            Intent store = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.brilavo.punch", store.getDataString());
            assertNull(Host.dialog());
            controller.pause().resume();
            Host.settle();
            assertEquals(Arrays.asList("此版本已停用，請更新"), Host.dialogTexts());
        }
    }

    /**
     * Recommended update: two buttons; button 0 closes the dialog, and it stays closed after pause
     * and resume.
     */
    @Test
    public void aRecommendedUpdateCanBeDeferred() throws Exception {
        for (Class<? extends Activity> screen : MainScreenTest.SCREENS) {
            ActivityController<? extends Activity> controller = signedInWith(screen, "android", "3.0");
            assertEquals(Arrays.asList("有新版本，建議更新"), Host.dialogTexts());
            assertEquals(2, Host.buttons(Host.dialog().getWindow().getDecorView()).size());
            Host.click(0);
            assertNull(Host.dialog());
            controller.pause().resume();
            Host.settle();
            assertNull(Host.dialog());
        }
    }
}
