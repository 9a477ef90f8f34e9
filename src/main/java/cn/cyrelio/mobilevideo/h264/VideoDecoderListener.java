/*
 * Callback for VideoDecoder.decode: onDecoded gives the picture size after a decoded frame, and
 * onDecodeError reports a failed native call.
 */
package cn.cyrelio.mobilevideo.h264;

public interface VideoDecoderListener {
	public abstract void onDecoded(int width, int height);
	public abstract void onDecodeError();
}
