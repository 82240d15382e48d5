/*
 * Posts the cancel-AV-transfer JSON command to the camera command path and reports a single
 * boolean to the listener. Transport and status errors report false. On completion the base class
 * first aborts the client, and then the buffered body is read once. The result is true only when
 * the body's Result field is Success.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class CancelAvTransfer extends ControlBase{
	private static final boolean D = false;
    private static final String TAG = CancelAvTransfer.class.getSimpleName();
	

	public interface OnCancelAvListener {
		void onCancelAv(final boolean success);
	}
	
	private final OnCancelAvListener listener;
	

    public CancelAvTransfer(final HttpClientCommunication client, final OnCancelAvListener listener) {
    	super(client);

    	this.listener = listener;
    }
    

	public boolean exec(final HttpConnectInfo info) {
		return super.execPost(info, CommandBuilder.toStringCmdPath(), CommandBuilder.toStringCancelAvTransfer(), 0);
    }
	

	@Override
	public void onRequestError(){
		super.onRequestError();

    	if(listener != null){listener.onCancelAv(false);}
	}
	
	
	@Override
	public void onResponseError(int status){
    	super.onResponseError(status);

    	if(listener != null){listener.onCancelAv(false);}
    }
    

	@Override
	public void onResponseCompleted(){
		super.onResponseCompleted();

		// getContentBody also closes and clears the buffer, so the body can be read only here.
		String contentString = super.getContentBody();
		boolean isSuccess = false;
		if(contentString != null){
			isSuccess = CommandParser.isSuccess(contentString);
		}

    	if(listener != null){listener.onCancelAv(isSuccess);}
    }
}
