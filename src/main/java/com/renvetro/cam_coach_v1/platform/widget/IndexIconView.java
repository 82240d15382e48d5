/*
 * Shows one drawable from a fixed array of resource IDs, picked by an index that setIndex clamps
 * into range. Subclasses pass the array to the constructor, which records its length and shows
 * entry 0. A resource ID of zero or below hides the view instead. When the caller is not on the UI
 * thread, the change is handed to handlerPost rather than applied directly.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

//----------------------------------------------------------------------------
//インデックス変更専用アイコン
public abstract class IndexIconView extends ImageViewEx  {
    private final int[] RESOURCE_IDS;
    private final int INDEX_COUNT;

//==========================================================================
    public IndexIconView(Context context, AttributeSet attrs, int[] resourceIds) {
        super(context, attrs);

        RESOURCE_IDS = resourceIds;
        if (RESOURCE_IDS != null) {
            INDEX_COUNT = RESOURCE_IDS.length;
        } else {
            INDEX_COUNT = 0;
        }

        setIndex(0);
    }

    //------------------------------------------------------------------------
    public void setIndex(final int index) {
        final int id;
        // Out-of-range indexes are clamped to the ends rather than rejected. With two IDs, index
        // -3 shows entry 0 and index 5 shows entry 1.
        if (index < 0) {
            id = 0;
        } else if (index >= INDEX_COUNT) {
            id = INDEX_COUNT - 1;
        } else {
            id = index;
        }

        if (isUiThread()) {
            // An ID that is not positive means "no image" for this index. INVISIBLE is used rather
            // than GONE, so the view keeps its layout space.
            if (RESOURCE_IDS[id] > 0) {
                setImageResource(RESOURCE_IDS[id]);
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.INVISIBLE);
            }
        } else {
            // id is final, so the posted Runnable uses the clamped value as it was at call time.
            handlerPost(new Runnable() {
                @Override
                public void run() {
                    if (RESOURCE_IDS[id] > 0) {
                        setImageResource(RESOURCE_IDS[id]);
                        setVisibility(View.VISIBLE);
                    } else {
                        setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }
}
