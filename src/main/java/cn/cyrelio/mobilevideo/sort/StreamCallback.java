package cn.cyrelio.mobilevideo.sort;

/**
 * H264解码数据写入回调接口
 */
public interface StreamCallback
{
	/**
	 * 数据写入接口
	 * @param data 压缩数据
	 * @param dataLen 数据长度
	 * @param streamFrameType 帧类型 0视频 1音频
	 */
	void PStreamCallback(byte[] data,int dataLen,int streamFrameType);
}
