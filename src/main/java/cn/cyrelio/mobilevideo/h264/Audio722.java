/*
 * Thin Java wrapper over a native G.722 audio codec, loaded from the g722 library when the class
 * is first initialized. Each public method forwards its arguments to a private native method and
 * returns its int result unchanged. The native methods are synchronized on the instance, so one
 * object's codec calls never overlap.
 */
package cn.cyrelio.mobilevideo.h264;

public final class Audio722 {
    static {
        System.loadLibrary("g722");
    }
    public int G722_OpenDecoder()//初始化G722解码器
    {
    	return OpenDecoder();
    }
    public int G722_CloseDecoder()//释放G722解码器
    {
    	return CloseDecoder();
    }
    public int G722_Decode(byte[] input_frame, int len, short[] out_frame)
    {
    	return Decode(input_frame,len,out_frame);
    }
    
    public int G722_OpenEncoder()//初始化G722编码器
    {
    	return OpenEncoder();
    }
    public int G722_CloseEncoder()//释放G722编码器
    {
    	 return CloseEncoder();
    }
    /**
     * Unlike G722_Decode, the output array here is of boxed Byte, not primitive byte.
     */
    public int G722_Encode(short[] input_frame,int len,Byte[] out_frame)
    {
    	return Encode(input_frame,len,out_frame);
    }

    private synchronized native int OpenDecoder();
    private synchronized native int CloseDecoder();
    private synchronized native int Decode(byte[] input_frame, int len, short[] out_frame);
    private synchronized native int OpenEncoder();
    private synchronized native int CloseEncoder();
    private synchronized native int Encode(short[] input_frame,int len,Byte[] out_frame);

}
