/*
 * Builds the camera's fixed request paths and JSON command bodies as plain strings. Most are
 * returned as constants; the rest are stitched from fragment constants and numeric arguments.
 * Nothing is parsed or validated, and callers such as CancelAvTransfer pass these strings straight
 * into a POST. The class has only static members and cannot be instantiated.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import org.json.JSONObject;

public class CommandBuilder implements WebApi {
	private static final String CMD_GET_AV_TRANSFER_STATUS 					= "{\"Command\":\"GetAvTransferStatus\"}";
	private static final String CMD_CANCEL_AV_TRANSFER 						= "{\"Command\":\"CancelAvTransfer\"}";
	/**
	 * Fragments that toStringGetMediaInfo joins with its arguments; they form valid JSON only in
	 * that order.
	 */
	private static final String CMD_GET_MEDIA_INFO_1 						= "{\"Command\":\"GetMediaInfo\",\"Params\":{\"StartIndexNum\":";
	private static final String CMD_GET_MEDIA_INFO_2 						= ",\"ReqCount\":";
	private static final String CMD_GET_MEDIA_INFO_3 						= "}}";

	private static final String CMD_GET_MEDIA_TOTAL 						= "{\"Command\":\"GetMediaTotal\"}";

	/**
	 * Asks for a 640x360, 16:9 JPEG stream at 15 frames per second plus L16 audio; the escaped
	 * slashes arrive as \/, which JSON reads as a plain slash.
	 */
	private static final String CMD_MONITOR_START 							= "{\"Command\":\"MonitorStart\",\"Params\":{\"Video\":{\"RequestType\":\"image\\/jpeg\",\"Width\":640,\"Height\":360,\"AspectRatio\":\"16:9\",\"FrameRate\":15},\"Audio\":{\"RequestType\":\"audio\\/L16\"}}}";
	private static final String CMD_MONITOR_STOP 							= "{\"Command\":\"MonitorStop\"}";

	private static final String CMD_SET_CAM_CTRL_1 							= "{\"Command\":\"SetCamCtrl\",\"Params\":{\"Ctrl\":\"";
	private static final String CMD_SET_CAM_CTRL_2 							= "\"}}";

	/**
	 * Joined in order 1 to 5, then 6_1 or 6_2 depending on reducedSize; both endings fix the
	 * resolution at 640x360.
	 */
	private static final String CMD_START_AV_TRANSFER_1 					= "{\"Command\":\"StartAvTransfer\",\"Params\":{\"RequestType\":";
	private static final String CMD_START_AV_TRANSFER_2 					= ",\"IndexNum\":";
	private static final String CMD_START_AV_TRANSFER_3 					= ",\"StartTime\":";
	private static final String CMD_START_AV_TRANSFER_4 					= ",\"Duration\":";
	private static final String CMD_START_AV_TRANSFER_5		 				= ",\"FreeSpace\":";
	private static final String CMD_START_AV_TRANSFER_6_1	 				= ",\"ReducedSize\":true,\"Resolution\":\"640x360\"}}";
	private static final String CMD_START_AV_TRANSFER_6_2 					= ",\"ReducedSize\":false,\"Resolution\":\"640x360\"}}";
	
	
	private CommandBuilder() {}
	
	
	public static String toStringCmdPath(){
		return "/cgi-bin/cmd.cgi";
	}
	
	
	public static String toStringHelloPath(){
		return "/cgi-bin/hello.cgi";
	}
	
	
	public static String toStringStatusPath(){
		return "/cgi-bin/status.cgi";
	}
	
	
	public static String toStringMJpegPath(){
		return "/cgi-bin/mjpeg.cgi";
	}
	
	
	public static String toStringGetAvTransferStatus(){
		return CMD_GET_AV_TRANSFER_STATUS;
	}


	public static String toStringCancelAvTransfer(){
		return CMD_CANCEL_AV_TRANSFER;
	}
	

	public static String toStringGetMediaInfo(final int index){
		// Asks for exactly one entry; for example index 7 gives StartIndexNum 7 with ReqCount 1.
		return toStringGetMediaInfo(index,1);
	}
	
	
	/**
	 * For example index 5 and size 10 give
	 * {"Command":"GetMediaInfo","Params":{"StartIndexNum":5,"ReqCount":10}}; negative numbers are
	 * written as given.
	 */
	public static String toStringGetMediaInfo(final int index, final int size){
		return (CMD_GET_MEDIA_INFO_1 + String.valueOf(index) + CMD_GET_MEDIA_INFO_2 + String.valueOf(size) + CMD_GET_MEDIA_INFO_3);
	}
	
	
	public static String toStringGetMediaTotal(){
		return CMD_GET_MEDIA_TOTAL;
	}
	

	public static String toStringMonitorStart(){
		return CMD_MONITOR_START;
	}
	
	
	public static String toStringMonitorStop(){
		return CMD_MONITOR_STOP;
	}
	
	
	/**
	 * cmd is inserted between the quotes as is, with no quoting or escaping, so it must already be
	 * valid inside a JSON string.
	 */
	public static String toStringSetCamCtrl(String cmd){
		return CMD_SET_CAM_CTRL_1 + cmd + CMD_SET_CAM_CTRL_2;
	}

	
	/**
	 * format is the only argument passed through JSONObject.quote, which adds the surrounding
	 * quotes and escapes; the numbers go through String.valueOf. For example index 3, freeSpace
	 * 1000, start 0, duration 10 and reducedSize true end in
	 * ,"IndexNum":3,"StartTime":0,"Duration":10,"FreeSpace":1000,"ReducedSize":true,"Resolution":"640x360"}}.
	 */
	public static String toStringStartAvTransfer(final int index, final long freeSpace, final int start, final int duration, final String format, final boolean reducedSize){
		if(reducedSize){
			return CMD_START_AV_TRANSFER_1  + JSONObject.quote(format) 
					+ CMD_START_AV_TRANSFER_2 + String.valueOf(index)
					+ CMD_START_AV_TRANSFER_3 + String.valueOf(start) 
					+ CMD_START_AV_TRANSFER_4 + String.valueOf(duration) 
					+ CMD_START_AV_TRANSFER_5 + String.valueOf(freeSpace) 
					+ CMD_START_AV_TRANSFER_6_1;
		} else {
			return CMD_START_AV_TRANSFER_1  + JSONObject.quote(format) 
					+ CMD_START_AV_TRANSFER_2 + String.valueOf(index) 
					+ CMD_START_AV_TRANSFER_3 + String.valueOf(start) 
					+ CMD_START_AV_TRANSFER_4 + String.valueOf(duration) 
					+ CMD_START_AV_TRANSFER_5 + String.valueOf(freeSpace) 
					+ CMD_START_AV_TRANSFER_6_2;
		}
	}

}
