/*
 * With a company tax id, employee number and password saved through SP, the app's launch intent
 * must target Punch_main. Starting either main screen with that intent must show the login dialog,
 * with the three saved values filled in after their labels.
 */
package com.brilavo.punch;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tools.SP;

/** The launcher, and Punch_mainn, open to the login dialog prefilled from saved values. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherAndPunchMainnOpenToTheLoginDialog() throws Exception {
        SP sp = new SP(RuntimeEnvironment.getApplication());
        sp.set_p_id_no("12345678");
        sp.set_emp_no("A001");
        sp.set_pw("secret");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brilavo.punch");
        assertEquals(Punch_main.class.getName(), launch.getComponent().getClassName());
        for (Class<? extends Activity> screen : Arrays.asList(Punch_main.class, Punch_mainn.class)) {
            Host.start(screen, launch);
            assertEquals(Arrays.asList("出勤系統", "公司統編", "12345678", "員工代號", "A001", "登入密碼", "secret"),
                    Host.dialogTexts());
        }
    }
}
