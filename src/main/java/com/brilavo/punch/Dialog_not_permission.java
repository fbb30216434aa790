/*
 * Shows a non-cancelable notice that the user lacks permission, with the current hour and minute
 * beneath it and a single centered close button. Clicking the button runs the protected
 * ok_BtnListener, which by default only dismisses, so subclasses can override it to do more. Back
 * key and outside touches are disabled, so that button is the dialog's only way out.
 */
package com.brilavo.punch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import tools.global;

public class Dialog_not_permission extends Dialog {

    Context context;

    TextView cancel_tv;
    RatingBar rb;
    EditText et;

    public Dialog_not_permission(Context context) {
        super(context, R.style.custom_dialog);

        // The back key and outside touches no longer dismiss the dialog.
        setCancelable(false);
        this.context = context;
        // Must precede setContentView at the end of the constructor, because Android rejects
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setBackgroundResource(R.drawable.radius6_green);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(ll_lp);

        LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(global.point(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin of 13 is raw pixels, not passed through global.point.
        tv_lp.setMargins(0, 13, 0, 0);
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);
        tv.setLayoutParams(tv_lp);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setText("您沒有權限!");
        ll.addView(tv);


        // The time is taken once at construction.
        SimpleDateFormat mtime = new SimpleDateFormat("HH:mm");

        LinearLayout.LayoutParams tv_lp2 = new LinearLayout.LayoutParams(global.point(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        tv_lp2.setMargins(0, 13, 0, 0);
        TextView tv2 = new TextView(context);
        tv2.setGravity(Gravity.CENTER);
        tv2.setTextColor(Color.parseColor("#FFFFFF"));
        tv2.setTextSize(18);
        tv2.setLayoutParams(tv_lp2);
        // HH:mm is 24-hour, so a quarter past nine in the evening shows as 21:15, using the
        // default locale and time zone.
        tv2.setText("現在時間" + mtime.format(new Date()));
        ll.addView(tv2);

        LinearLayout.LayoutParams btn_line_lp = new LinearLayout.LayoutParams(global.point(700), global.point(130));
        btn_line_lp.gravity = Gravity.CENTER;
        btn_line_lp.setMargins(0, global.point(70), 0, global.point(30));
        LinearLayout btn_line = new LinearLayout(context);
        // With a vertical row, the button's gravity CENTER centers it horizontally.
        btn_line.setOrientation(LinearLayout.VERTICAL);
        btn_line.setLayoutParams(btn_line_lp);


        LinearLayout.LayoutParams ok_tv_lp = new LinearLayout.LayoutParams(global.point(270), global.point(100));
        ok_tv_lp.gravity = Gravity.CENTER;
        TextView ok_tv = new TextView(context);
        ok_tv.setLayoutParams(ok_tv_lp);
        ok_tv.setGravity(Gravity.CENTER);
        ok_tv.setBackgroundResource(R.drawable.selector_close);
        ok_tv.setTextColor(Color.parseColor("#FFFFFF"));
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
     * Default close action. An override that skips dismiss() leaves the dialog showing with no
     * other way to close it.
     */
    protected void ok_BtnListener() {
        dismiss();
    }
    protected void cancel_BtnListener() {
        dismiss();
    }


}
