/*
 * Decodes stubs/clip.h264 and a copy of it with every four-byte start code cut to three bytes, and
 * expects the same nonzero number of 352x288 pictures from each. pictures initialises the shared
 * VideoDecoder for 1920x1080, counts onDecoded calls and turns onDecodeError into a failure. It
 * uninitialises the decoder before returning, so the second call starts fresh.
 */
package cn.cyrelio.mobilevideo.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Live video decodes through the H264Android library; streams may separate their NALs with
 * four-byte or three-byte start codes. It runs where the app does, as the library loads once.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest
{
	/** The pictures of the 352x288 stream that come out of one decode call. */
	static int pictures(byte[] data)
	{
		VideoDecoder decoder = VideoDecoder.getInstance();
		assertEquals(0, decoder.initDecoder(1920, 1080));
		final int[] count = new int[1];
		// The output buffer is sized from the same 1920x1080 given to initDecoder. The count lives
		// in a one-element array because the anonymous listener can only capture effectively final
		// locals.
		decoder.decode(data, data.length, new byte[1920 * 1080 * 2], new VideoDecoderListener()
		{
			public void onDecoded(int width, int height)
			{
				assertEquals(352, width);
				assertEquals(288, height);
				count[0]++;
			}

			public void onDecodeError()
			{
				throw new AssertionError("decode error");
			}
		});
		decoder.UninitDecoder();
		return count[0];
	}

	@Test
	public void threeByteStartCodesDecodeLikeFourByteOnes() throws Exception
	{
		byte[] clip = Files.readAllBytes(Paths.get("stubs/clip.h264"));
		ByteArrayOutputStream three = new ByteArrayOutputStream();
		for (int i = 0; i < clip.length; i++)
		{
			// 00 00 00 01 becomes 00 00 01, which follows the last byte of the NAL before
			if (i + 3 < clip.length && clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 0 && clip[i + 3] == 1)
			{
				continue;
			}
			three.write(clip[i]);
		}
		int expected = pictures(clip);
		// Without this check, a decode that yields no pictures for both inputs would pass the
		// equality below.
		assertTrue(expected > 0);
		assertEquals(expected, pictures(three.toByteArray()));
	}
}
