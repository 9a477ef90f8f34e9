/*
 * Robolectric tests of VideoPlayWorker and AudioPlayWorker. The first reads the private field
 * worker by reflection and expects a second playVideo to end the thread held there. The second
 * loads a long mu-law backlog into FrameBufClass and counts the bytes that ShadowAudioTrack
 * reports as written.
 */
package cn.cyrelio.mobilevideo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * The workers that play what the transfer sends: the video view's decode thread and the sound's.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayWorkersTest
{
	@Test
	public void playingVideoAgainEndsTheEarlierWorker() throws Exception
	{
		VideoPlayWorker view = new VideoPlayWorker(RuntimeEnvironment.getApplication());
		view.playVideo();
		// The field must be read before the second call, because that call is expected to replace
		// it.
		Thread first = ReflectionHelpers.getField(view, "worker");
		// Gives the first thread time to be running before it is replaced.
		Thread.sleep(100);
		view.playVideo();
		// The timeout turns a thread that never ends into a failed assertion instead of a hung
		// test.
		first.join(1000);
		assertFalse(first.isAlive());
		view.killThread();
	}

	@Test
	public void aLongBacklogOfSoundIsPlayedWhole() throws Exception
	{
		// 25 s of G.711, more than a hundred of the track's minimum buffers
		byte[] ulaw = new byte[200000];
		Arrays.fill(ulaw, (byte) 0x80);
		AtomicInteger written = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		// Clears the buffer first so the count covers only this backlog.
		FrameBufClass.getInstance().clearAudioFrameBuf();
		FrameBufClass.getInstance().addToAudioFrameBuf(ulaw, 0, ulaw.length);
		AudioPlayWorker worker = new AudioPlayWorker();
		worker.start();
		try
		{
			long end = System.currentTimeMillis() + 10000;
			// G711_Decode yields two PCM bytes per mu-law byte, as AudioCodecTest checks. The
			// whole 200000-byte backlog therefore means 400000 written bytes. Polling stops there
			// or after 10 s.
			while (written.get() < 2 * ulaw.length && System.currentTimeMillis() < end)
			{
				Thread.sleep(20);
			}
			assertEquals(2 * ulaw.length, written.get());
		} finally
		{
			// Runs in finally so a failed assertion leaves no worker running. The listener is
			// registered on the shadow class rather than on one track, so it has to be removed
			// explicitly.
			worker.KillThread();
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}
}
