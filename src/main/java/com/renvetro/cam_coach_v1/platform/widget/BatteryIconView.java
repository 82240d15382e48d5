/*
 * Battery indicator view that passes a seven-entry table of drawable ids to IndexIconView and
 * starts on index 5.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.renvetro.cam_coach_v1.R;

public class BatteryIconView extends IndexIconView {

	public static final int COUNT = 7;
	public static final int AC = 6;
	
	// バッテリーアイコンリスト
	private static final int[] RESOURCES = new int[COUNT];
	static {
		RESOURCES[0] = R.drawable.icon_battry_0;
		RESOURCES[1] = R.drawable.icon_battry_1;
		RESOURCES[2] = R.drawable.icon_battry_2;
		RESOURCES[3] = R.drawable.icon_battry_3;
		RESOURCES[4] = R.drawable.icon_battry_4;
		RESOURCES[5] = R.drawable.icon_battry_5;
		// The AC slot holds -1 instead of a drawable id, and how that value is shown is decided by
		// IndexIconView.
		RESOURCES[AC] = -1;	// 外部電源
	}
	
	/*************************************************************************
	 * コンストラクタ
	 * @param context
	 * @param attrs	レイアウトで指定している属性
	 */
	public BatteryIconView(Context context, AttributeSet attrs) {
		super(context, attrs, RESOURCES);
		super.setIndex(5);
	}
}
