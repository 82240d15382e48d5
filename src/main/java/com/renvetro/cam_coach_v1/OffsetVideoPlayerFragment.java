/*
 * Plays a recorded clip from a start frame that the user picks with a seek bar and prev/next
 * buttons. The chosen frame becomes frameOffset, and the media control counts frames relative to
 * it: its range is frameMax minus the offset, and its seeks land at the offset plus progress.
 * Media control callbacks pause, play, repeat and step the decoder, and playback disables the
 * offset controls until it pauses or completes. The bar position survives recreation through saved
 * state and is applied once the video view reports its frame count.
 */
package com.renvetro.cam_coach_v1;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvetro.cam_coach_v1.platform.media.MediaControl;
import com.renvetro.cam_coach_v1.platform.widget.MediaCodecVideoView;

public class OffsetVideoPlayerFragment extends VideoPlayerFragment implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	final private static boolean D = false;

	final private static String TAG = "OffsetVideoPlayerFragment";

	/**
	 * Offset restored from saved state, held until onPreparedMediaCodecVideoView knows frameMax
	 * and can clamp it.
	 */
	private int savedSeek = 0;

	private SeekBar seekBar = null;

	private View nextButton = null;

	private View prevButton = null;

	private int frameMax = 0;

	private int frameOffset = 0;

	private boolean isCompleted = false;

	private boolean isSeekTouched = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			savedSeek = savedInstanceState
					.getInt(getString(R.string.str_key_offset_seek));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = null;
		// Below JELLY_BEAN nothing is inflated and null is returned, so seekBar and both buttons
		// stay null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ret = inflater.inflate(R.layout.offset_video_player_fragment,
					container, false);

			seekBar = (SeekBar) ret
					.findViewById(R.id.offset_video_player_fragment_seekbar);

			nextButton = ret
					.findViewById(R.id.offset_video_player_fragment_next);

			prevButton = ret
					.findViewById(R.id.offset_video_player_fragment_prev);

			TextView title = (TextView) ret
					.findViewById(R.id.offset_video_player_fragment_title);

			if (seekBar != null) {
				seekBar.setOnSeekBarChangeListener(this);
			}

			if (title != null) {
				String date = queryDate();
				if (date != null) {
					title.setText(date);
				}
			}

			if (nextButton != null) {
				nextButton.setOnClickListener(this);
			}

			if (prevButton != null) {
				prevButton.setOnClickListener(this);
			}

			setMediaCodecView((MediaCodecVideoView) ret
					.findViewById(R.id.offset_video_player_fragment_image));
			initMediaCodecVideoView();
		}
		return ret;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (seekBar != null) {
			outState.putInt(getString(R.string.str_key_offset_seek),
					seekBar.getProgress());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.offset_video_player_fragment_prev: {
			onClickPrev();
			break;
		}
		case R.id.offset_video_player_fragment_next: {
			onClickNext();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Also fires for setProgress calls from code, such as in onPreparedMediaCodecVideoView and
		// the prev/next handlers. Each change moves the control back to its start without syncing,
		// and onStopTrackingTouch repeats this with synchronize true.
		updateOffset(seekBar.getProgress());
		notifyChangeMaxMediaControl();
		seekToMediaControl(0, false);
		logSeekBar();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// While set, decoder progress is not pushed to the media control, so it does not fight the
		// drag.
		isSeekTouched = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		isSeekTouched = false;
		updateOffset(seekBar.getProgress());
		notifyChangeMaxMediaControl();
		seekToMediaControl(0, true);
		logSeekBar();
	}

	@Override
	public void onSeek(MediaControl mc, int progress, boolean synchronize) {
		// Control progress is relative: with frameOffset 30 and progress 10, the decoder seeks to
		// frame 40.
		seekTo((frameOffset + progress), synchronize);
		isCompleted = false;
	}

	@Override
	public void onPlay(MediaControl mc, final float interval) {
		setGuiEnabled(false);

		if (isCompleted()) {
			seekTo(frameOffset, true);
		}
		playAfterSeek(interval);
	}

	@Override
	public void onPause(MediaControl mc) {
		pause(true);

		if (seekBar != null) {
			// If the decoder sits at or before the chosen start frame, the control is reset to 0.
			if (getSeek() <= seekBar.getProgress()) {
				seekToMediaControl(0, true);
			}
			setGuiEnabled(true);
		}
	}

	@Override
	public void onFrameForward(MediaControl mc) {
		seekNext();
		isCompleted = false;
	}

	@Override
	public void onFrameBack(MediaControl mc) {
		seekPrev();
		isCompleted = false;
	}

	@Override
	public void onRequestMax(MediaControl mc) {
		if (seekBar != null) {
			updateOffset(seekBar.getProgress());
			updateMediaControlMax();
		}
	}

	@Override
	public void onCompleted(MediaControl mc) {
		// Re-enables the offset controls and marks completion, so the next play restarts at
		// frameOffset.
		pause(true);
		setGuiEnabled(true);
		isCompleted = true;
	}

	@Override
	public void onRepeat(MediaControl mc, final float interval) {
		pause(false);
		// Each repeat goes back to frameOffset, not to frame 0.
		seekTo(frameOffset, true);
		playAfterSeek(interval);
	}

	@Override
	public void onPreparedMediaCodecVideoView(int maxCount) {
		frameMax = maxCount;
		updateOffset(savedSeek);

		if (seekBar != null) {
			// The bar stops 5 frames short of the end: with 100 frames, its maximum is 95.
			seekBar.setMax((frameMax - 5));
			seekBar.setProgress(frameOffset);
		}
		super.onPreparedMediaCodecVideoView(maxCount);
	}

	@Override
	public void onProgressMediaCodecVideoView(int progress, int maxCount) {
		if (isSeekTouched == false) {
			// The control sees progress relative to the offset, while the bar's secondary progress
			// shows the absolute frame: with offset 30, frame 40 shows as 10.
			setMediaControlProgress((progress - frameOffset), this);
		}
		if (seekBar != null) {
			seekBar.setSecondaryProgress(progress);
		}
	}

	private boolean isCompleted() {
		if (isCompleted == false) {
			// Latches true once control progress reaches its max; only seeks and frame steps clear
			// it.
			if (getMediaControlProgress() >= getMediaControlMax()) {
				isCompleted = true;
			}
		}
		return isCompleted;
	}

	private void updateOffset(int progress) {
		// Clamps to the range 0 to frameMax: with frameMax 100, 120 becomes 100 and -1 becomes 0.
		if (progress < 0) {
			progress = 0;
		} else if (progress > frameMax) {
			progress = frameMax;
		}
		frameOffset = progress;
	}

	private void onClickNext() {
		pauseMediaControl();
		// Pauses first, then moves the start frame by one; seekBar must be non-null here.
		updateOffset((seekBar.getProgress() + 1));
		seekBar.setProgress(frameOffset);

		notifyChangeMaxMediaControl();

		seekToMediaControl(0, true);

	}

	private void onClickPrev() {
		pauseMediaControl();
		updateOffset((seekBar.getProgress() - 1));
		seekBar.setProgress(frameOffset);

		notifyChangeMaxMediaControl();

		seekToMediaControl(0, true);

	}

	private void updateMediaControlMax() {
		// With frameMax 100 and offset 30, the range is 70. It is written only when the max is
		// unset or larger than the new range, so a longer range leaves the max as it is.
		int max = frameMax - frameOffset;
		if ((getMediaControlMax() == 0) || (getMediaControlMax() > max)) {
			setMediaControlMax(max, this);
		}
	}

	private void setGuiEnabled(final boolean enabled) {
		// Posting to the UI handler lets media callbacks from any thread change the views.
		getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				if (seekBar != null) {
					seekBar.setEnabled(enabled);
				}
				if (nextButton != null) {
					nextButton.setEnabled(enabled);
				}
				if (prevButton != null) {
					prevButton.setEnabled(enabled);
				}
			}
		});
	}

	// シーク完了まで待ってから再生する
	private void playAfterSeek(final float interval) {
		// Checks again every 100 ms, with no limit on the number of tries.
		if (isSeek() == false) {
			play(interval);
		} else {
			getUiHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					playAfterSeek(interval);
				}
			}, 100);
		}
	}

	private void logSeekBar() {
	}
}
