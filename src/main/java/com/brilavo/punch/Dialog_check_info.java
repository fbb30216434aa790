/*
 * Builds a small confirmation card in code: a headline, rows for the employee id, department and
 * name, and a cancel and an OK image button below them. Each row and button is made by text() or
 * button(), which size themselves through global.point. Both click listeners only call the
 * protected handlers. By default each handler dismisses the dialog, so subclasses override them to
 * act on the choice.
 */
package com.brilavo.punch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import tools.global;

/**
 * Shown after a good sign-in so the employee confirms id, department and name before this device
 * is registered. setCancelable(false) blocks the back key.
 */
public class Dialog_check_info extends Dialog {

    /**
     * Kept so text() and button() can create views. It is set before the first of them is called,
     * since those calls come later in the constructor.
     */
    Context context;

    public Dialog_check_info(Context context, String emp_id, String emp_dep, String name) {
        super(context, R.style.custom_dialog);

        setCancelable(false);
        this.context = context;
        // Window features must be requested before any content is set, so this has to stay ahead
        // of setContentView at the end of the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setBackgroundResource(R.drawable.radius6_value);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(ll_lp);

        // The headline is set at 22sp so it stands out from the three data rows at 18sp.
        ll.addView(text("請確認您的資料", 22));
        ll.addView(text("員工代號：" + emp_id, 18));
        ll.addView(text("部門：" + emp_dep, 18));
        ll.addView(text("姓名：" + name, 18));

        // The button row is 700 points wide, the same as the text rows, so the pair sits centred
        // under them.
        LinearLayout.LayoutParams btn_line_lp = new LinearLayout.LayoutParams(global.point(700), global.point(130));
        btn_line_lp.gravity = Gravity.CENTER;
        btn_line_lp.setMargins(0, global.point(70), 0, global.point(30));
        LinearLayout btn_line = new LinearLayout(context);
        btn_line.setOrientation(LinearLayout.HORIZONTAL);
        btn_line.setGravity(Gravity.CENTER);
        btn_line.setLayoutParams(btn_line_lp);

        // Cancel is added first, so it is the left button and comes first in view order. Tests
        // that click buttons by index rely on this: index 0 is cancel.
        TextView cancel_tv = button(R.drawable.selector_no);
        btn_line.addView(cancel_tv);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_BtnListener();
            }
        });

        TextView ok_tv = button(R.drawable.selector_yes);
        btn_line.addView(ok_tv);
        ok_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok_BtnListener();
            }
        });
        ll.addView(btn_line);

        setContentView(ll);
    }

    /**
     * Each row is 700 points wide with centred white text. Its top margin of 13 is in raw pixels
     * and does not go through global.point.
     */
    private TextView text(String text, int size) {
        LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(global.point(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        tv_lp.setMargins(0, 13, 0, 0);
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(size);
        tv.setLayoutParams(tv_lp);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setText(text);
        return tv;
    }

    /**
     * The 53-point left margin applies to each button, the first one included, so the pair is
     * shifted right by one margin. The button has no text; its look comes entirely from the
     * selector drawable.
     */
    private TextView button(int background) {
        LinearLayout.LayoutParams btn_lp = new LinearLayout.LayoutParams(global.point(270), global.point(100));
        btn_lp.gravity = Gravity.CENTER;
        btn_lp.setMargins(global.point(53), 0, 0, 0);
        TextView btn = new TextView(context);
        btn.setLayoutParams(btn_lp);
        btn.setGravity(Gravity.CENTER);
        btn.setBackgroundResource(background);
        return btn;
    }

    /**
     * The default only closes the dialog. Nothing happens on confirm unless a subclass overrides
     * this.
     */
    protected void ok_BtnListener() {
        dismiss();
    }

    protected void cancel_BtnListener() {
        dismiss();
    }
}
