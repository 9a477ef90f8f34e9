/*
 * Builds 40-byte packets that fill only a 0xFF head, a little-endian 16-bit frame number at 13, a
 * type at 20 and the number's low byte at 23. These are fed to VideoDataSort and AudioDataSort.
 * Order records the number of each packet passed to PStreamCallback, and each test compares that
 * list with the expected order. The cases are reordering, a late duplicate, the wrap from 65535 to
 * 0, and a frame repeated while a gap is open. Two video cases cover a cached key frame after more
 * than a hundred cached frames, and late frames near the wrap.
 */
package cn.cyrelio.mobilevideo.sort;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The transfer's packets can come out of order; the sorters hand them on by frame number.
 */
public class DataSortTest
{
	/** A 0x39 or 0x38 packet: frame number at 13, frame type at 20, the number again at 23. */
	static byte[] frame(int number, int type)
	{
		byte[] p = new byte[40];
		p[0] = (byte) 0xFF;
		p[13] = (byte) number;
		p[14] = (byte) (number >> 8);
		p[20] = (byte) type;
		// Only the low byte of the number is repeated here, while bytes 13 and 14 hold all 16
		// bits.
		p[23] = (byte) number;
		return p;
	}

	/** A video packet whose NAL is an IDR slice. */
	static byte[] keyFrame(int number)
	{
		byte[] p = frame(number, 1);
		// 0x65 has NAL type 5 (an IDR slice in H.264) in its low five bits.
		p[27] = 0x65;
		return p;
	}

	static void input(VideoDataSort video, AudioDataSort audio, int... numbers)
	{
		for (int number : numbers)
		{
			video.InputData(frame(number, 1), 40);
			// Sound packets carry type 'P' at byte 20, as PlatformStandIn's 0x38 packets do.
			audio.InputData(frame(number, 'P'), 40);
		}
	}

	static final class Order implements StreamCallback
	{
		final List<Integer> numbers = new ArrayList<Integer>();

		@Override
		public void PStreamCallback(byte[] data, int dataLen, int streamFrameType)
		{
			// Rebuilds the little-endian number, so bytes FF FF give 65535 and 00 00 give 0.
			numbers.add((data[13] & 0xFF) | (data[14] & 0xFF) << 8);
		}
	}

	@Test
	public void videoFramesAreReorderedAndLateOnesDropped()
	{
		Order order = new Order();
		VideoDataSort sort = new VideoDataSort(order);
		// 2 arrives after 3 and 4 and is expected to release 2, 3 and 4 in order. The second 3
		// comes after 5 has gone out, so it is expected to be dropped.
		for (int number : new int[] { 1, 3, 4, 2, 5, 3, 6 })
		{
			sort.InputData(frame(number, 1), 40);
		}
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), order.numbers);
	}

	@Test
	public void audioFramesAreReordered()
	{
		Order order = new Order();
		AudioDataSort sort = new AudioDataSort(order);
		for (int number : new int[] { 7, 9, 8, 10 })
		{
			sort.InputData(frame(number, 'P'), 40);
		}
		assertEquals(Arrays.asList(7, 8, 9, 10), order.numbers);
	}

	@Test
	public void numbersGoOnFrom65535To0()
	{
		Order video = new Order(), audio = new Order();
		input(new VideoDataSort(video), new AudioDataSort(audio), 65534, 65535, 0, 1);
		assertEquals(Arrays.asList(65534, 65535, 0, 1), video.numbers);
		assertEquals(Arrays.asList(65534, 65535, 0, 1), audio.numbers);
	}

	/**
	 * A sorter stuck on the repeated frame fails at 10 s instead of hanging.
	 */
	@Test(timeout = 10000)
	public void aFrameRepeatedBeforeTheGapFillsIsKeptOnce()
	{
		Order video = new Order(), audio = new Order();
		VideoDataSort videoSort = new VideoDataSort(video);
		AudioDataSort audioSort = new AudioDataSort(audio);
		input(videoSort, audioSort, 7);
		// 101 copies of 9 arrive while 8 is missing, yet only one 9 is expected once 8 fills the
		// gap.
		for (int i = 0; i < 101; i++)
		{
			input(videoSort, audioSort, 9);
		}
		input(videoSort, audioSort, 8);
		assertEquals(Arrays.asList(7, 8, 9), video.numbers);
		assertEquals(Arrays.asList(7, 8, 9), audio.numbers);
	}

	@Test
	public void overAHundredCachedSendsFromACachedKeyFrame()
	{
		Order order = new Order();
		VideoDataSort sort = new VideoDataSort(order);
		sort.InputData(frame(1, 1), 40);
		List<Integer> expected = new ArrayList<Integer>(Arrays.asList(1));
		// Frame 2 never arrives, so 3 to 104 (102 frames) wait behind the gap. Output is expected
		// to resume at the key frame 50 and carry 50 to 104, while 3 to 49 never come out.
		for (int number = 3; number <= 104; number++)
		{
			sort.InputData(number == 50 ? keyFrame(number) : frame(number, 1), 40);
			if (number >= 50)
			{
				expected.add(number);
			}
		}
		assertEquals(expected, order.numbers);
	}

	@Test
	public void tenLateFramesAfter65535WaitForAKeyFrame()
	{
		Order order = new Order();
		VideoDataSort sort = new VideoDataSort(order);
		// After 65535, ten copies of 65000 and then 0 are expected to produce nothing. Only the
		// key frame 1 is expected to go out.
		sort.InputData(frame(65535, 1), 40);
		for (int i = 0; i < 10; i++)
		{
			sort.InputData(frame(65000, 1), 40);
		}
		sort.InputData(frame(0, 1), 40);
		sort.InputData(keyFrame(1), 40);
		assertEquals(Arrays.asList(65535, 1), order.numbers);
	}
}
