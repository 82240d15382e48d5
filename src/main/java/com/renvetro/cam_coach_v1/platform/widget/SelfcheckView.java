/*
 * TimerQueueView fixed to a queue size of 900 and a wait of 100. Each of the three constructors
 * passes these same two values, and the three-argument constructor also forwards defStyle.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.util.AttributeSet;

//----------------------------------------------------------------------------
public class SelfcheckView extends TimerQueueView {
    private static final int QUEUE_MAX = 900;
    private static final int WAIT_DEFAULT = 100;

    public SelfcheckView(Context context) {
        super(context, null, QUEUE_MAX, WAIT_DEFAULT);
    }

    //------------------------------------------------------------------------
    public SelfcheckView(Context context, AttributeSet attrs) {
        super(context, attrs, QUEUE_MAX, WAIT_DEFAULT);
    }

    //------------------------------------------------------------------------
    public SelfcheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, QUEUE_MAX, WAIT_DEFAULT);
    }
}
