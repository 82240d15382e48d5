/*
 * CameraMedia sends two camera web requests over one HTTP client: a media total query and a paged
 * media info query, each backed by a request object built in the constructor. Results come back
 * through inner adapters, which forward them to the OnMediaListener and drop them when that
 * listener is null. abort cancels both requests together.
 */
package com.renvetro.cam_coach_v1.middle.camera;

import com.renvetro.cam_coach_v1.middle.camera.webapi.GetMediaInfo;
import com.renvetro.cam_coach_v1.middle.camera.webapi.GetMediaTotal;
import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class CameraMedia {
    private static final String TAG = "CameraMedia";
    private static final boolean D = false;
    
    private final OnMediaListener listener;
    
    private final GetMediaTotal mediaTotal;
    private final GetMediaInfo mediaInfo;
    
    public CameraMedia(HttpClientCommunication client, OnMediaListener listener) {
        this.listener = listener;
        
        mediaTotal = new GetMediaTotal(client, new OnMediaTotalListenerImpl());
        mediaInfo = new GetMediaInfo(client, new OnMediaInfoListenerImpl());
    }
    
    public void abort() {
    	mediaTotal.abort();
    	mediaInfo.abort();
    }
    
    /**
     * Returns only whether exec accepted the request; the count and date come later through
     * onMediaTotal.
     */
    public boolean total(HttpConnectInfo connectInfo) {
    	return mediaTotal.exec(connectInfo);
    }
    
    /**
     * index and count are passed unchanged to GetMediaInfo.
     */
    public boolean info(HttpConnectInfo connectInfo, int index, int count) {
    	return mediaInfo.exec(connectInfo, index, count);
    }
    
    public interface OnMediaListener {
    	public void onMediaTotal(final int count, final String lastDateTime);
        public void onMediaInfo(final DataBundle[] infos);
    }
    
    public class OnMediaTotalListenerImpl implements GetMediaTotal.OnMediaTotalListener {
		@Override
		public void onMediaTotal(int count, String date) {
			if (null != listener) {
				listener.onMediaTotal(count, date);
			}
		}
    }
    
    public class OnMediaInfoListenerImpl implements GetMediaInfo.OnMediaInfoListener {
		@Override
		public void onMediaInfo(DataBundle[] info) {
			if(null != listener) {
				listener.onMediaInfo(info);
			}
		}
    }
}
