/*
 * G.711 μ-law codec over byte buffers: G711_Decode expands each μ-law byte into a 16-bit
 * little-endian PCM sample, and G711_EnCode reads little-endian 16-bit samples and compresses each
 * to one byte through linear2ulaw, which finds the segment by searching seg_end.
 */
package cn.cyrelio.mobilevideo.util;

public class AudioCodec {

	private static short Alaw_to_linear(byte alaw) {
		byte a_val = (byte) (alaw ^ 0xD5);
		int sign = a_val & 0x80;
		int exponent = (a_val & 0x70) >> 4;
		int data = a_val & 0x0F;

		data = (data << 4) + 8;
		if (exponent != 0) {
			data += 0x100;
		}
		if (exponent > 1) {
			data <<= (exponent - 1);
		}

		if (sign != 0) {
			data = -data;
		}
		return ((short) data);
	}

	private static short ulaw2linear(byte u_val) {
		int t;

		u_val = (byte) ~u_val;
		t = ((u_val & 0x0F) << 3) + BIAS;
		t <<= ((u_val & 0x70) >> 4);
		t = ((u_val & 0x80) != 0) ? (BIAS - t) : (t - BIAS);

		return ((short) t);
	}

	/**
	 * pDes must hold 2*iResLength bytes; returns bytes written. Byte 0xFF inverts to 0, giving t =
	 * 132 and sample 132 - BIAS = 0.
	 */
	public static int G711_Decode(byte[] pDes, byte[] pRes, int iResLength) {
		for (int iLoop = 0; iLoop < iResLength; iLoop++) {
			short shValues = ulaw2linear(pRes[iLoop]);
			pDes[iLoop * 2] = (byte) (shValues & 0xFF);
			pDes[iLoop * 2 + 1] =(byte) ((shValues >> 8) & 0xFF);
		}
		return iResLength * 2;
	}



	/**
	 * Upper bound of the biased magnitude in each of the eight segments.
	 */
	private static short seg_end[] = { 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF };

	private static int search(int val, short table[], int size) {
		int i;

		// Returns the first segment whose bound is at least val, or size when val exceeds every
		// bound.
		for (i = 0; i < size; i++) {
			if (val <= table[i]) {
				return (i);
			}
		}
		return (size);
	}

	private static byte linear2ulaw(short pcm_val) {
		int mask;
		int seg;

		// an int, as the biased magnitude of a loud sample no longer fits a short
		int s;

		if (pcm_val < 0) {
			// The biased magnitude of -32768 is 32900, past 0x7FFF, so it falls into the clipping
			// branch and encodes as 0x00; a positive clip gives 0x80.
			s = BIAS - pcm_val;
			mask = 0x7F;
		} else {
			s = pcm_val + BIAS;
			mask = 0xFF;
		}

		seg = search(s, seg_end, 8);

		if (seg >= 8)
		{
			return (byte) ((0x7F ^ mask));
		} else {
			// Sample 0 gives s = 132 and segment 0, so uval is 0 and the result 0xFF, which
			// decodes back to 0.
			byte uval = (byte) ((seg << 4) | ((s >> (seg + 3)) & 0xF));
			return (byte) (uval ^ mask);
		}
	}


	private static final int BIAS = 0x84;

	public static int G711_EnCode(byte[] pCodecBits, byte[] pBuffer, int nBufferSize) {
		// An odd trailing byte is ignored; pCodecBits needs nBufferSize / 2 bytes, and that count
		// is returned.
		short[] buffer = new short[nBufferSize / 2];

		for (int i = 0; i < nBufferSize / 2; i++) {
			buffer[i] = (short) ((pBuffer[i * 2] & 0xff) | ((pBuffer[i * 2 + 1] & 0xff) << 8));
		}

		for (int i = 0; i < nBufferSize / 2; i++) {
			pCodecBits[i] = linear2ulaw(buffer[i]);
		}

		return nBufferSize / 2;
	}
}
