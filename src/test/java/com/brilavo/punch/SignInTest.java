/*
 * Signs in on each main screen and checks the saved login flag and the employee shown, then a
 * wrong password and a cancel followed by a sign-in at another company. signIn asserts SP's login
 * flag and returns every text found in the screen's decor view.
 */
package com.brilavo.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tools.SP;

/** Sign-in and device registration against the HR server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    static List<String> signIn(Class<? extends Activity> screen, String taxId, String empId, String password) throws Exception {
        ActivityController<? extends Activity> controller = Host.signedIn(screen, taxId, empId, password);
        assertTrue(new SP(RuntimeEnvironment.getApplication()).get_isLogin());
        return Host.texts(controller.get().getWindow().getDecorView());
    }

    @Test
    public void punchMainSignsInAndShowsTheEmployee() throws Exception {
        assertTrue(signIn(Punch_main.class, "12345678", "A001", "1234").containsAll(Arrays.asList("範例科技", "業務部", "王小明")));
    }

    @Test
    public void punchMainnSignsInAndShowsTheEmployee() throws Exception {
        assertTrue(signIn(Punch_mainn.class, "12345678", "A002", "5678").containsAll(Arrays.asList("範例科技", "研發部", "李小華")));
    }

    /**
     * A rejected password must leave Dialog_Login open with the server's message among its texts.
     */
    @Test
    public void wrongPasswordBringsTheLoginDialogBackWithTheServersMessage() throws Exception {
        Host.start(Punch_main.class, new Intent());
        Host.login("12345678", "A001", "9999");
        assertTrue(Host.dialog() instanceof Dialog_Login);
        assertTrue(Host.dialogTexts().contains("員工代號或密碼錯誤"));
    }

    /**
     * Button 0 on the confirmation step goes back to Dialog_Login. The second login shows employee
     * id, department and name, and button 1 accepts: it saves p_id P200 and shows the other
     * company on the same activity instance.
     */
    @Test
    public void cancelThenSigningInAtTheOtherCompany() throws Exception {
        ActivityController<Punch_main> controller = Host.start(Punch_main.class, new Intent());
        Host.login("12345678", "A001", "1234");
        Host.click(0);
        assertTrue(Host.dialog() instanceof Dialog_Login);
        Host.login("87654321", "B001", "0000");
        assertEquals(Arrays.asList("請確認您的資料", "員工代號：B001", "部門：生產部", "姓名：陳大文"), Host.dialogTexts());
        Host.click(1);
        SP sp = new SP(controller.get());
        assertTrue(sp.get_isLogin());
        assertEquals("P200", sp.get_p_id());
        assertTrue(Host.texts(controller.get().getWindow().getDecorView()).containsAll(Arrays.asList("樣本製造", "陳大文")));
    }
}
