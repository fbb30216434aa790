/*
 * Shows a non-cancelable dialog whose only text line is the type argument, above a centered row of
 * two fixed-size buttons: cancel on the left and ok on the right. Each click calls a protected
 * handler that by default only dismisses, so subclasses override ok_BtnListener and
 * cancel_BtnListener to act. setCancelButtonGone hides the left button and leaves ok alone in the
 * row. Back and outside touches cannot close the dialog, so those handlers are its only exit.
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

public class Dialog_update extends Dialog {

    Context context;

    TextView cancel_tv;

    public Dialog_update(Context context, String type) {
        super(context, R.style.custom_dialog);

        setCancelable(false);
        this.context = context;
        // Must run before setContentView at the end, because Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setBackgroundResource(R.drawable.radius6_value);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(ll_lp);

        LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(global.point(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        tv_lp.setMargins(0, 13, 0, 0);
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);
        tv.setLayoutParams(tv_lp);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setText(type);
        ll.addView(tv);



        LinearLayout.LayoutParams btn_line_lp = new LinearLayout.LayoutParams(global.point(700), global.point(130));
        btn_line_lp.gravity = Gravity.CENTER;
        btn_line_lp.setMargins(0, global.point(70), 0, global.point(30));
        LinearLayout btn_line = new LinearLayout(context);
        btn_line.setOrientation(LinearLayout.HORIZONTAL);
        // Centers the fixed-width buttons as a group within the row, so hiding one re-centers the
        // remaining button.
        btn_line.setGravity(Gravity.CENTER);
        btn_line.setLayoutParams(btn_line_lp);



        LinearLayout.LayoutParams cancel_btn_lp = new LinearLayout.LayoutParams(global.point(270), global.point(100));
        cancel_btn_lp.gravity = Gravity.CENTER;
        // Both buttons carry this same left margin, so the gap before cancel equals the gap
        // between the two buttons, and the centered group is shifted right by one margin.
        cancel_btn_lp.setMargins(global.point(53), 0, 0, 0);
        cancel_tv = new TextView(context);
        cancel_tv.setLayoutParams(cancel_btn_lp);
        cancel_tv.setGravity(Gravity.CENTER);
        cancel_tv.setBackgroundResource(R.drawable.selector_wait);
        cancel_tv.setTextColor(Color.parseColor("#FFFFFF"));
        // Cancel is added first, so it sits to the left of ok.
        btn_line.addView(cancel_tv);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_BtnListener();
            }
        });

        LinearLayout.LayoutParams ok_btn_lp = new LinearLayout.LayoutParams(global.point(270), global.point(100));
        ok_btn_lp.gravity = Gravity.CENTER;
        ok_btn_lp.setMargins(global.point(53), 0, 0, 0);
        TextView ok_btn = new TextView(context);
        ok_btn.setLayoutParams(ok_btn_lp);
        ok_btn.setGravity(Gravity.CENTER);
        ok_btn.setBackgroundResource(R.drawable.selector_update);
        ok_btn.setTextColor(Color.parseColor("#FFFFFF"));
        btn_line.addView(ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok_BtnListener();
            }
        });
        ll.addView(btn_line);




        setContentView(ll);
    }
    /**
     * Default ok action. An override that does not dismiss leaves the dialog open, since it is not
     * cancelable.
     */
    protected void ok_BtnListener() {
        dismiss();
    }
    protected void cancel_BtnListener() {
        dismiss();
    }
    /**
     * GONE removes cancel from layout, and the centered row moves ok to the middle, still offset
     * by its own left margin. cancel_tv is assigned in the constructor, so it is non-null whenever
     * this is called.
     */
    public void setCancelButtonGone(){
        cancel_tv.setVisibility(View.GONE);
    }


}
