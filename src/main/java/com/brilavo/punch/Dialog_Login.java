/*
 * Builds a non-cancelable, title-less login dialog in code. It has a heading, three labelled input
 * rows prefilled from values read through sp, a hidden error line and a single confirm button. A
 * tap on the button calls ok_BtnListener(), which does nothing here, so a subclass or anonymous
 * subclass must override it to act on the input. The dialog never dismisses itself.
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

import tools.SP;
import tools.global;

public class Dialog_Login extends Dialog {

    TextView error_tv ;
    /**
     * Input rows for company ID, employee number and password. Their et fields are read and
     * written directly.
     */
    view_info p_id , emp_no , pw ;
    Context context;
    SP sp ;

    public Dialog_Login(Context context) {
        super(context , R.style.custom_dialog);
        // With cancel disabled, back and outside taps cannot close the dialog. Only code calling
        // dismiss() can.
        setCancelable(false);
        this.context = context;
       int point = 30 ;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        sp = new SP(context);


       LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundResource(R.drawable.radius6_value);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(global.point(700),LinearLayout.LayoutParams.WRAP_CONTENT);
        // The heading's top margin is point + 10, 40 raw pixels with point at 30. It is not passed
        // through global.point like the widths are.
        params2.setMargins(0 , point + 10 , 0 , 0);
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);
        tv.setLayoutParams(params2);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setText("出勤系統");
        layout.addView(tv);

        p_id = new view_info(context , "公司統編" , 40) ;
        emp_no = new view_info(context , "員工代號" , 30) ;
        pw = new view_info(context , "登入密碼" , 30) ;

        // Prefilling happens once at construction. Values saved later do not reach an already
        // built dialog.
        p_id.et.setText(sp.get_p_id_no());
        emp_no.et.setText(sp.get_emp_no());
        pw.et.setText(sp.get_pw());

        layout.addView(p_id);
        layout.addView(emp_no);
        layout.addView(pw);

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(global.point(700),LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0 , 13 , 0 , 0);
        error_tv = new TextView(context);
        error_tv.setGravity(Gravity.CENTER);
        error_tv.setTextSize(22);
        error_tv.setLayoutParams(params3);
        error_tv.setTextColor(Color.parseColor("#f6f46b"));
        error_tv.setText("員工編號錯誤");
        // INVISIBLE rather than GONE keeps the error line's height reserved, so showing it later
        // does not shift the button.
        error_tv.setVisibility(View.INVISIBLE);
        layout.addView(error_tv);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(global.point(700),global.point(130));
        params.gravity = Gravity.CENTER ;
        params.setMargins(0 , 18 ,0 , global.point(30));
        LinearLayout layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.VERTICAL);
        layout2.setLayoutParams(params);


        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(global.point(270), global.point(100));
        params5.gravity = Gravity.CENTER ;
        final TextView textView1 = new TextView(context);
        textView1.setLayoutParams(params5);
        textView1.setGravity(Gravity.CENTER);
        textView1.setBackgroundResource(R.drawable.selector_ok);
        textView1.setTextColor(Color.parseColor("#FFFFFF"));
        layout2.addView(textView1);
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the tap to the overridable hook instead of handling it here.
                ok_BtnListener();
            }
        });


    layout.addView(layout2);

        setContentView(layout);


    }

    /**
     * Empty hook. Overriders read p_id, emp_no and pw and decide when to dismiss.
     */
    protected void ok_BtnListener(){
    }



}
