/*
 * Checks every dialog class the same way. Anonymous subclasses override the handlers to append
 * "ok" or "cancel" to calls. open() shows the dialog, checks that the expected texts appear,
 * clicks each clickable view in tree order and returns what was recorded, so the returned order
 * shows how the buttons are laid out. The other tests check that the default handlers dismiss,
 * that a cancel button can be hidden, and that the add-work dialog can be opened from the main
 * screen.
 */
package com.brilavo.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each dialog opens with its texts and styled buttons, and its buttons call its handlers. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Shared between open() and the overrides in each anonymous subclass. It is cleared at each
     * open so a result covers one dialog only.
     */
    final List<String> calls = new ArrayList<>();

    /** Shows the dialog, checks its texts, clicks each button in order and returns the handlers called. */
    List<String> open(Dialog dialog, String... texts) {
        dialog.show();
        // containsAll checks only that the texts are present. Extra texts and their order are not
        // checked.
        assertTrue(Host.dialogTexts().containsAll(Arrays.asList(texts)));
        calls.clear();
        // Views with click listeners are collected depth-first, which gives layout order. Each
        // must have a background because image buttons like these carry no label.
        for (View button : Host.buttons(dialog.getWindow().getDecorView())) {
            assertNotNull(button.getBackground());
            button.performClick();
        }
        // Returned as a copy so the next open() clearing calls cannot change a list a test already
        // holds.
        return new ArrayList<>(calls);
    }

    @Test
    public void dialogsShowTheirTextsAndRouteTheirButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The login dialog has exactly one clickable view, its OK.
        assertEquals(Arrays.asList("ok"), open(new Dialog_Login(activity) {
            protected void ok_BtnListener() { calls.add("ok"); }
        }, "出勤系統", "公司統編", "員工代號", "登入密碼"));
        // The update dialog places cancel before OK; the push dialog below has the reverse order.
        assertEquals(Arrays.asList("cancel", "ok"), open(new Dialog_update(activity, "有新版本") {
            protected void ok_BtnListener() { calls.add("ok"); }
            protected void cancel_BtnListener() { calls.add("cancel"); }
        }, "有新版本"));
        assertEquals(Arrays.asList("ok", "cancel"), open(new Dialog_push(activity, "標題", "內容", "好", "不要") {
            protected void ok_BtnListener() { calls.add("ok"); }
            protected void cancel_BtnListener() { calls.add("cancel"); }
        }, "標題", "內容", "好", "不要"));
        assertEquals(Arrays.asList("ok"), open(new Dialog_not_permission(activity) {
            protected void ok_BtnListener() { calls.add("ok"); }
        }, "您沒有權限!"));
        assertEquals(Arrays.asList("ok"), open(new Dialog_error_wifi(activity) {
            protected void ok_BtnListener() { calls.add("ok"); }
        }, "錯誤!", "請連結指定wifi"));
        assertEquals(Arrays.asList("ok", "cancel"), open(new Dialog_ask_add_work(activity) {
            protected void ok_BtnListener() { calls.add("ok"); }
            protected void cancel_BtnListener() { calls.add("cancel"); }
        }, "是否加班?"));
        // Cancel comes first here because the constructor adds it first. The rows are checked with
        // their labels joined to the values.
        assertEquals(Arrays.asList("cancel", "ok"), open(new Dialog_check_info(activity, "A001", "業務部", "王小明") {
            protected void ok_BtnListener() { calls.add("ok"); }
            protected void cancel_BtnListener() { calls.add("cancel"); }
        }, "員工代號：A001", "部門：業務部", "姓名：王小明"));
    }

    @Test
    public void defaultHandlersDismissAndCancelCanBeHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog_update update = new Dialog_update(activity, "請更新");
        // Hiding cancel leaves one visible clickable view, since buttons() skips views that are
        // not VISIBLE.
        update.setCancelButtonGone();
        update.show();
        List<View> updateButtons = Host.buttons(update.getWindow().getDecorView());
        assertEquals(1, updateButtons.size());
        updateButtons.get(0).performClick();
        // The default OK handler only dismisses, so the dialog is no longer showing.
        assertFalse(update.isShowing());

        Dialog_push push = new Dialog_push(activity, "訊息", "內容", "確認", "");
        // gone() hides one button, which leaves one, even though the cancel label is already
        // empty.
        push.gone();
        push.show();
        assertEquals(1, Host.buttons(push.getWindow().getDecorView()).size());

        Dialog_check_info check = new Dialog_check_info(activity, "A001", "業務部", "王小明");
        check.show();
        // Index 0 is cancel for this dialog, and its default handler dismisses it.
        Host.buttons(check.getWindow().getDecorView()).get(0).performClick();
        assertFalse(check.isShowing());
    }

    @Test
    public void addWorkOpensFromTheMainScreen() {
        Punch_main main = Robolectric.buildActivity(Punch_main.class).setup().get();
        // add_work is called directly rather than through a click. Host.dialog() then returns the
        // dialog it showed.
        main.add_work();
        Dialog dialog = Host.dialog();
        assertTrue(Host.dialogTexts().get(0).startsWith("加班需事先呈報您的主管批准。"));
        Dialog_add_work addWork = (Dialog_add_work) dialog;
        // After gone() only one button is left, and clicking it must close the dialog.
        addWork.gone();
        List<View> buttons = Host.buttons(addWork.getWindow().getDecorView());
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();
        assertFalse(addWork.isShowing());
    }
}
