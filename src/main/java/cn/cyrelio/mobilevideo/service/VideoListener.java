/*
 * Callback for video stream outcomes: failure, success, loss and unsupported type.
 */
package cn.cyrelio.mobilevideo.service;

public interface VideoListener {
	public abstract void onVideoFail();
	public abstract void onVideoOK();
	public abstract void onVideoLost();
	public abstract void onVideoTypeUnsupport();
}
