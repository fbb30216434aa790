/*
 * Builds a non-cancelable message dialog whose title, body and two button labels all come from
 * constructor arguments. The two buttons sit side by side at equal width. Each click goes to a
 * protected handler, ok_BtnListener or cancel_BtnListener, which by default only dismisses, so
 * subclasses override them to act on the user's choice. gone() turns the dialog into a one-button
 * prompt by hiding cancel.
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


import tools.global;

public class Dialog_push extends Dialog {

    EditText et;
    RatingBar rb;
    Context context;

    /**
     * msg_tv is a field, unlike the title view, so the message view stays reachable after
     * construction.
     */
    TextView cancel_tv,msg_tv;

    /**
     * Each string goes straight to setText; a null argument leaves that view showing empty text.
     */
    public Dialog_push(Context context, String title, String msg,String ok_string,String cancel_string) {
        super(context, R.style.custom_dialog);

        setCancelable(false);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setBackgroundResource(R.drawable.radius6_value);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(ll_lp);

        LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(global.point(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins 13 and 30 are raw pixels, unlike the sizes taken from global.point.
        tv_lp.setMargins(13, 30, 13, 0);
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);
        tv.setLayoutParams(tv_lp);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setText(title);
        ll.addView(tv);



        LinearLayout.LayoutParams tv_lp2 = new LinearLayout.LayoutParams(global.point(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        tv_lp2.setMargins(17, 13, 17, 0);
        msg_tv = new TextView(context);
        msg_tv.setGravity(Gravity.CENTER);
        msg_tv.setTextColor(Color.parseColor("#FFFFFF"));
        msg_tv.setTextSize(18);
        msg_tv.setLayoutParams(tv_lp2);
        // Adds 10 pixels between lines with multiplier 1, so a wrapped message keeps its normal
        // line height plus that fixed gap.
        msg_tv.setLineSpacing(10,1);
        msg_tv.setText(msg);
        ll.addView(msg_tv);

        LinearLayout.LayoutParams btn_line_lp = new LinearLayout.LayoutParams(global.point(700), global.point(130));
        btn_line_lp.gravity = Gravity.CENTER;
        btn_line_lp.setMargins(0, global.point(70), 0, global.point(30));
        LinearLayout btn_line = new LinearLayout(context);
        btn_line.setOrientation(LinearLayout.HORIZONTAL);
        btn_line.setLayoutParams(btn_line_lp);


        LinearLayout.LayoutParams ok_tv_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, global.point(100));
        ok_tv_lp.setMargins(global.point(30), 0, global.point(30), 0);
        // With MATCH_PARENT width and equal weight 1 on both buttons, the horizontal row divides
        // its width evenly between them.
        ok_tv_lp.weight = 1;
        TextView ok_tv = new TextView(context);
        ok_tv.setLayoutParams(ok_tv_lp);
        ok_tv.setGravity(Gravity.CENTER);
        // Both buttons use this same background and the same dark text color, so only their labels
        // tell them apart.
        ok_tv.setBackgroundResource(R.drawable.selector_yes_push);
        ok_tv.setTextColor(Color.parseColor("#002b45"));
        ok_tv.setText(ok_string);
        btn_line.addView(ok_tv);
        ok_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok_BtnListener();
            }
        });

        // The row is attached before cancel_tv is added; the order of addView calls still places
        // cancel to the right of ok.
        ll.addView(btn_line);

        LinearLayout.LayoutParams cancel_tv_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, global.point(100));
        cancel_tv_lp.setMargins(global.point(30), 0, global.point(30), 0);
        cancel_tv_lp.weight = 1;
        cancel_tv = new TextView(context);
        cancel_tv.setBackgroundResource(R.drawable.selector_yes_push);
        cancel_tv.setTextColor(Color.parseColor("#002b45"));
        cancel_tv.setGravity(Gravity.CENTER);
        cancel_tv.setLayoutParams(cancel_tv_lp);
        cancel_tv.setText(cancel_string);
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
     * GONE takes the cancel button out of layout, so the weighted ok button fills the row.
     * cancel_tv is set in the constructor, so it is non-null here.
     */
    public void gone(){
        cancel_tv.setVisibility(View.GONE);
    }
    /**
     * Default ok action. An override that never dismisses keeps the dialog up, because it cannot
     * be cancelled.
     */
    protected void ok_BtnListener() {
        dismiss();
    }
    protected void cancel_BtnListener() {
        dismiss();
    }


}
