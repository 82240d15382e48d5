package com.renvetro.cam_coach_v1.platform.media;

/**
 * Two-way link between playback controls and a player. User input goes to the MediaPlayer
 * listener, and player state comes back through the set methods.
 */
public interface MediaControl {

	public void setOnControlListener(MediaPlayer listener);
	
    /**
     * play with the given time scale.
     */
    public void play(float timeScale);
    /**
     * pause
     */
    public void pause();
    /**
     * seek to the given progress.
     */
    public void seekTo(int progress, boolean force);
    /**
     * get the progress value.
     */
    public int getProgress();
    /**
     * set the progress value. (use at set new progress)
     * @param progress
     */
    public void setProgress(int progress, MediaPlayer from);
    /**
     * set the max value. (use at set new max)
     * @param max
     */
    public void setMax(int max, MediaPlayer from);
    /**
     * get the max value.
     */
    public int getMax();
    
    /**
     * notify the change of max. (use at set new max)
     */
    public void notifyChangeMax();

    /**
     * third person play input.
     */
    public void setPlay(MediaPlayer from);
    /**
     * third person pause input.
     */
    public void setPause(MediaPlayer from);
    /**
     * third person completed input.
     */
    public void setCompleted(MediaPlayer from);
    /**
     * third person input for frame back.
     */
    public void frameBack();
    /**
     * third person input for frame forward.
     */
    public void frameForward();
    /**
     * is repeat enabled?
     */
    public boolean isRepeat();
    
    
    /**
     * Receives control input. Each callback passes the MediaControl it came from, so a single
     * player can respond to the control that sent the input.
     */
    public interface MediaPlayer {
        /**
         * play input.
         */
        public void onPlay(MediaControl mediaControl, float timeScale);
        /**
         * pause input.
         */
        public void onPause(MediaControl mediaControl);
        /**
         * seek input.
         * @param progress
         */
        public void onSeek(MediaControl mediaControl, int progress, boolean force);
        /**
         * onRequestMax input. (When need new max value.)
         */
        public void onRequestMax(MediaControl mediaControl);
        /**
         * completed input.
         */
        public void onCompleted(MediaControl mediaControl);
        /**
         * repeat input.
         */
        public void onRepeat(MediaControl mediaControl, float timeScale);
        /**
         * frame back input.
         */
        public void onFrameBack(MediaControl mediaControl);
        /**
         * frame forward input.
         */
        public void onFrameForward(MediaControl mediaControl);
    }
}
