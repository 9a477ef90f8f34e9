/*
 * One queued packet: its bytes, valid length and source connection id.
 */
package cn.cyrelio.mobilevideo.socket;

import cn.cyrelio.mobilevideo.util.AlgorithmClass;

public class Packet
{
	public byte pBuf[] = new byte[AlgorithmClass.getDefaultBufferSize()];
	public int iBufLength;
	public int iConnectID;
}
