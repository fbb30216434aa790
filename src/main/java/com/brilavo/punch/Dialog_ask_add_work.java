/*
 * Builds, entirely in code, a non-cancelable dialog with a title line, a line showing the current
 * hour and minute, and a horizontal row of two equal-width buttons. Each button's listener calls a
 * protected handler, ok_BtnListener or cancel_BtnListener. By default each handler only dismisses,
 * so subclasses override them to act on the answer. Back presses and outside touches are disabled,
 * so these handlers are this class's only way to close the dialog. gone() can hide the cancel
 * button at any point after construction.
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

import java.text.SimpleDateFormat;
import java.util.Date;

import tools.global;

public class Dialog_ask_add_work extends Dialog {

    Context context;

    TextView cancel_tv;

    public Dialog_ask_add_work(Context context) {
        super(context, R.style.custom_dialog);

        // The back key and touches outside the window do not close the dialog; only a dismiss()
        // from a handler does.
        setCancelable(false);
        this.context = context;
        // Must run before the setContentView call at the end, because Android rejects window
        // features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setBackgroundResource(R.drawable.radius6_value);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(ll_lp);

        LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(global.point(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 13 top margin is raw pixels and is not passed through global.point like the other
        // sizes.
        tv_lp.setMargins(0, 13, 0, 0);
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);
        tv.setLayoutParams(tv_lp);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setText("是否加班?");
        ll.addView(tv);


        // The time is read once, when the dialog is built, and never refreshed.
        SimpleDateFormat mtime = new SimpleDateFormat("HH:mm");

        LinearLayout.LayoutParams tv_lp2 = new LinearLayout.LayoutParams(global.point(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        tv_lp2.setMargins(0, 13, 0, 0);
        TextView tv2 = new TextView(context);
        tv2.setGravity(Gravity.CENTER);
        tv2.setTextColor(Color.parseColor("#FFFFFF"));
        tv2.setTextSize(18);
        tv2.setLayoutParams(tv_lp2);
        // HH:mm is a 24-hour pattern, so 2:05 pm shows as 14:05, formatted in the device's default
        // locale and time zone.
        tv2.setText("現在時間" + mtime.format(new Date()));
        ll.addView(tv2);

        LinearLayout.LayoutParams btn_line_lp = new LinearLayout.LayoutParams(global.point(700), global.point(130));
        btn_line_lp.gravity = Gravity.CENTER;
        btn_line_lp.setMargins(0, global.point(70), 0, global.point(30));
        LinearLayout btn_line = new LinearLayout(context);
        btn_line.setOrientation(LinearLayout.HORIZONTAL);
        btn_line.setLayoutParams(btn_line_lp);


        LinearLayout.LayoutParams ok_tv_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, global.point(100));
        ok_tv_lp.setMargins(global.point(30), 0, global.point(30), 0);
        // Both buttons are MATCH_PARENT with weight 1 in a horizontal row, so they split the row
        // width equally.
        ok_tv_lp.weight = 1;
        TextView ok_tv = new TextView(context);
        ok_tv.setLayoutParams(ok_tv_lp);
        ok_tv.setGravity(Gravity.CENTER);
        ok_tv.setBackgroundResource(R.drawable.selector_yes);
        ok_tv.setTextColor(Color.parseColor("#FFFFFF"));
        btn_line.addView(ok_tv);
        ok_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok_BtnListener();
            }
        });

        // btn_line is attached before its second child is added, and LinearLayout accepts children
        // in either order, so the cancel button still lands to the right of ok.
        ll.addView(btn_line);

        LinearLayout.LayoutParams cancel_tv_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, global.point(100));
        cancel_tv_lp.setMargins(global.point(30), 0, global.point(30), 0);
        cancel_tv_lp.weight = 1;
        cancel_tv = new TextView(context);
        cancel_tv.setBackgroundResource(R.drawable.selector_no);
        cancel_tv.setTextColor(Color.parseColor("#FFFFFF"));
        cancel_tv.setGravity(Gravity.CENTER);
        cancel_tv.setLayoutParams(cancel_tv_lp);
        btn_line.addView(cancel_tv);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_BtnListener();
            }
        });


        setContentView(ll);
    }

    /**
     * GONE removes the cancel button from layout, so the weighted ok button stretches across the
     * whole row. cancel_tv is assigned in the constructor, so it is non-null whenever this runs.
     */
    public void gone(){
        cancel_tv.setVisibility(View.GONE);
    }
    /**
     * Default ok action. An override that never calls dismiss() leaves the dialog on screen, since
     * nothing else can close it.
     */
    protected void ok_BtnListener() {
        dismiss();
    }
    protected void cancel_BtnListener() {
        dismiss();
    }


}
