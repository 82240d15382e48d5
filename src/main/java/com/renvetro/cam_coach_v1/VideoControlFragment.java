/*
 * Acts as the media control bar: it turns button taps and seek-bar drags into commands broadcast,
 * in registration order, to every registered MediaPlayer, and turns the players' callbacks back
 * into button states and seek-bar position. Players register through setOnControlListener, report
 * their length through setMax when notifyChangeMax asks through onRequestMax, and report position
 * through setProgress. Only the player that last set the maximum moves the bar, and not while the
 * user drags it. Button enabling runs as posts on uiHandler, so it happens in call order on that
 * handler's thread. The seek position survives recreation through the saved-instance bundle, and
 * the repeat switch survives through default shared preferences.
 */
package com.renvetro.cam_coach_v1;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.SeekBar;

import com.renvetro.cam_coach_v1.platform.media.MediaControl;
import com.renvetro.cam_coach_v1.platform.media.MediaControl.MediaPlayer;

import java.util.ArrayList;

/**
 * This is control bar of media
 */
public class VideoControlFragment extends Fragment
        implements MediaControl, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    
    /** Debug log flag */
    private static final boolean D = false;
    /** Debug tag */
    private static final String TAG = "VideoControlFragment";
    
    /** Here below is buttons ID.
     * Please work as index value in buttons(array) */
    /** Play button ID */
    private static final int BUTTON_PLAY = 0;
    /** Pause button ID */
    private static final int BUTTON_PAUSE = 1;
    /** Slow button ID */
    private static final int BUTTON_SLOW = 2;
    /** Next button ID */
    private static final int BUTTON_NEXT = 3;
    /** Previous button ID */
    private static final int BUTTON_PREV = 4;
    /** Number of buttons */
    private static final int BUTTON_MAX = 5;
    
    /** Handler */
    private final Handler uiHandler = new Handler();
    
    /** Contains buttons objects */
    private final View[] buttons = new View[BUTTON_MAX];
    
    /** Contains MediaPlayer.
     * This keep insert order. */
    private final ArrayList<MediaPlayer> listenerList = new ArrayList<MediaPlayer>();
    
    /** Play speed value */
    private float speed;
    /** Saved seek position */
    private int savedSeek = 0;
    
    /** Repeat switch */
    private Checkable repeatSwitch = null;
    
    /** Seek bar */
    private SeekBar seekBar = null;
    /** Seeking flag */
    private boolean isSeek = false;
    
    /** Player that last set the maximum value */
    private MediaPlayer primaryPlayer = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) Log.v(TAG, "onCreate()");
        
        // Bundle.getInt yields 0 when the key is absent, and notifyChangeMax treats 0 as nothing
        // to restore.
        if (savedInstanceState != null) {
            savedSeek = savedInstanceState.getInt(getString(R.string.str_key_replay_seek));
        }
    }
    
    @Override
    public void onPause() {
        if (D) Log.v(TAG, "onPause()");
        
        // Stops playback before the fragment leaves the foreground; a player that reports back
        // through setPause re-enables play, slow, next and prev.
        pause();
        
        // The switch is persisted here rather than on every toggle, so initGui reads back the
        // state it had when the fragment last paused.
        if (repeatSwitch != null) {
            putRepeatStateToPreferences(repeatSwitch.isChecked());
        }
        
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (D) Log.v(TAG, "onSaveInstanceState()");
        
        if (seekBar != null) {
            // Stored under the same key onCreate reads; a saved progress of 0 means nothing is
            // restored later.
            outState.putInt(getString(R.string.str_key_replay_seek), seekBar.getProgress());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View ret = null;
        if (D) Log.d(TAG, "onCreateView()");
        
        ret = inflater.inflate(R.layout.play_control_fragment, container, false);

        buttons[BUTTON_PLAY]  = ret.findViewById(R.id.play_control_fragment_play);
        buttons[BUTTON_PAUSE] = ret.findViewById(R.id.play_control_fragment_pause);
        buttons[BUTTON_SLOW]  = ret.findViewById(R.id.play_control_fragment_slow);
        buttons[BUTTON_NEXT]  = ret.findViewById(R.id.play_control_fragment_next);
        buttons[BUTTON_PREV]  = ret.findViewById(R.id.play_control_fragment_prev);
        
        // The layout must provide this view, since initGui, isRepeat and setCompleted call it
        // without a null check, while missing buttons are tolerated.
        repeatSwitch = (Checkable) ret.findViewById(R.id.play_control_fragment_repeat);
        
        seekBar = (SeekBar) ret.findViewById(R.id.play_control_fragment_seekbar);

        // initGui works on the views looked up above, so it must run after them.
        initGui();
        
        return ret;
    }

    
    @Override
    public void onClick(View v) {
        if (D) Log.d(TAG, "onClick ID: " + v.getId());
        
        switch (v.getId()) {
        case R.id.play_control_fragment_play:
            play(1.0f);/* normal play */
            break;
        case R.id.play_control_fragment_pause:
            pause();
            break;
        case R.id.play_control_fragment_slow:
            // Slow play sends 0.2f; setPlay treats any speed below 1.0f as slow, keeping play
            // enabled and slow disabled.
            play(0.2f);/* slow play is 1/5x */
            break;
        case R.id.play_control_fragment_prev:
            frameBack();
            break;
        case R.id.play_control_fragment_next:
            frameForward();
            break;
        default: break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; progress set by setProgress or notifyChangeMax also fires this
        // callback with fromUser false and must not feed back into the players.
        if (fromUser) {
            /* non-forced seek while dragging */
            seekTo(seekBar.getProgress(), false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While isSeek is set, setProgress ignores player reports so the thumb stays under the
        // finger. Players are paused through onPause directly rather than pause(), which leaves
        // savedSeek untouched.
        isSeek = true;
        
        for (MediaPlayer l : listenerList) {
            if (l != null) {
                l.onPause(this);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        /* forced seek on release */
        seekTo(seekBar.getProgress(), true);
        // Cleared only after the forced seek call returns, so progress reported during that call
        // still cannot move the thumb.
        isSeek = false;
    }

    @Override
    public boolean isRepeat() {
        return repeatSwitch.isChecked();
    }

    @Override
    public void play(float speed) {
        // Kept for setPlay, which chooses button states from it, and for setCompleted, which
        // replays at the same speed; before the first play it is 0.0f, which setPlay treats as
        // slow.
        this.speed = speed;
        for (MediaPlayer l : listenerList) {
            if (l != null) {
                l.onPlay(this, this.speed);
            }
        }
    }

    @Override
    public void pause() {
        // Paused by the user or a player after the restore: a later new maximum starts from 0.
        savedSeek = 0;
        for (MediaPlayer l : listenerList) {
            if (l != null) {
                l.onPause(this);
            }
        }
    }

    @Override
    public void seekTo(int seek, boolean force) {
        // The force flag passes through unchanged: false while dragging, true on release and on
        // restore.
        for (MediaPlayer l : listenerList) {
            if (l != null) {
                l.onSeek(this, seek, force);
            }
        }
    }

    @Override
    public void frameForward() {
        for (MediaPlayer l : listenerList) {
            if (l != null) {
                l.onFrameForward(this);
            }
        }
    }

    @Override
    public void frameBack() {
        for (MediaPlayer l : listenerList) {
            if (l != null) {
                l.onFrameBack(this);
            }
        }
    }

    @Override
    public void setPlay(MediaPlayer mp) {
        // Posted so the view changes run on uiHandler's thread, which lets players call this from
        // a worker thread; the runnable reads speed when it runs, not when posted.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                /* for play */
                if (buttons[BUTTON_PLAY] != null) {
                    // Example: after play(1.0f) play is disabled and slow enabled; after
                    // play(0.2f) play is enabled so the user can return to normal speed, and slow
                    // is disabled.
                    if (speed >= 1.0f) {
                        /* already playing at normal speed */
                        buttons[BUTTON_PLAY].setEnabled(false);
                    } else {
                        buttons[BUTTON_PLAY].setEnabled(true);
                    }
                }
                /* for pause */
                if (buttons[BUTTON_PAUSE] != null) {
                    buttons[BUTTON_PAUSE].setEnabled(true);
                }
                /* for next */
                if (buttons[BUTTON_NEXT] != null) {
                    // Frame stepping is offered only while paused; setPause enables next and prev
                    // again.
                    buttons[BUTTON_NEXT].setEnabled(false);
                }
                /* for prev */
                if (buttons[BUTTON_PREV] != null) {
                    buttons[BUTTON_PREV].setEnabled(false);
                }
                /* for slow */
                if (buttons[BUTTON_SLOW] != null) {
                    if(speed >= 1.0f) {
                        buttons[BUTTON_SLOW].setEnabled(true);
                    } else {
                        buttons[BUTTON_SLOW].setEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    public void setPause(MediaPlayer mp) {
        // While paused every button except pause is enabled, including slow, so playback can
        // resume at either speed.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                /* for play */
                if (buttons[BUTTON_PLAY] != null) {
                    buttons[BUTTON_PLAY].setEnabled(true);
                }
                /* for pause */
                if (buttons[BUTTON_PAUSE] != null) {
                    buttons[BUTTON_PAUSE].setEnabled(false);
                }
                /* for next */
                if (buttons[BUTTON_NEXT] != null) {
                    buttons[BUTTON_NEXT].setEnabled(true);
                }
                /* for prev */
                if (buttons[BUTTON_PREV] != null) {
                    buttons[BUTTON_PREV].setEnabled(true);
                }
                /* for slow */
                if (buttons[BUTTON_SLOW] != null) {
                    buttons[BUTTON_SLOW].setEnabled(true);
                }
            }
        });
    }

    @Override
    public void setMax(int max, MediaPlayer player) {
        if (D) Log.d(TAG, "setMax: " + max);
        
        // A SeekBar keeps progress within 0 to max, so a smaller maximum clamps the current
        // progress.
        if (seekBar != null) {
            seekBar.setMax(max);
            logSeekBar();
        }
        
        // Recorded even without a seek bar; from now on setProgress accepts positions only from
        // this player.
        primaryPlayer = player;
    }

    @Override
    public void setProgress(int progress, MediaPlayer player) {
        // The player is matched with equals; reports from other players are dropped, and so is
        // every report while the user drags.
        if (primaryPlayer != null) {
            if (primaryPlayer.equals(player)) {
                if (!isSeek) {
                    if (seekBar != null) {
                        seekBar.setProgress(progress);
                        logSeekBar();
                    }
                }
            }
        }
    }

    @Override
    public int getMax() {
        return seekBar.getMax();
    }

    @Override
    public int getProgress() {
        return seekBar.getProgress();
    }

    @Override
    public void notifyChangeMax() {
        // Progress is zeroed before the maximum so the bar starts empty at 0/0; each player is
        // then expected to call setMax from onRequestMax.
        seekBar.setProgress(0);
        seekBar.setMax(0);
        logSeekBar();
        if (D) Log.v(TAG, "notifyChangeMax()");
        // With several players the last one to call setMax during this loop becomes primaryPlayer.
        for (MediaPlayer l : listenerList) {
            if (l != null) {
                l.onRequestMax(this);
            }
        }
        
        // savedSeek is non-zero only after a recreation that saved a position and before any
        // pause; example: progress 120 saved, onCreate reads 120, so this seeks every player to
        // 120 with force and puts the thumb there.
        if (savedSeek > 0) {
            /* restore the seek position saved in onSaveInstanceState() */
            seekTo(savedSeek, true);
            // Set after the players were asked for their maximum, since progress set against the
            // maximum of 0 would be clamped to 0.
            seekBar.setProgress(savedSeek);
        }
    }

    @Override
    public void setCompleted(MediaPlayer mp) {
        // Every registered player is told, not only mp, and the repeat switch decides for each
        // one: onRepeat at the last play speed, or onCompleted.
        for (MediaPlayer l : listenerList) {
            if (l != null) {
                /* notify to listener */
                if (repeatSwitch.isChecked()) {
                    l.onRepeat(this, speed);
                } else {
                    l.onCompleted(this);
                }
            }
        }
    }

    @Override
    public void setOnControlListener(MediaPlayer l) {
        // contains uses equals, so registering the same player twice leaves one entry; a null
        // entry is skipped by every broadcast loop.
        if (!listenerList.contains(l)) {
            listenerList.add(l);
        }
    }
    
    /**
     * Setup controls.
     * - Button's listener
     * - Button's setEnabled
     * - SeekBar's listener
     */
    private void initGui() {
        /* set listener and state */
        for (View button : buttons) {
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        // Queued like the posts from setPlay and setPause, so this all-disabled state is applied
        // before any state they post later; buttons stay disabled until a player reports play or
        // pause.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                /* for play */
                if (buttons[BUTTON_PLAY] != null) {
                    buttons[BUTTON_PLAY].setEnabled(false);
                }
                /* for pause */
                if (buttons[BUTTON_PAUSE] != null) {
                    buttons[BUTTON_PAUSE].setEnabled(false);
                }
                /* for next */
                if (buttons[BUTTON_NEXT] != null) {
                    buttons[BUTTON_NEXT].setEnabled(false);
                }
                /* for prev */
                if (buttons[BUTTON_PREV] != null) {
                    buttons[BUTTON_PREV].setEnabled(false);
                }
                /* for slow */
                if (buttons[BUTTON_SLOW] != null) {
                    buttons[BUTTON_SLOW].setEnabled(false);
                }
            }
        });
        
        // The bar starts at 0/0 and stays there until a player answers notifyChangeMax; the
        // listener is attached after these resets.
        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setMax(0);
            logSeekBar();
            seekBar.setOnSeekBarChangeListener(this);
        }
        
        // Reads default shared preferences through getActivity, so the fragment must be attached
        // to an activity here.
        repeatSwitch.setChecked(getRepeatStateFromPreferences());
    }

    /**
     * Log seekBar.
     */
    private void logSeekBar() {
        if (D) {
            Log.d(TAG, "seekBar [" + seekBar.getProgress() + "/" + seekBar.getMax() + "]");
        }
    }
    
    /**
     * Set enabled/disabled to the buttons.
     * 
     * @param btn
     *          button view
     * @param enabled
     *          true if enable, false is others.
     */
    private void setButtonEnabled(View btn, boolean enabled) {
        if (btn != null) {
            btn.setEnabled(enabled);
        }
    }
    
    /**
     * Get repeat state from SharedPreference.
     * @return repeat state
     *      true means on, false means off.
     */
    private boolean getRepeatStateFromPreferences() {
        // Repeat is on when the preference has never been saved.
        boolean ret = true;/* default repeat is on */
        if (D) Log.d(TAG, "getRepeatSwitchState()");
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());
        
        ret = preferences.getBoolean(
                getString(R.string.str_pref_replay_repeat_state), ret);
        
        if (D) Log.d(TAG, "repeat state is [" + ret + "]");
        return ret;
    }
    
    /**
     * Put repeat state to SharedPreference.
     * @param repeat
     *      repeat state status
     */
    private void putRepeatStateToPreferences(boolean repeat) {
        if (D) Log.d(TAG, "putRepeatSwitchState()");
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());
        
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            // commit writes synchronously on the calling thread, so the value is stored before
            // onPause finishes.
            editor.putBoolean(getString(R.string.str_pref_replay_repeat_state), repeat).commit();
        }
    }
}
