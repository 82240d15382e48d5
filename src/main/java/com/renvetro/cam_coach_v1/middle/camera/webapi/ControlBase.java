/*
 * Base for command requests: execGet and execPost send through the shared client with this object
 * as the callback, and the response body is buffered as it streams in. A buffer is created when a
 * response starts with HTTP 200 and grows with each progress chunk. getContentBody hands it out
 * once, then closes and clears it. On completion the client is aborted, so subclasses call super
 * first and then read the body.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class ControlBase implements HttpClientCommunication.Callback{
	private static final boolean D = false;
	private static final String TAG = ControlBase.class.getSimpleName();
	

	private final HttpClientCommunication client;
	/**
	 * Reused for every request and guarded by the synchronized exec methods; only its path is
	 * changed here.
	 */
	private final HttpConnectInfo infoTemp;
	private ByteArrayOutputStream contentBody;
	
	
	public ControlBase(final HttpClientCommunication client) {
		this.client = client;
		this.infoTemp = new HttpConnectInfo();
		this.contentBody = null;
    }
	

	synchronized public boolean abort(){
        return client.abort();
    }


    @Override
	public void onRequestError(){
	}
	
	
	@Override
	public void onResponseError(int code){
    }

	
	@Override
	public void onResponseCompleted(){
    	client.abort();
	}
	

	@Override
	public void onResponseStarted(int status, long contentLength, String contentType){
		if(HttpURLConnection.HTTP_OK == status){
			if(contentBody != null){
				try {
					contentBody.close();
				} catch (IOException e) {
				} finally {
					contentBody = null;
				}
			}
			
			// A known length sizes the buffer up front, so 512 gives capacity 512. Zero, a
			// negative unknown length, or a length too large for an int falls back to a growable
			// default.
			if(contentLength > 0 && contentLength < Integer.MAX_VALUE){
				contentBody = new ByteArrayOutputStream((int)contentLength);
			} else {	
				contentBody = new ByteArrayOutputStream();
			}
		}

		return;
    }
	

	@Override
	public void onResponseProgress(byte[] data, int count){
		if(contentBody != null){
			try {
				// A null data or a count past data's length is dropped silently instead of
				// throwing.
				contentBody.write(data,0,count);
			} catch (NullPointerException e) {
			} catch (IndexOutOfBoundsException e) {
			}
		}
		
		return;
    }
	
	
	synchronized protected boolean execGet(final HttpConnectInfo info,final String path, final int delayMillis){
        infoTemp.set(info);
        infoTemp.path = path;
       
        return client.requestGet(infoTemp, this, delayMillis, false);
    }
	

	synchronized protected boolean execPost(final HttpConnectInfo info,final String path, final String body, final int delayMillis){
        infoTemp.set(info);
        infoTemp.path = path;

        return client.requestPost(infoTemp, this, delayMillis, body, "application/json", false);
    }
	
	
	protected String getContentBody(){
		String ret = null;
		
		if(contentBody != null){
			try{
				// Decoded with the platform default charset. The finally block clears the buffer,
				// so a second call returns null.
				ret = new String(contentBody.toByteArray());
			} finally{
				try {
					contentBody.close();
				} catch (IOException e) {
				} finally {
					contentBody = null;
				}
			}
		}
		
		return ret;
	}
}
