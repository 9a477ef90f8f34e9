/*
 * Splits an incoming H.264 byte stream into NAL units and feeds each complete one to a native
 * decoder. decode copies input bytes into NalBuf through MergeBuffer, which stops right after a 00
 * 00 01 or 00 00 00 01 start code. Each time a start code closes a unit, the unit minus that
 * trailing code goes to DecoderNal, and the listener hears of the result. NalBuf, its fill level
 * and both start-code windows persist across decode calls, so one unit may span several input
 * chunks.
 */
package cn.cyrelio.mobilevideo.h264;

public final class VideoDecoder {

	// sliding window over the last bytes read, equals 1 after a 00 00 00 01 start code
	private int mTrans = 0x0F0F0F0F;
	/**
	 * Bytes currently held in NalBuf, counting the leading start code.
	 */
	private int NalBufUsed = 0;
	/**
	 * True until the first start code is seen; bytes before it are never decoded.
	 */
	private boolean bFirst = true;
	/**
	 * True until a unit of NAL type 7 (SPS) has been found; units before it are discarded.
	 */
	private boolean bFindPPS = true;
	private byte[] NalBuf = new byte[1024 * 1024];
	private int nalLen;
	/**
	 * Volatile so that a halt() from another thread is seen by the decode loop.
	 */
	private volatile boolean halt = false;
	/**
	 * Three-byte counterpart of mTrans, masked to 24 bits, equal to 1 right after 00 00 01.
	 */
	private int mTrans001 = 0x000F0F0F;
	/**
	 * Kind of start code last found: true for four bytes, false for three; it decides how many
	 * trailing bytes are cut and which prefix is rewritten.
	 */
	private boolean start0001 = true;

	static {
		System.loadLibrary("H264Android");
	}

	public void halt() {
		halt = true;
	}

	/**
	 * Returns a new decoder with its own buffers on every call.
	 */
	public static VideoDecoder getInstance() {
		return new VideoDecoder();
	}

	public int initDecoder(int width, int height) {
		halt = false;
		ResetPicInfo();
		return InitDecoder(width, height);
	}

	/**
	 * Copies up to SockRemain bytes from SockBuf[SockBufUsed..] to NalBuf[NalBufUsed..], shifting
	 * each byte into both windows, and returns how many it copied. The byte that completes a start
	 * code is counted, so the caller resumes right after it. The four-byte form is checked first,
	 * so 00 00 00 01 is never reported as the three-byte form.
	 */
	private int MergeBuffer(byte[] NalBuf, int NalBufUsed, byte[] SockBuf, int SockBufUsed, int SockRemain) {
		int i = 0;
		byte Temp;
		for (i = 0; i < SockRemain; i++) {
			Temp = SockBuf[i + SockBufUsed];
			NalBuf[i + NalBufUsed] = Temp;

			mTrans <<= 8;
			mTrans |= Temp;
			mTrans001 <<= 8;
			mTrans001 |= Temp;
			// the three-byte window keeps only the last three bytes
			mTrans001 &= 0x00FFFFFF;
			if (mTrans == 1) {
				start0001 = true;
				i++;
				break;
			} else if (mTrans001 == 1) {
				System.out.println(">>>>>>>>VideoDecoder start 001");
				start0001 = false;
				i++;
				break;
			}
		}
		return i;
	}

	public void decode(byte[] srcBuf, int bytesRead, byte[] out, VideoDecoderListener videoDecoderListener) {
		int SockBufUsed = 0;

		while (!halt && bytesRead - SockBufUsed > 0) {
			if (NalBufUsed >= NalBuf.length) {
				// NAL does not fit into the buffer: drop it and wait for the next start code
				NalBufUsed = 0;
				// With bFirst set again, the next start code only opens a new unit instead of
				// closing the discarded partial one.
				bFirst = true;
			}
			// The copy is capped at the free room in NalBuf, so a full buffer is caught and reset
			// on the next outer pass.
			nalLen = MergeBuffer(NalBuf, NalBufUsed, srcBuf, SockBufUsed,
					Math.min(bytesRead - SockBufUsed, NalBuf.length - NalBufUsed));
			NalBufUsed += nalLen;
			SockBufUsed += nalLen;
			// Both windows are reset to all ones at once, so this loop runs once per start code
			// found; the continue below ends it too.
			while (!halt && (mTrans == 1 || (mTrans001) == 1)) {
				mTrans = 0xFFFFFFFF;
				mTrans001 = 0x00FFFFFF;
				if (bFirst == true) // the first start flag
				{
					bFirst = false;
				} else // a complete NAL data, include 0x00000001 trail.
				{
					// Example: after 00 00 00 01 67 ..., NalBuf[4] is 0x67, and 0x67 & 0x1F = 7,
					// so decoding begins; NalBuf[3] covers the three-byte prefix case.
					if (bFindPPS == true)
					{
						// drop every NAL before the first SPS (NAL type 7)
						if ((NalBuf[4] & 0x1F) != 7 && (NalBuf[3] & 0x1F) != 7)
						{
							if (start0001) {
								NalBuf[0] = 0;
								NalBuf[1] = 0;
								NalBuf[2] = 0;
								NalBuf[3] = 1;
								NalBufUsed = 4;
							} else {
								NalBuf[0] = 0;
								NalBuf[1] = 0;
								NalBuf[2] = 1;
								NalBufUsed = 3;
							}
							continue;
						} else {
							bFindPPS = false;
						}
					}
					try {
						if (start0001) {
							if (!halt) {
								// Example: 00 00 00 01 plus 20 NAL bytes plus the next 00 00 00 01
								// gives 28 bytes used, and 24 are passed, leading prefix included.
								int DLen = DecoderNal(NalBuf, NalBufUsed - 4, out);
								if (DLen >= 0) {
									// Width and height are read from the native side after each
									// call with a non-negative result.
									videoDecoderListener.onDecoded(GetPicWidth(), GetPicHeight());
								}
							}
						} else {
							if (!halt) {
								int DLen = DecoderNal(NalBuf, NalBufUsed - 3, out);
								if (DLen >= 0) {
									videoDecoderListener.onDecoded(GetPicWidth(), GetPicHeight());
								}
							}
						}
					} catch (Error err) {
						// A Throwable from the native call is reported as a decode failure, and
						// the loop carries on with the next unit.
						videoDecoderListener.onDecodeError();
						System.out.println(">>>>>>>>DecoderNal() error " + err.toString());
						err.printStackTrace();
					} catch (Exception e) {
						System.out.println(">>>>>>>>DecoderNal() exception " + e.toString());
						videoDecoderListener.onDecodeError();
						e.printStackTrace();
					}
				}
				// The start code just found becomes the prefix of the next unit, so the type byte
				// stays at offset 3 or 4.
				if (start0001) {
					NalBuf[0] = 0;
					NalBuf[1] = 0;
					NalBuf[2] = 0;
					NalBuf[3] = 1;
					NalBufUsed = 4;
				} else {
					NalBuf[0] = 0;
					NalBuf[1] = 0;
					NalBuf[2] = 1;
					NalBufUsed = 3;
				}
			}
		}

	}

	private synchronized native int InitDecoder(int width, int height);

	public synchronized native int UninitDecoder();

	private synchronized native int ResetPicInfo();

	public synchronized native int GetPicWidth();

	public synchronized native int GetPicHeight();

	private synchronized native int DecoderNal(byte[] nalBuf, int nalLen, byte[] pOutYuv);

}
