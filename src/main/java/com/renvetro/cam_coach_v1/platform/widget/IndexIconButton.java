package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Icon and background arrays are indexed in parallel by one index.
 */
public abstract class IndexIconButton extends ImageButtonEx {
	
	private final int[] RESOURCE_IDS;
	private final int[] BG_RESOURCE_IDS;	// 背景
	private final int INDEX_COUNT;			// アイコンの数
	
	/*************************************************************************
	 * コンストラクタ
	 * @param context
	 * @param attrs	レイアウトで指定している属性
	 * @param resIds	アイコンのリソースID
	 * @param bgResIds	背景のリソースID
	 */
	public IndexIconButton(Context context, AttributeSet attrs, int[] resIds, int[] bgResIds) {
		super(context, attrs);
		RESOURCE_IDS = resIds;
		BG_RESOURCE_IDS = bgResIds;
		if (null != RESOURCE_IDS) {
			INDEX_COUNT = RESOURCE_IDS.length;
		} else {
			INDEX_COUNT = 0;
		}
		context.getMainLooper();
		// Runs after the arrays and INDEX_COUNT are assigned, so clamping uses the final count.
		setIndex(0);
	}

	/*************************************************************************
	 * 表示するアイコンのインデックスを設定
	 * 範囲外の値は範囲内に丸められる
	 * @param index インデックス(０始まり)
	 */
	public void setIndex(int index) {
		// Out-of-range values are clamped. With 7 icons, -3 becomes 0 and 9 becomes 6. With no
		// icon array, INDEX_COUNT is 0 and the index ends as 0.
		if (index >= INDEX_COUNT) {
			index = INDEX_COUNT - 1;
		}
		if (0 > index) {
			index = 0;
		}
		final int id = index;
		if (true == isUiThread()) {
			setIndexToView(id);
		} else {
			// Off the UI thread the icon changes only when the posted runnable runs.
			handlerPost(new Runnable() {
				@Override public void run() {
					setIndexToView(id);
				}
			});
		}
	}

	/*************************************************************************
	 * 指定されたインデックスのイメージを設定する
	 */
	private void setIndexToView(int index) {
		if (null != RESOURCE_IDS) {
			if (RESOURCE_IDS.length > index) {
				setImageResource(RESOURCE_IDS[index]);
			}
		}
		// A background array shorter than the index leaves the current background unchanged.
		if (null != BG_RESOURCE_IDS) {
			if (BG_RESOURCE_IDS.length > index) {
				setBackgroundResource(BG_RESOURCE_IDS[index]);
			}
		}
	}
	
}
