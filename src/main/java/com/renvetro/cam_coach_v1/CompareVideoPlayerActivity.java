/*
 * Shows two videos side by side for comparison, under the action bar that CustomActionActivity
 * builds. When the GUI is set up, each side's URI is read from the launching intent's extras and
 * handed to its own OffsetVideoPlayerFragment. Both players are given the same
 * VideoControlFragment from the layout. Once the selector service binds, the action bar is put
 * into its plain mode, with neither self-check nor replay-list controls.
 */
package com.renvetro.cam_coach_v1;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CompareVideoPlayerActivity extends CustomActionActivity {
    private final static boolean D = false;
    private final static String TAG = "CompareVideoPlayerActivity";
    
    /* onInitGui */
    protected void onInitGui() {
        // The base class sets up the EULA dialog and the action bar custom view before this layout
        // is set.
        super.onInitGui();
        setContentView(R.layout.compare_video_player);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each side has its own fragment tag and URI key, so the extras bundle can carry
                // both URIs at once.
                addPlayerFragment(R.string.str_fragment_compare_left, R.string.str_key_uri_left, R.id.compare_video_player_left, bundle);
                addPlayerFragment(R.string.str_fragment_compare_right, R.string.str_key_uri_right, R.id.compare_video_player_right, bundle);
            }
        }
        /* use ActionBar.DISPLAY_HOME_AS_UP */
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }
    
    /* actionServiceConnected */
    protected void actionServiceConnected() {
        super.actionServiceConnected();
        // Replaces the base status refresh with a mode update: not self-check and not the replay
        // list.
        updateCustomViewMode(false, false);
    }
    
    /* addPlayerFragment */
    private void addPlayerFragment(int tagName, int uriName, int viewId, Bundle bundle) {
        if (bundle != null) {
            final FragmentManager fm = getFragmentManager();
            final Uri uri = bundle.getParcelable(getString(uriName));
            // A fragment found by tag (for example one kept by the fragment manager across
            // recreation) is re-initialised rather than added a second time.
            OffsetVideoPlayerFragment pf = (OffsetVideoPlayerFragment) fm.findFragmentByTag(getString(tagName));
            VideoControlFragment cf = (VideoControlFragment)fm.findFragmentById(R.id.compare_video_player_control_fragment);
            if (pf == null) {
                // The whole extras bundle becomes the fragment's arguments.
                pf = (OffsetVideoPlayerFragment)Fragment.instantiate(this, OffsetVideoPlayerFragment.class.getName(), bundle);
                pf.init(uri, cf);
                getFragmentManager().beginTransaction().add(viewId, pf, getString(tagName)).commit();
            } else {
                pf.init(uri, cf);
            }
        }
    }
}
