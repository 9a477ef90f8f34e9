/*
 * Drives PlayActivity's camera, listening and talking controls against a StandIn. Camera commands
 * are read back from the StandIn's "PTZ" lines as "cmd/speed" pairs, with runs of stops collapsed.
 * Listening is checked on the PCM that Robolectric's AudioTrack shadow receives. Talking is
 * checked by feeding a generated tone through the AudioRecord shadow and reading the level the
 * StandIn logs. After each test the recorder source is cleared so no tone leaks into the next.
 */
package cn.cyrelio.mobilevideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.kemobilevideo.R;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class PlayControlTest extends AppTestCase
{
	/**
	 * Only channel 0 of vid 2000 is expected; a PTZ line for anything else fails the match.
	 */
	private static final Pattern PTZ = Pattern.compile("PTZ vid=2000 channel=0 cmd=(\\d+) speed=(\\d+)");

	@After
	public void clearAudio()
	{
		ShadowAudioRecord.clearSource();
	}

	/** The camera commands that reached the stand-in as "cmd/speed"; of stops in a row, the last. */
	static List<String> commands(StandIn standIn)
	{
		List<String> found = new ArrayList<String>();
		for (String line : standIn.lines("PTZ "))
		{
			Matcher m = PTZ.matcher(line);
			assertTrue(line, m.matches());
			String command = m.group(1) + "/" + m.group(2);
			// A "19/" right after another "19/" replaces it: 0/63, 19/63, 19/63 becomes 0/63,
			// 19/63, so repeated stops count as one.
			if (command.startsWith("19/") && !found.isEmpty() && found.get(found.size() - 1).startsWith("19/"))
			{
				found.remove(found.size() - 1);
			}
			found.add(command);
		}
		return found;
	}

	static void awaitCommands(StandIn standIn, int count) throws InterruptedException
	{
		// The result is not asserted; the final list comparison catches a short count, and the
		// extra 300 ms lets late commands arrive.
		idleUntil(() -> commands(standIn).size() >= count, 2000);
		Thread.sleep(300);
	}

	static MotionEvent touch(int action, float... xy)
	{
		// xy holds x,y pairs, one per pointer, with pointer ids 0, 1 and so on in that order.
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void buttonsDragAndPinchReachTheCamera() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			PlayActivity play = playFirstChannel().get();
			int[] arrows = { R.id.btn_ptz_up, R.id.btn_ptz_down, R.id.btn_ptz_left, R.id.btn_ptz_right };
			for (int i = 0; i < arrows.length; i++)
			{
				play.findViewById(arrows[i]).performClick();
				// Each arrow sends a move and a stop, so after arrow i there are 2i+2 commands.
				awaitCommands(standIn, 2 * i + 2);
			}
			play.findViewById(R.id.btn_bianbei).performClick();
			assertEquals(View.VISIBLE, play.findViewById(R.id.LinearLayout_lightfield).getVisibility());
			play.findViewById(R.id.btn_ptz_big).performClick();
			awaitCommands(standIn, 10);
			play.findViewById(R.id.btn_ptz_small).performClick();
			awaitCommands(standIn, 12);

			// A drag of 80 to the right and 10 down maps to 3/63, the same move as the right
			// arrow, followed by a stop at speed 30.
			play.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
			play.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 180, 310));
			Thread.sleep(100);
			play.onTouchEvent(touch(MotionEvent.ACTION_UP, 180, 310));
			awaitCommands(standIn, 14);

			play.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
			// The second pointer goes down at index 1, 40 apart; the move spreads the pointers to
			// 120 apart, and the expected 9/63 has the same command as btn_ptz_big at a higher
			// speed.
			play.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 140, 300));
			play.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 220, 300));
			Thread.sleep(100);
			play.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 220, 300));
			awaitCommands(standIn, 16);

			assertEquals("[0/63, 19/63, 1/63, 19/63, 2/63, 19/63, 3/63, 19/63, 9/40, 19/40, 8/40, 19/40, 3/63, 19/30, 9/63, 19/30]",
					commands(standIn).toString());
		}
	}

	static void assertShown(PlayActivity play, int shown, int hidden)
	{
		assertEquals(View.VISIBLE, play.findViewById(shown).getVisibility());
		assertEquals(View.GONE, play.findViewById(hidden).getVisibility());
	}

	@Test
	public void listeningPlaysTheToneUntilStopped() throws Exception
	{
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// The shadow may call this off the test thread, so writes and reads of pcm share its lock.
		ShadowAudioTrack.OnAudioDataWrittenListener written = (track, data, format) -> {
			synchronized (pcm)
			{
				pcm.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(written);
		try (StandIn standIn = new StandIn())
		{
			PlayActivity play = playFirstChannel().get();
			play.findViewById(R.id.btn_listen_off).performClick();
			assertShown(play, R.id.btn_listen_on, R.id.btn_listen_off);
			assertTrue(standIn.awaitLine("STREAM sound on", 2000));
			// 16000 bytes are 8000 16-bit samples, one second at 8000 samples per second.
			assertTrue(idleUntil(() -> pcmSize(pcm) >= 16000, 5000));

			byte[] bytes;
			synchronized (pcm)
			{
				bytes = pcm.toByteArray();
			}
			short[] samples = new short[bytes.length / 2];
			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
			// the stand-in's tone: 500 Hz, amplitude 8000, so an RMS of 8000 / sqrt(2)
			assertEquals(5657, rms(samples), 5657 * 0.05);
			// A 500 Hz tone crosses zero 1000 times per second, so at 8000 samples per second that
			// is 0.125 per sample.
			assertEquals(1000.0 / 8000, crossings(samples), 0.01);

			play.findViewById(R.id.btn_listen_on).performClick();
			assertShown(play, R.id.btn_listen_off, R.id.btn_listen_on);
			assertTrue(standIn.awaitLine("STREAM sound off", 2000));
			// Data written just before the stop is let through first; after that the size must not
			// grow.
			Thread.sleep(300);
			int stopped = pcmSize(pcm);
			Thread.sleep(500);
			assertEquals(stopped, pcmSize(pcm));
		} finally
		{
			ShadowAudioTrack.removeAudioDataListener(written);
		}
	}

	@Test
	public void talkingSendsTheMicrophoneUntilStopped() throws Exception
	{
		// the microphone: a 300 Hz tone of amplitude 10000, at the pace of real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			long n;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				// Two bytes per sample, low byte first; n keeps counting across calls, so the sine
				// runs on without a jump.
				for (int i = 0; i + 1 < size; i += 2, n++)
				{
					short v = (short) Math.round(10000 * Math.sin(2 * Math.PI * 300 * n / 8000.0));
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				// size bytes are size/2 samples, which at 8000 per second take size/16 ms: 320
				// bytes sleep 20 ms.
				SystemClock.sleep(size / 16);
				return size - size % 2;
			}
		});
		try (StandIn standIn = new StandIn())
		{
			PlayActivity play = playFirstChannel().get();
			play.findViewById(R.id.btn_talk_off).performClick();
			assertShown(play, R.id.btn_talk_on, R.id.btn_talk_off);
			assertShown(play, R.id.btn_listen_on, R.id.btn_listen_off);
			assertTrue(standIn.awaitLine("TALK on", 2000));
			assertTrue(standIn.awaitLine("TALK samples=8000 ", 5000));
			Matcher level = Pattern.compile("TALK samples=8000 rms=(\\d+)").matcher(standIn.lines("TALK samples=8000 ").get(0));
			assertTrue(level.matches());
			// A sine of amplitude 10000 has an RMS of 10000 / sqrt(2), about 7071; 5% is allowed.
			assertEquals(7071, Integer.parseInt(level.group(1)), 7071 * 0.05);

			play.findViewById(R.id.btn_talk_on).performClick();
			assertShown(play, R.id.btn_talk_off, R.id.btn_talk_on);
			assertTrue(standIn.awaitLine("TALK off", 2000));
			Thread.sleep(300);
			int stopped = standIn.lines("TALK samples=").size();
			Thread.sleep(1000);
			assertEquals(stopped, standIn.lines("TALK samples=").size());
		}
	}

	@Test
	public void listeningReachesTheChannelOnScreen() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			ChannelActivity device = open(signIn("admin", "123456"), 1);
			// Row 1 is the second channel, so its requests carry channel=1.
			click(list(device), 1);
			PlayActivity play = follow(device, PlayActivity.class);
			assertTrue(standIn.awaitLine("REQUEST vid=2000 channel=1 video=0 sound=1 talk=1", 5000));
			play.findViewById(R.id.btn_listen_off).performClick();
			// Listening changes the request for the channel on screen, not channel 0.
			assertTrue(standIn.awaitLine("REQUEST vid=2000 channel=1 video=0 sound=0 talk=1", 2000));
		}
	}

	static int pcmSize(ByteArrayOutputStream pcm)
	{
		synchronized (pcm)
		{
			return pcm.size();
		}
	}

	static double rms(short[] samples)
	{
		double sum = 0;
		for (short s : samples)
		{
			sum += (double) s * s;
		}
		return Math.sqrt(sum / samples.length);
	}

	/** Sign changes per sample. */
	static double crossings(short[] samples)
	{
		int count = 0;
		for (int i = 1; i < samples.length; i++)
		{
			if ((samples[i - 1] < 0) != (samples[i] < 0))
			{
				count++;
			}
		}
		// Divided by the sample count, not by the count of pairs: 8000 samples have 7999 pairs.
		return (double) count / samples.length;
	}
}
