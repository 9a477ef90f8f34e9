/*
 * Round-trips little-endian 16-bit PCM through AudioCodec.G711_EnCode and G711_Decode. It expects
 * one mu-law byte per sample and two PCM bytes back, each within a bound that grows with
 * magnitude. It also expects full-scale inputs to decode to plus and minus 32124.
 */
package cn.cyrelio.mobilevideo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Listening decodes the transfer's G.711 mu-law, talking back encodes the microphone to it.
 */
public class AudioCodecTest
{
	@Test
	public void encodedSamplesDecodeWithinTheQuantisationStep()
	{
		int count = 0;
		byte[] pcm = new byte[2 * 131];
		// -32000 to 32000 in steps of 500 gives 129 samples, so count ends at 129 and only 258 of
		// the 262 bytes are used.
		for (int v = -32000; v <= 32000; v += 500, count++)
		{
			pcm[2 * count] = (byte) v;
			pcm[2 * count + 1] = (byte) (v >> 8);
		}
		byte[] ulaw = new byte[count];
		assertEquals(count, AudioCodec.G711_EnCode(ulaw, pcm, 2 * count));
		byte[] decoded = new byte[2 * count];
		assertEquals(2 * count, AudioCodec.G711_Decode(decoded, ulaw, count));
		for (int i = 0; i < count; i++)
		{
			int v = -32000 + 500 * i;
			int back = (short) ((decoded[2 * i] & 0xFF) | (decoded[2 * i + 1] << 8));
			// The allowed error is (|v| + 132) / 16 in integer division. That is 8 at v = 0 and
			// 2008 at v = 32000, following the mu-law step size as it grows with magnitude.
			assertTrue(v + " came back as " + back, Math.abs(back - v) <= (Math.abs(v) + 132) / 16);
		}
	}

	@Test
	public void fullScaleSamplesTakeTheLargestCodes()
	{
		// Little-endian 0x7FFF (32767) and 0x8000 (-32768), the extremes of a 16-bit sample.
		byte[] pcm = { (byte) 0xFF, 0x7F, 0x00, (byte) 0x80 };
		byte[] ulaw = new byte[2];
		AudioCodec.G711_EnCode(ulaw, pcm, 4);
		byte[] decoded = new byte[4];
		AudioCodec.G711_Decode(decoded, ulaw, 2);
		assertEquals(32124, (short) ((decoded[0] & 0xFF) | (decoded[1] << 8)));
		assertEquals(-32124, (short) ((decoded[2] & 0xFF) | (decoded[3] << 8)));
	}
}
