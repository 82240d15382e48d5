/*
 * Holds a video's frame size and timing and converts between microsecond timestamps and frame
 * numbers. setPeriod must be called with a positive frame count before the period getters and the
 * conversion methods, since each divides by values it sets.
 */
package com.renvetro.cam_coach_v1.platform.media;

/**
 * 動画フレーム抽出実装テスト用、動画情報保持クラス
 */

public class VideoInfo {
    private int width			= 0;	/**< 画像横サイズ		*/
    private int height			= 0;	/**< 画像縦サイズ		*/
    private int framePeriodTime;        /**< 1フレーム時間	*/
    private int seekPeriodTime;         /**< 規定時間			*/
    private int seekPeriodFrame;        /**< 規定時間のフレーム数*/
    private int lastFrame		= 0;	/**< 最終フレーム数	*/
    private long lastTimeUs	= 0;	/**< 最終時間[us]	*/

    public VideoInfo() {
        seekPeriodTime = 0;
        seekPeriodFrame = 0;
    }

    public void setSize(int w, int h) {
        width  = w;
        height = h;
    }

    public void setPeriod(long aTimeUs, long bTimeUs, int frame) {
        seekPeriodTime  = (int)(bTimeUs - aTimeUs);
        seekPeriodFrame = frame;
        // Example: setPeriod(0, 1000000, 30) gives seekPeriodTime 1000000 and framePeriodTime
        // 1000000 / 30 = 33333 by integer division.
        framePeriodTime = seekPeriodTime / seekPeriodFrame;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getPeriodUs() {
        return seekPeriodTime / seekPeriodFrame;
    }

    public long getPeriodMillis() {

        return getPeriodUs() / 1000;
    }

    /**
     * With a period of 33333 us, getPeriodMillis gives 33 and this gives the remaining 333 us.
     */
    public int getPeriodUnderUs() {
        return (int)(getPeriodUs() % 1000);
    }

    public void setLastTimeUs(long timeUs) {
        lastTimeUs = timeUs;
    }

    public void setLastFrame(int frame) {
        lastFrame = frame;
    }


    public long getLastTimeUs() {
        return lastTimeUs;
    }

    public int getLastFrame() {
        return lastFrame;
    }

    public int getFrameFromTime(long timeUs) {
        // Example with the 30-frame period above: timeUs 2500000 gives seekCount 2, remainder
        // 500000, 500000 / 33333 = 15 frames, so frame 2 * 30 + 15 = 75.
        int seekCount      = (int)(timeUs / seekPeriodTime);
        int seekUnderTime  = (int)(timeUs % seekPeriodTime);
        int seekUnderFrame = seekUnderTime / framePeriodTime;

        return (seekCount * seekPeriodFrame) + seekUnderFrame;
    }

    public long getTimeFromFrame(int frame) {
        // Casting to long before multiplying keeps the product from overflowing int; frame 75
        // gives 1000000 * 75 / 30 = 2500000 us.
        return (long)seekPeriodTime * (long)frame / (long)seekPeriodFrame;
    }
}
