/*
 * Two-state record button. Index REC shows the start-recording drawable and index STOP shows the
 * stop drawable. RESOURCES is filled in by those constants and passed to IndexIconButton with a
 * null fourth argument.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.renvetro.cam_coach_v1.R;

//----------------------------------------------------------------------------
//インデックス変更専用ボタン
public class RecButtonView extends IndexIconButton {
    public static final int REC     = 0;
    public static final int STOP    = 1;
    public static final int COUNT   = 2;

    /**
     * COUNT sizes the array, so a new state needs a new constant below COUNT and a matching entry
     * in the static block.
     */
    private static final int[] RESOURCES = new int[COUNT];
    static {
        RESOURCES[REC]  = R.drawable.btn_recstart;
        RESOURCES[STOP] = R.drawable.btn_recstop;
    }

//==========================================================================
    public RecButtonView(Context context, AttributeSet attrs) {
        super(context, attrs, RESOURCES, null);
    }
}
