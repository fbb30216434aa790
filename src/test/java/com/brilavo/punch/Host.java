package com.brilavo.punch;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import hr.HrServer;

import tools.SP;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The host's part in tests and the start: lets the app's requests finish and reads what shows. */
public class Host {

    /** The HR server stand-in, started on first use. */
    public static HrServer server() throws Exception {
        return HrServer.start();
    }

    /**
     * Idles the main looper until no AsyncTask has run or been queued for five checks in a row and
     * their results are delivered (a task taken from the queue counts as active only a moment later).
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 5; ) {
            long started = executor.getTaskCount();
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
            boolean idle = executor.getActiveCount() == 0 && executor.getQueue().isEmpty() && executor.getTaskCount() == started;
            quiet = idle ? quiet + 1 : 0;
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The texts of the visible views under view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The visible views under view that react to a click, in order. */
    public static List<View> buttons(View view) {
        List<View> buttons = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return buttons;
        }
        if (view.hasOnClickListeners()) {
            buttons.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons.addAll(buttons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return buttons;
    }

    /** Clicks button i of the dialog on top and lets what it starts finish. */
    public static void click(int i) throws InterruptedException {
        buttons(dialog().getWindow().getDecorView()).get(i).performClick();
        settle();
    }

    /** Fills the login dialog on top and presses its OK. */
    public static void login(String taxId, String empId, String password) throws InterruptedException {
        Dialog_Login login = (Dialog_Login) dialog();
        login.p_id.et.setText(taxId);
        login.emp_no.et.setText(empId);
        login.pw.et.setText(password);
        click(0);
    }

    /** Signs in through the login dialog on top and confirms the check dialog. */
    public static void signIn(String taxId, String empId, String password) throws InterruptedException {
        login(taxId, empId, password);
        click(1);
    }

    private static ActivityController<? extends Activity> started;

    /** Starts screen as the only one on show: the one this test started before is destroyed. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) throws Exception {
        server();
        if (started != null && started.get().getApplication() == RuntimeEnvironment.getApplication() && !started.get().isDestroyed()) {
            started.pause().stop().destroy();
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started = controller;
        settle();
        return controller;
    }

    /** Starts screen, signs in there and returns it, recreated as logged in. */
    public static <T extends Activity> ActivityController<T> signedIn(Class<T> screen, String taxId, String empId, String password) throws Exception {
        new SP(RuntimeEnvironment.getApplication()).clear();
        ActivityController<T> controller = start(screen, new Intent());
        signIn(taxId, empId, password);
        return controller;
    }

    /** The dialog on top, or null when none shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static List<String> dialogTexts() {
        Dialog dialog = dialog();
        return dialog == null ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }
}
