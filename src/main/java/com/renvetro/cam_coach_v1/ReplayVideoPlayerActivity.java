/*
 * Plays one replay video, named by a provider URI passed in the start intent under str_key_uri.
 * onInitGui sets the layout, finds the control fragment and titles the action bar with the row's
 * formatted date; onCreate adds or reuses the player and draw fragments and hands them the URI.
 * onResume closes the activity when the URI's row has no existing file. The query helpers read
 * that row through PROJECTION and close their cursors.
 */
package com.renvetro.cam_coach_v1;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.renvetro.cam_coach_v1.utils.DateFormat;

import java.io.File;

public class ReplayVideoPlayerActivity extends CustomActionActivity {
    private static final String TAG = "ReplayVideoPlayerActivity";
    private static final boolean D = false;
    
    /**
     * Assigned in onInitGui; onCreate passes whatever value this holds at that point to the player
     * fragment.
     */
    private VideoControlFragment videoControlFragment;
    
    private VideoPlayerFragment videoPlayerFragment = null;
    private DrawFragment drawFragment = null;

    /**
     * Read by name through queryUri in queryData and queryDate.
     */
    private static final String[] PROJECTION = {
        "replayvideotable_data",             // [0]
        "replayvideotable_datetime",         // [1]
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // add Fragment
        videoPlayerFragment = (VideoPlayerFragment)getFragmentManager().findFragmentByTag(
                getString(R.string.str_fragment_replay_player));
        drawFragment = (DrawFragment)getFragmentManager().findFragmentByTag(
                getString(R.string.str_fragment_replay_draw));
        
        // The intent extras also serve as both fragments' arguments.
        Bundle bundle = null;
        Uri uri = null;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            bundle = startIntent.getExtras();
            if (bundle != null) {
                uri = bundle.getParcelable(
                        getString(R.string.str_key_uri));
            }
        }
        
        // A new fragment is initialised and added; a found one is initialised again with the
        // current URI.
        if (videoPlayerFragment == null) {
            videoPlayerFragment = (VideoPlayerFragment) Fragment.instantiate(
                    this, 
                    VideoPlayerFragment.class.getName(), 
                    bundle);
            videoPlayerFragment.init(uri, videoControlFragment);
            
            getFragmentManager().beginTransaction()
                .add(R.id.replay_video_player_frame, 
                        videoPlayerFragment,
                        getString(R.string.str_fragment_replay_player)
                        )
                .commit();
        } else {
            videoPlayerFragment.init(uri, videoControlFragment);
        }
        
        if (drawFragment == null) {
            drawFragment = (DrawFragment) Fragment.instantiate(
                    this, 
                    DrawFragment.class.getName(), 
                    bundle); 
            drawFragment.init(uri);
        
            getFragmentManager().beginTransaction()
                .add(R.id.replay_video_player_frame, 
                        drawFragment,
                        getString(R.string.str_fragment_replay_draw))
                .commit();
        } else {
            drawFragment.init(uri);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();

        Uri uri = null;
        File file = null;
        
        Intent startIntent = getIntent();
        if (startIntent != null) {
            Bundle bundle = startIntent.getExtras();
            if (bundle != null) {
                uri = bundle.getParcelable(
                        getString(R.string.str_key_uri));
            }
        }
        
        // Finishes when there is no URI, no matching row, or the file is gone, for example when it
        // was deleted while the activity was away.
        if (uri != null) {
            String data = queryData(uri);
            if (data != null) {
                file = new File(data);
            }
        }
        if ((file == null) || !file.exists()) {
            finish();
        }
        
        updateCustomViewMode(false, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.replay_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        
        // Home closes the activity, the EULA item shows its dialog, and every other item goes to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.replay_menu_eula:
                showEulaDialog();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        
        return ret;
    }
    
    @Override
    protected void onInitGui() {
        super.onInitGui();
        
        setContentView(R.layout.replay_video_player);
        
        Uri uri = null;
        
        Intent startIntent = getIntent();
        if (startIntent != null) {
            Bundle bundle = startIntent.getExtras();
            if (bundle != null) {
                uri = bundle.getParcelable(
                        getString(R.string.str_key_uri));
            }
        }
        
        // The control fragment comes from the layout set just above.
        videoControlFragment = (VideoControlFragment) getFragmentManager().findFragmentById(
                R.id.replay_video_playder_control_fragment);
        
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            
            // A null URI or a missing row gives null, which leaves the title unchanged.
            String dateString = queryDate(uri);
            if (dateString != null) {
                actionBar.setTitle(dateString);
            }
        }
    }
    
    @Override
    protected void actionServiceConnected() {
        super.actionServiceConnected();
        
        updateCustomViewMode(false, false);
    }
    
    private void startVideoActivity() {
        Uri uri = null;
        
        Intent startIntent = getIntent();
        if (startIntent != null) {
            Bundle bundle = startIntent.getExtras();
            if (bundle != null) {
                uri = bundle.getParcelable(
                        getString(R.string.str_key_uri));
            }
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(queryDataUri(uri),
                "video/mp4");
        
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e){
        }
    }
    
    /**
     * Returns the file path from the first row, or null when the URI is null or no row matches.
     */
    private String queryData(Uri uri) {
        String ret = null;
        Cursor cursor = queryUri(uri);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getString(
                        cursor.getColumnIndex(
                                "replayvideotable_data"));
            }
            cursor.close();
        }
        return ret;
    }
    
    /**
     * Turns the stored path into a file URI, or returns null when there is no path.
     */
    private Uri queryDataUri(Uri uri) {
        Uri ret = null;
        
        String data = queryData(uri);
        
        if (data != null) {
            ret = Uri.fromFile(new File(data));
        }
        
        return ret;
    }
    
    private String queryDate(Uri uri) {
        String ret = null;
        
        Cursor cursor = queryUri(uri);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long dateTime = cursor.getLong(
                        cursor.getColumnIndex(
                                "replayvideotable_datetime"));
                // The stored value is multiplied by 1000 before formatting, as in the grid.
                ret = DateFormat.getDateTime(dateTime * 1000);
            }
            
            cursor.close();
        }
        
        return ret;
    }
    
    /**
     * Returns null for a null URI; otherwise the caller must close the returned cursor.
     */
    private Cursor queryUri(Uri uri) {
        Cursor ret = null;
        if (uri != null) {
            ContentResolver contentResolver = getContentResolver();
            ret = contentResolver.query(
                    uri, 
                    PROJECTION, 
                    null, 
                    null, 
                    null);
        }
        return ret;
    }
}
