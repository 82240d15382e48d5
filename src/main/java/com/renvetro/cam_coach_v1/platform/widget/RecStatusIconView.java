/*
 * Two-state recording indicator built on IndexIconView. Index PAUSE (0) is shown first, because
 * the parent constructor selects index 0, and index REC (1) switches to the recording drawable.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.renvetro.cam_coach_v1.R;

//----------------------------------------------------------------------------
//インデックス変更専用アイコン
public class RecStatusIconView extends IndexIconView {
    public static final int PAUSE   = 0;
    public static final int REC     = 1;
    public static final int COUNT   = 2;

    /**
     * The array order must match the constants, because setIndex looks up drawables by position.
     */
    private static final int[] RESOURCES = new int[COUNT];
    static {
        RESOURCES[PAUSE]    = R.drawable.icon_rec0;
        RESOURCES[REC]      = R.drawable.icon_rec1;
    }

//==========================================================================
    public RecStatusIconView(Context context, AttributeSet attrs) {
        super(context, attrs, RESOURCES);
    }
}
