/*
 * Base for session requests. Each exec takes the caller's connection info, swaps in a fixed
 * sub-path and sends a GET through the shared client, with this object as the callback. The
 * callbacks do nothing here; subclasses override them to report the outcome to their listeners.
 */
package com.renvetro.cam_coach_v1.middle.camera.connect;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class SessionBase implements HttpClientCommunication.Callback{
	private static final boolean D = false;
    private static final String TAG = "SessionBase";


	protected final HttpClientCommunication client;
	/**
	 * Reused for every request, so the path is set on this object and not on the caller's info.
	 */
	private final HttpConnectInfo info;

	
	public SessionBase(final HttpClientCommunication client){
		this.client = client;
		this.info = new HttpConnectInfo();
    }
	

	synchronized protected void abort(){
		client.abort();
		
        return;
    }

	
	synchronized protected boolean exec(final HttpConnectInfo info,final String subPath){
		return this.exec(info, subPath, 0);
    }
	

	synchronized protected boolean exec(final HttpConnectInfo info,final String subPath, final int delayMillis){
		this.info.set(info);
        this.info.path = subPath;

        return client.requestGet(this.info,this,delayMillis,false);
    }


    public void onRequestError(){
	}
	
	
	public void onResponseStarted(int status, long contentLength, String contentType){
    }
    

	public void onResponseProgress(byte[] data, int count){
    }


	public void onResponseCompleted(){
	}


	public void onResponseError(int status){
    }
}
