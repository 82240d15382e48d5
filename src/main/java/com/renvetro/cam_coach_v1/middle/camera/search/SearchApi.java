/*
 * Constants for a search sent to a multicast group: target address and port, a timeout in
 * milliseconds, a TTL, a count limit, a receive size, the JSON request command, and key names.
 */
package com.renvetro.cam_coach_v1.middle.camera.search;

public interface SearchApi {
	public static final String REQ_ADDR 			= "239.255.255.249";
	/** System property that, when set, names the address the search is sent to instead of REQ_ADDR. */
	public static final String ADDR_PROPERTY 	= "com.renvetro.cam_coach_v1.search.addr";
    public static final int REQ_PORT 				= 7872;
    public static final int TO_MILLIS 				= 1000; //millisecond
    public static final int TTL 					= 4;
    public static final int SEARCH_MAX 				= 16;
    public static final int RX_SIZE 				= 256;
    

    public static final String REQ_CMD 				= "{\"Command\":\"Search_Everio2012Regular\"}";
    
    public static final String DATA 				= "Data";
    public static final String HOST 				= "Host";
    public static final String PORT 				= "Port";
    public static final String CAMERA_NAME 			= "CameraName";
    public static final String SCHEME 				= "Scheme";
}
