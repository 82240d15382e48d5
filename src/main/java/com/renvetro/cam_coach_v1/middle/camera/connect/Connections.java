/*
 * Keeps one lazily created HTTP client per connection type, indexed by the integer constants
 * below, so each kind of traffic reuses its own client. get builds and initialises a client the
 * first time a slot is used. release tears down one slot, and init, deinit and releaseAll tear
 * down every slot. All methods are synchronized on the instance, so creating and tearing down
 * slots never interleave.
 */
package com.renvetro.cam_coach_v1.middle.camera.connect;

import com.renvetro.cam_coach_v1.platform.http.HttpClientBase;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;

public class Connections {
	public static final int SESSION_START			= 1;
    public static final int SESSION_CONTINUE		= 2;
    public static final int SESSION_FINISH			= 3;
    public static final int HELLO					= 4;
    public static final int STATUS					= 5;
    public static final int CONTROLLER				= 6;
    public static final int DOWNLOADER				= 7;
    public static final int TAGGING_STATE			= 8;
    public static final int TAGGING_CONTROL			= 9;
    public static final int MJPEG					= 10;
    public static final int MAX						= 12;

    /**
     * Slot i holds the client for type i; null means it was never created or has been released.
     */
    private final HttpClientCommunication[] connections = new HttpClientCommunication[MAX];
    
    /**
     * Deinitialises any clients still held and empties every slot, so the next get builds fresh
     * ones.
     */
    synchronized public void init(){
    	for(int i = 0; i < MAX; i++){
    		if(connections[i] != null){
    			connections[i].deinit();
    			connections[i] = null;
    		}
    	}

    	return;
    }


    synchronized public void deinit(){
    	for(int i = 0; i < MAX; i++){
    		if(connections[i] != null){
    			connections[i].deinit();
    			connections[i] = null;
    		}
    	}
    }

    
	synchronized public void release(final int type){
        if(type < MAX && type >= 0){
        	if(connections[type] != null) {
	                connections[type].deinit();
	                connections[type] = null;
	        }
        }
        
        return;
    }
	
	
    synchronized public void releaseAll() {
        deinit();
    }


	/**
	 * Types outside 0 to MAX-1 return null; for example get(12) yields null, while get(10) creates
	 * or returns slot 10.
	 */
	synchronized public HttpClientCommunication get(final int type){
        HttpClientCommunication ret = null;
        if(type < MAX && type >= 0){
        	if(connections[type] == null) {
        		connections[type] = new HttpClientBase();
        		connections[type].init();
	        }
        	ret = connections[type];
        }
        return ret;
    }
}
