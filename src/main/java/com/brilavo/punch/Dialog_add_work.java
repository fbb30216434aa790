/*
 * Builds a non-cancelable, title-less overtime notice dialog in code. The text includes the
 * current time, and a row holds a confirm button and a cancel button. Each button calls its own
 * protected hook, and both hooks dismiss by default, so subclasses can override either one to add
 * behaviour. gone() removes the cancel button, leaving a confirm-only notice. It must be called
 * after construction, because cancel_tv is created in the constructor.
 */
package com.brilavo.punch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import tools.global;

public class Dialog_add_work extends Dialog {

    TextView cancel_tv ;
    Context context;

    public Dialog_add_work(Context context) {
        super(context , R.style.custom_dialog);
        // The dialog cannot be closed by back or outside taps, only through the button hooks.
        setCancelable(false);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);


       LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundResource(R.drawable.radius6_value);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params1);

        // HH:mm uses 24-hour time, e.g. 14:05. The time is formatted once here and does not update
        // while the dialog stays open.
        SimpleDateFormat currentTimeObject = new SimpleDateFormat("HH:mm");


        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(global.point(700),LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.setMargins(0 , 13 , 0 , 0);
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setTextSize(18);
        tv.setLayoutParams(params2);
        tv.setLineSpacing(10 , 1);
        tv.setText("加班需事先呈報您的主管批准。" +
                "\n別太辛苦摟～現在時間" + currentTimeObject.format(new Date()) );
        layout.addView(tv);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(global.point(700),global.point(130));
        params.gravity = Gravity.CENTER ;
        params.setMargins(0 , global.point(70) ,0 , global.point(30));
        LinearLayout layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        layout2.setLayoutParams(params);


        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, global.point(100));
        params3.setMargins(global.point(30) ,0 , global.point(30) ,0);
        // Both buttons have MATCH_PARENT width and weight 1 in a horizontal row, so they split it
        // equally after the side margins.
        params3.weight = 1 ;
        final TextView textView1 = new TextView(context);
        textView1.setLayoutParams(params3);
        textView1.setGravity(Gravity.CENTER);
        textView1.setBackgroundResource(R.drawable.selector_yes);
        textView1.setTextColor(Color.parseColor("#FFFFFF"));
        layout2.addView(textView1);
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok_BtnListener();
            }
        });


        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, global.point(100));
        params4.setMargins(global.point(30) ,0 , global.point(30) ,0);
        params4.weight = 1 ;
        // Kept as a field, unlike the confirm button, so gone() can hide it later.
        cancel_tv = new TextView(context);
        cancel_tv.setBackgroundResource(R.drawable.selector_no);
        cancel_tv.setTextColor(Color.parseColor("#FFFFFF"));
        cancel_tv.setGravity(Gravity.CENTER);
        cancel_tv.setLayoutParams(params4);
        layout2.addView(cancel_tv);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_BtnListener();
            }
        });

        layout.addView(layout2);

        setContentView(layout);


    }
    /**
     * GONE frees the cancel button's space, so the weighted confirm button stretches across the
     * whole row.
     */
    public void gone(){
        cancel_tv.setVisibility(View.GONE);
    }

    /**
     * Default confirm action just closes. An override that does not call dismiss() leaves the
     * dialog open, since it cannot be cancelled otherwise.
     */
    protected void ok_BtnListener(){
        dismiss();
    }
    /**
     * Default cancel action also just closes, so with no overrides both buttons behave the same.
     */
    protected void cancel_BtnListener(){
        dismiss();
    }



}
