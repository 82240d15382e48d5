/*
 * Sends the session-start GET and maps the client's callbacks to three listener outcomes. A
 * completed response means started, an HTTP 401 status means the credentials were rejected, and
 * any other error status or a request error means failure. Nothing is reported when the listener
 * is null.
 */
package com.renvetro.cam_coach_v1.middle.camera.connect;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

import java.net.HttpURLConnection;

public class SessionStart extends SessionBase{
	private static final boolean D = false;
    private static final String TAG = SessionStart.class.getSimpleName();
     
    
	public interface OnSessionStartListener{
		void 	onSessionStartCompleted();
		void 	onSessionStartAuthError();
		void 	onSessionStartFailed();
	}

	
	private final OnSessionStartListener listener;

	
	public SessionStart(final HttpClientCommunication client,final OnSessionStartListener listener){
		super(client);
		
		this.listener = listener;
    }
	

	@Override
	synchronized public void abort(){
		super.abort();
		
        return;
    }

	
	synchronized public boolean exec(final HttpConnectInfo info){
		// No delay, because the base two-argument exec passes zero.
		return super.exec(info,ConnectApi.PATH_START);
    }


    @Override
    public void onRequestError(){
    	if(listener != null){listener.onSessionStartFailed();}
	}
	
	
	@Override
    public void onResponseError(int status){
    	// Only 401 gets its own outcome; for example 403 or 500 falls through to
    	// onSessionStartFailed.
    	if(HttpURLConnection.HTTP_UNAUTHORIZED == status){
	    	if(listener != null){listener.onSessionStartAuthError();}

    	} else {
	    	if(listener != null){listener.onSessionStartFailed();}
    	}
    }
    

	@Override
	public void onResponseCompleted(){
    	if(listener != null){listener.onSessionStartCompleted();}
    }
}
