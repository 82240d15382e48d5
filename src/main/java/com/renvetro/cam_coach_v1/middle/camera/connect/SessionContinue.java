/*
 * Sends the session-continue GET, optionally after a delay, and turns the client's callbacks into
 * a two-way listener result. A completed response counts as success, and a request error or any
 * error status counts as failure. A null listener leaves the outcome unreported.
 */
package com.renvetro.cam_coach_v1.middle.camera.connect;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class SessionContinue extends SessionBase{
	public interface OnSessionContinueListener{
		void 	onSessionContinueSuccess();
		void 	onSessionContinueFailed();
	}

	private final OnSessionContinueListener listener;

	
	public SessionContinue(final HttpClientCommunication client,final OnSessionContinueListener listener){
		super(client);
		
		this.listener = listener;
    }
	

	synchronized public void abort(){
		super.abort();
		
        return;
    }


	synchronized public boolean exec(final HttpConnectInfo info){
		return this.exec(info, 0);
    }


	/**
	 * delayMillis goes to the client unchanged, and the path is always the continue path.
	 */
	synchronized public boolean exec(final HttpConnectInfo info, final int delayMillis){
		return super.exec(info,ConnectApi.PATH_CONTINUE,delayMillis);
    }


    @Override
    public void onRequestError(){
    	if(listener != null){listener.onSessionContinueFailed();}
	}
	
	
	@Override
	public void onResponseError(int status){
		if(listener != null){listener.onSessionContinueFailed();}
    }
    

	@Override
	public void onResponseCompleted(){
		if(listener != null){listener.onSessionContinueSuccess();}
    }
}
