/*
 * Plays the first channel of the online device against a StandIn and checks the picture, the
 * failure dialog, closing mid-request, a stalled stream, rotation and snapshots. awaitVideo waits
 * until the play frame holds one view, the controller reports a picture size and the latest dialog
 * is hidden. The colour checks then read pixels from a drawn or saved picture with a tolerance.
 */
package cn.cyrelio.mobilevideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyrelio.mobilevideo.core.KaerController;

import com.example.kemobilevideo.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class PlayActivityTest extends AppTestCase
{
	static ImageView awaitVideo(PlayActivity play) throws InterruptedException
	{
		FrameLayout frame = (FrameLayout) play.findViewById(R.id.layout_play);
		// All three must hold in one pass: a frame child alone does not mean a decoded picture.
		assertTrue("no picture", idleUntil(() -> frame.getChildCount() == 1 && KaerController.getInstance().getPicWidth() > 0
				&& !ShadowDialog.getLatestDialog().isShowing(), 20000));
		return (ImageView) frame.getChildAt(0);
	}

	/** True when the pixel is near the colour; RGB_565 and YUV leave some error. */
	static boolean near(int pixel, int color)
	{
		// Each of red, green and blue must be within 39 of the colour; for example, a magenta
		// pixel read back as (230, 10, 240) still passes.
		return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
	}

	/** The clip's colour bars, 44 pixels wide from x = 44, seen along one row of the picture. */
	static boolean showsColourBars(Bitmap picture, int y)
	{
		int[] bars = { Color.CYAN, Color.MAGENTA, Color.BLUE, Color.YELLOW, Color.GREEN, Color.RED };
		int found = 0;
		// Each bar counts once if any pixel in the row matches it; the order of the bars along the
		// row is not checked.
		for (int bar : bars)
		{
			for (int x = 0; x < picture.getWidth(); x++)
			{
				if (near(picture.getPixel(x, y), bar))
				{
					found++;
					break;
				}
			}
		}
		return found == bars.length;
	}

	@Test
	public void liveVideoShowsTheClipAndBackStopsIt() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			PlayActivity play = playFirstChannel().get();
			assertEquals("仓库通道1", ((TextView) play.findViewById(R.id.textView_playChannelName)).getText().toString());
			ImageView video = awaitVideo(play);
			assertEquals(352, KaerController.getInstance().getPicWidth());
			assertEquals(288, KaerController.getInstance().getPicHeight());

			// a canvas wider than high: the picture is stretched over all of it, 2x here
			Bitmap drawn = Bitmap.createBitmap(704, 576, Bitmap.Config.ARGB_8888);
			video.draw(new Canvas(drawn));
			// Bars are 44 wide from x = 44, so cyan spans 44 to 87 and the next bar centres are
			// 110, 154, 198 and 242; at 2x these become 220, 308, 396 and 484 on the canvas.
			assertTrue(near(drawn.getPixel(2 * 110, 2 * 100), Color.MAGENTA));
			assertTrue(near(drawn.getPixel(2 * 154, 2 * 100), Color.BLUE));
			assertTrue(near(drawn.getPixel(2 * 198, 2 * 100), Color.YELLOW));
			assertTrue(near(drawn.getPixel(2 * 242, 2 * 100), Color.GREEN));

			play.findViewById(R.id.button_backInPlay).performClick();
			assertTrue(play.isFinishing());
			assertTrue(standIn.awaitLine("TRANSFER closed", 2000));
		}
	}

	@Test
	public void noStreamEndsInVideoFailure() throws Exception
	{
		// the failure is shown once the slow center's answer has been tried, also for the first
		// video that the process asks for
		try (StandIn standIn = new StandIn("--no-transfer", "--delay", "300"))
		{
			ReflectionHelpers.setField(KaerController.getInstance(), "flag", 0);
			PlayActivity play = playFirstChannel().get();
			awaitDialog("请求视频失败，请重试！", 5000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(idleUntil(play::isFinishing, 1000));
		}
	}

	@Test
	public void screenClosedWhileTheVideoIsRequestedStopsThatVideo() throws Exception
	{
		// Not in try-with-resources: the StandIn must be closed before the sleep below, so the
		// lost center is seen while crashes are still recorded.
		StandIn standIn = new StandIn("--delay", "300");
		try
		{
			ChannelActivity device = open(signIn("admin", "123456"), 1);
			// After open, so LoginActivity has already installed CrashHandler and this handler
			// replaces it.
			recordCrashes();
			click(list(device), 0);
			ActivityController<PlayActivity> play = start(device, PlayActivity.class);
			play.get().findViewById(R.id.button_backInPlay).performClick();
			// The screen is taken through to destroy while the delayed request may still be open.
			play.pause().stop().destroy();
			assertTrue(standIn.awaitLine("TRANSFER closed", 5000));
		} finally
		{
			standIn.close();
		}
		// the center's loss reaches the listener that the closed screen left with the controller
		Thread.sleep(1000);
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void silentTransferIsAskedAgainForTheSameChannel() throws Exception
	{
		try (StandIn standIn = new StandIn("--stall"))
		{
			awaitVideo(playFirstChannel().get());
			assertTrue(standIn.awaitLine("STREAM video stalled", 5000));
			// after 30 s without a packet the heartbeat connects again
			assertTrue(idleUntil(() -> standIn.lines("REQUEST vid=2000 channel=0 video=0 sound=1 talk=1").size() == 2, 45000));
		}
	}

	@Test
	public void landscapeHidesControlsAndWidensVideo() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			ActivityController<PlayActivity> controller = playFirstChannel();
			PlayActivity play = controller.get();
			ImageView video = awaitVideo(play);
			// Width in portrait, kept to compare after turning back.
			int portraitWidth = video.getLayoutParams().width;
			int[] bars = { R.id.rl_playChannelName, R.id.LinearLayout_btnfield, R.id.linearLayout_menu };

			RuntimeEnvironment.setQualifiers("+land");
			controller.configurationChange();
			// configurationChange keeps the same instance here, so the screen handles the turn
			// itself rather than being rebuilt.
			assertTrue(play == controller.get());
			for (int id : bars)
			{
				assertEquals(View.GONE, play.findViewById(id).getVisibility());
			}
			assertTrue(video.getLayoutParams().width > portraitWidth);

			RuntimeEnvironment.setQualifiers("+port");
			controller.configurationChange();
			for (int id : bars)
			{
				assertEquals(View.VISIBLE, play.findViewById(id).getVisibility());
			}
			assertEquals(portraitWidth, video.getLayoutParams().width);
		}
	}

	@Test
	public void snapshotSavesThePictureOrToastsWithoutStorage() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			PlayActivity play = playFirstChannel().get();
			awaitVideo(play);
			File folder = new File(Environment.getExternalStorageDirectory(), "MobileVideo2014/ScreenImage");

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			play.findViewById(R.id.btn_camera).performClick();
			// The toast names the folder under external storage that the file is written to.
			assertTrue(awaitToast("图片已保存至MobileVideo2014/ScreenImage/", 1000));
			File[] saved = folder.listFiles();
			assertEquals(1, saved.length);
			byte[] png = Files.readAllBytes(saved[0].toPath());
			Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
			assertNotNull(picture);
			// A row at a third of the height, where the clip's colour bars lie.
			assertTrue(showsColourBars(picture, picture.getHeight() / 3));

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			play.findViewById(R.id.btn_camera).performClick();
			assertTrue(awaitToast("未检测到SD卡，抓拍失败", 1000));
			// The failed snapshot adds no file.
			assertEquals(1, folder.listFiles().length);
			assertFalse(play.isFinishing());
		}
	}
}
