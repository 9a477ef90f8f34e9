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
		p[23] = (byte) number;
		return p;
	}

	static final class Order implements StreamCallback
	{
		final List<Integer> numbers = new ArrayList<Integer>();

		@Override
		public void PStreamCallback(byte[] data, int dataLen, int streamFrameType)
		{
			numbers.add((int) data[23]);
		}
	}

	@Test
	public void videoFramesAreReorderedAndLateOnesDropped()
	{
		Order order = new Order();
		VideoDataSort sort = new VideoDataSort(order);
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
}
