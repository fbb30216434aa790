/*
 * Builds a centred horizontal row: a white label followed by a fixed-size text box, with a top
 * margin chosen by the caller. get_et_text reads what the user typed. Box sizes go through
 * global.point, so global.setViewDP must run first; otherwise the box gets width and height 0.
 */
package com.brilavo.punch;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import tools.global;

public class view_info extends LinearLayout{
    EditText et;

    public view_info(Context context,String Hint,int margin_top){
        super(context);


        // The row wraps its content and is centred in its parent. Only the top margin comes from
        // the caller.
        LayoutParams params =new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity=Gravity.CENTER;
        params.setMargins(0,margin_top,0,0);
        setLayoutParams(params);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(Hint);
        tv.setTextSize(18);
        tv.setTextColor(Color.WHITE);
        addView(tv);

        // 300 by 70 units of one-thousandth of screen width, which is 324 by 75 px on a
        // 1080-px-wide screen.
        LayoutParams et_params =new LayoutParams(global.point(300), global.point(70));
        et_params.gravity=Gravity.CENTER_VERTICAL;
        et_params.setMargins(global.point(20),0,0,0);

        et = new EditText(context);
        et.setPadding(global.point(10),0,0,0);
        et.setBackgroundResource(R.drawable.radius0_white);
        et.setGravity(Gravity.CENTER_VERTICAL);
        et.setTextColor(Color.parseColor("#000000"));
        et.setTextSize(18);
        et.setLayoutParams(et_params);
        addView(et);
    }

    /**
     * Returns the current box text; an empty box gives an empty string.
     */
    public String get_et_text(){
        return et.getText().toString();
    }

}
