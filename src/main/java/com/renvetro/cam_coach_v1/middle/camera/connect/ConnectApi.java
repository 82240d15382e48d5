/*
 * Sub-paths for the session start, continue and finish requests, each written into a connection's
 * path field.
 */
package com.renvetro.cam_coach_v1.middle.camera.connect;

public interface ConnectApi {
	public static final String PATH_START			= "/start.php";
    public static final String PATH_CONTINUE		= "/php/session_continue.php";
    public static final String PATH_FINISH			= "/php/session_finish.php";
}
