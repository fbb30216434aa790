/*
 * Composes the punch area as a relative layout. A 500-unit square, selector-backed text view is
 * centred horizontally, and a 50-unit indicator image is pinned to the top right; light() switches
 * that image between green and gray. Punch_tv and Punch_light only build views. The constructor
 * adds them and keeps them in the public fields.
 */
package com.brilavo.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavo.punch.R;

import tools.global;

public class Punch_view extends RelativeLayout {
    Context context;

    public TextView Punch_tv;
    public ImageView light;

    public Punch_view(Context context){
        super(context);
        this.context = context;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(global.point(600),global.point(500));
        // The top margin of 31 is raw pixels, while the bottom margin is scaled through
        // global.point.
        params.setMargins(0,31,0,global.point(20));
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        Punch_tv = Punch_tv();
        addView(Punch_tv);

        light = Punch_light();
        addView(light);
    }
    public ImageView Punch_light(){
        ImageView light = new ImageView(context);
        // 50 by 50 scaled units, aligned to the parent's right edge and top by default.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(global.point(50),global.point(50));
        params.addRule(ALIGN_PARENT_RIGHT);
        light.setLayoutParams(params);
        light.setBackgroundResource(R.mipmap.light_gray);
        return light;
    }
    public TextView Punch_tv(){
        TextView punch = new TextView(context);
        // The text view's appearance comes entirely from the selector_punch drawable.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(global.point(500),global.point(500));
        params.addRule(CENTER_HORIZONTAL);
        punch.setLayoutParams(params);
        punch.setBackgroundResource(R.drawable.selector_punch);
        return punch;
    }
    /**
     * true shows the green icon and false restores gray. It acts on the image stored in the light
     * field.
     */
    public void light(boolean punch_light){
        if(punch_light)
            light.setBackgroundResource(R.mipmap.light_green);
        else
            light.setBackgroundResource(R.mipmap.light_gray);
    }
}
