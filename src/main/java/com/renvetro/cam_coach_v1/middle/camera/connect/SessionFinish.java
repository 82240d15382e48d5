/*
 * Sends the session-finish GET with no delay and reports the outcome to an optional listener.
 * Completion counts as success, and a request error or any error status counts as failure.
 */
package com.renvetro.cam_coach_v1.middle.camera.connect;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class SessionFinish extends SessionBase{
	public interface OnSessionFinishListener{
		void 	onSessionFinishSuccess();
		void 	onSessionFinishFailed();
	}

	private final OnSessionFinishListener listener;

	
	public SessionFinish(final HttpClientCommunication client,final OnSessionFinishListener listener){
		super(client);
		
		this.listener = listener;
    }
	

	synchronized public void abort(){
		super.abort();
		
        return;
    }


	synchronized public boolean exec(final HttpConnectInfo info){
		// Goes through the base two-argument exec, which passes a delay of zero.
		return super.exec(info,ConnectApi.PATH_FINISH);
    }


    @Override
    public void onRequestError(){
    	if(listener != null){listener.onSessionFinishFailed();}
	}
	
	
	@Override
	public void onResponseError(int status){
		if(listener != null){listener.onSessionFinishFailed();}
    }
    

	@Override
	public void onResponseCompleted(){
		if(listener != null){listener.onSessionFinishSuccess();}
    }
}
