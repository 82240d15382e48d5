/*
 * Popup offering ten color buttons. setContentView() inflates the layout and registers this window
 * as the click listener of each button it finds. A click maps the button id to a color resource,
 * passes the color to OnColorListener and dismisses the popup. The constructor sets no content, so
 * setContentView() has to be called before the popup is shown.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.renvetro.cam_coach_v1.R;

public class ColorPopupWindow extends PopupWindow implements View.OnClickListener {

	private static final boolean D = false;
	private static final String TAG = "ColorPopupWindow";
	
	/**
	 * These ids are wired up by setContentView() and mapped by onClick(). Adding a color needs an
	 * entry here, a case in onClick() and a view with that id in the layout.
	 */
	private static final int[] buttonId = new int[] {
		R.id.color_select_popup_red,
		R.id.color_select_popup_yellow,
		R.id.color_select_popup_green,
		R.id.color_select_popup_cyan,
		R.id.color_select_popup_pink,
		R.id.color_select_popup_orange,
		R.id.color_select_popup_blue,
		R.id.color_select_popup_purple,
		R.id.color_select_popup_white,
		R.id.color_select_popup_black
    };
	
    public interface OnColorListener {
        void onColor(int color);
    }

    private final Context context;
    private final OnColorListener listener;

    public ColorPopupWindow(Context context, OnColorListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // Wrap-content width and height let the window take the size of the inflated layout.
        setOutsideTouchable(true);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
    }

    public void setContentView() {
        final View view = View.inflate(context, R.layout.color_select_popup, null);
        setContentView(view);
        for (int id : buttonId) {
            final View button = view.findViewById(id);
            // Ids missing from the inflated layout are skipped instead of failing.
            if (null != button) button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
    	// An id without a matching case leaves 0, which is still passed to the listener.
    	int color = 0;
        switch (v.getId()) {
        case R.id.color_select_popup_red:
        	color = context.getResources().getColor(R.color.red);
            break;
        case R.id.color_select_popup_yellow:
        	color = context.getResources().getColor(R.color.yellow);
            break;
        case R.id.color_select_popup_green:
        	color = context.getResources().getColor(R.color.green);
            break;
        case R.id.color_select_popup_cyan:
        	color = context.getResources().getColor(R.color.cyan);
            break;
        case R.id.color_select_popup_pink:
        	color = context.getResources().getColor(R.color.pink);
            break;
        case R.id.color_select_popup_orange:
        	color = context.getResources().getColor(R.color.orange);
            break;
        case R.id.color_select_popup_blue:
        	color = context.getResources().getColor(R.color.blue);
            break;
        case R.id.color_select_popup_purple:
        	color = context.getResources().getColor(R.color.purple);
            break;
        case R.id.color_select_popup_white:
        	color = context.getResources().getColor(R.color.white);
            break;
        case R.id.color_select_popup_black:
        	color = context.getResources().getColor(R.color.black);
            break;
        }
        if (null != listener) listener.onColor(color);
        // The popup closes after each pick, whether or not a listener is set.
        dismiss();
    }
}
