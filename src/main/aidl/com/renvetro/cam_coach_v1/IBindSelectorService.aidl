package com.renvetro.cam_coach_v1;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;

/**
 * SelectorService's binder interface: every call goes to the camera on the active port.
 */
interface IBindSelectorService {
	void test();
	int getActivePort();
	void setActivePort(int port);
	boolean swapPort(int index1, int index2);
	String getCameraName();
	boolean hasCamera();
	boolean isConnected();
	boolean isConnecting();
	boolean isLan();
	boolean isDirect();
	boolean startCameraSearch();
	boolean stopCameraSearch();
	boolean setCamera(String cameraKey, boolean isLan, String lineSelect, String ipAddr, int port);
	boolean setCameraWithAuth(String cameraKey, boolean isLan, String lineSelect, String ipAddr, int port, String user, String password);
	boolean clearCamera();
	boolean connectCamera();
	boolean disconnectCamera();
	boolean isRecording();
	String getCameraMode();
	DataBundle getCameraStatus();
	boolean startCameraStatus();
	boolean stopCameraStatus();
	boolean startRecording();
	boolean stopRecording();
	boolean changeModeMonitor();
	boolean changeModeMonitorMP4();
	boolean changeModeVideoIndex();
	boolean changeModeVideoIndexMP4();
	boolean getMediaTotal();
	boolean getMediaInfo(int start, int count);
	boolean abortMedia();
	boolean startMonitor();
	boolean stopMonitor();
	boolean startTransfer(int selectedIndex, int before, int after, String dirName, boolean isLowfps);
	boolean stopTransfer();
	boolean startTagging();
	boolean stopTagging();
	boolean setTaggingGood();
	boolean setTaggingCheck();
}
