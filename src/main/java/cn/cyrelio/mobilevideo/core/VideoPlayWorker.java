/*
 * Shows decoded video in an ImageView. A worker thread drains the shared video queue and passes
 * each batch to the decoder, which fills a 1920×1080 two-byte-per-pixel buffer and reports the
 * picture size to the listener. The listener stores that size and asks for a redraw; onDraw then
 * copies the buffer into an RGB_565 bitmap and scales the decoded region onto the canvas. The
 * running flag is set by the worker and cleared by killThread, resetDecoder or an over-wide
 * picture, and it gates decoding and drawing. KaerController is told when video starts, fails to
 * start, is lost or has an unsupported size.
 */
package cn.cyrelio.mobilevideo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView;

import cn.cyrelio.mobilevideo.h264.VideoDecoder;
import cn.cyrelio.mobilevideo.h264.VideoDecoderListener;

import java.nio.ByteBuffer;

class VideoPlayWorker extends ImageView implements Runnable {
    private final int width = 1920;
    private final int height = 1080;
    private byte[] pixel = null;
    private ByteBuffer wrapPixel = null;
    private Bitmap videoBit = null;
    private volatile boolean running = false;
    private Thread worker = null;
    private VideoDecoder decoder;
    private VideoDecoderListener decoderListener;
    private int m_iPicWidth = 0;
    private int m_iPicHeight = 0;

    VideoPlayWorker(Context context) {
        super(context);
        System.out.println("VideoPlayerWorker decoder");
        setFocusable(false);

        decoder = VideoDecoder.getInstance();
        decoderListener = new VideoDecoderListener() {
            public void onDecoded(int iWidth, int iHeight) {
                // Frames wider than the 1920-pixel buffer stop playback and are reported instead
                // of drawn.
                if (iWidth > width) {
                    running = false;
                    decoder.halt();

                    KaerController kaerController = KaerController.getInstance();
                    kaerController.onVideoTypeUnsupport();

                    System.out.println(">>>>>>>>onDecoded() bitWide > 1920 : " + iWidth + "X" + iHeight);
                } else {
                    m_iPicWidth = iWidth;
                    m_iPicHeight = iHeight;
                    if (running)
                        postInvalidate();
                }
            }

            public void onDecodeError() {
                System.out.println(">>>>>>>>VideoPlayWorker - onDecodeError()");

                // Any decode error tears the worker down for good.
                killThread();
            }
        };

        // RGB_565: two bytes per pixel
        pixel = new byte[width * height * 2];
        wrapPixel = ByteBuffer.wrap(pixel);
        videoBit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        System.out.println("VideoPlayerWorker videoBit,width=" + width + ",height=" + height);
    }

    public int getPicWidth() {
        return m_iPicWidth;
    }

    public int getPicHeight() {
        return m_iPicHeight;
    }

    /**
     * An older worker is interrupted and left to end its own loop while a new one starts. The
     * decoder is set up for the full buffer size, and a -1 result aborts with
     * IllegalStateException.
     */
    void playVideo() throws IllegalStateException {
        if (worker != null) {
            if (worker.isAlive())
                worker.interrupt();

            worker = null;
        }
        if (decoder.initDecoder(width, height) == -1) {
            throw new IllegalStateException(">>>>>>>>initDecoder() error");
        }
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Waits 500 ms after halting the decoder before freeing the bitmap, pixel buffer and decoder.
     * Since decoder and pixel end up null, playVideo and resetDecoder cannot be used after this.
     */
    void killThread() {
        running = false;

        decoder.halt();

        try {
            Thread.sleep(500);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (videoBit != null) {
                videoBit.recycle();
                videoBit = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (wrapPixel != null) {
            wrapPixel.clear();
            wrapPixel = null;
        }
        pixel = null;
        decoderListener = null;
        decoder.UninitDecoder();
        decoder = null;

        System.gc();
        System.out.println(">>>>>>>>video killthread gc");
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect srcRect = new Rect(0, 0, 0, 0);
        Rect destRect = new Rect(0, 0, 0, 0);

        int drawwide = canvas.getWidth();
        int drawheight = canvas.getHeight();

        // Drawing needs a decoded size, a live worker and the pixel buffer. running and the
        // recycled state are checked again before the bitmap is used, since killThread may recycle
        // it meanwhile.
        if (m_iPicWidth > 0 && running && wrapPixel != null) {
            wrapPixel.rewind();
            if (running && videoBit != null && !videoBit.isRecycled()) {
                videoBit.copyPixelsFromBuffer(wrapPixel);

                srcRect.left = 0;
                srcRect.top = 0;
                srcRect.right = m_iPicWidth;
                srcRect.bottom = m_iPicHeight;

                // On a portrait or square canvas the picture gets a height of width/1.2 and is
                // moved down by a quarter of the leftover height: a 1080×1920 canvas gives 900
                // pixels, from 255 to 1155. A landscape canvas is filled entirely.
                if (drawwide <= drawheight) {
                    destRect.left = 0;
                    destRect.top = (int) (((drawheight - (drawwide / 1.2)) / 4));
                    destRect.right = drawwide;
                    destRect.bottom = (int) ((drawwide / 1.2) + ((drawheight - (drawwide / 1.2)) / 4));
                } else {
                    destRect.left = 0;
                    destRect.top = 0;
                    destRect.right = drawwide;
                    destRect.bottom = drawheight;
                }
                if (running && videoBit != null && !videoBit.isRecycled()) {
                    canvas.drawBitmap(videoBit, srcRect, destRect, null);
                }
            }
        }
    }

    /**
     * Halts the decoder, waits 600 ms, frees it, fetches one from VideoDecoder.getInstance and
     * starts a new worker; a failed restart is only printed.
     */
    void resetDecoder() {
        running = false;
        decoder.halt();
        try {
            Thread.sleep(600);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        decoder.UninitDecoder();
        decoder = null;
        decoder = VideoDecoder.getInstance();

        try {
            playVideo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.out.println(">>>>>>>>resetDecoder() done");
    }

    public void run() {
        int sockLength = 0;
        // 1 MiB, the size of the shared queue, so one full drain always fits.
        byte[] sockBuf = new byte[1024 * 1024];

        System.out.println(">>>>>>>>VideoPlayWorker start");
        long reqStartStamp = System.currentTimeMillis();
        long videoLostStamp = 0;

        running = true;
        boolean playStarted = false;
        boolean vLostFirstTiming = true;

        FrameBufClass frameBuf = FrameBufClass.getInstance();

        // an interrupt from playVideo ends this worker, so that a new one decodes alone
        while (running && !Thread.currentThread().isInterrupted()) {
            if (running) {
                sockLength = frameBuf.getVideoFrameFromBuf(sockBuf, 0);
                if (sockLength > 0)
                {
                    if (!playStarted)
                    {
                        playStarted = true;
                        System.out.println("VideoPlayWorker !playStarted");
                        KaerController kaerController = KaerController.getInstance();
                        kaerController.onVideoOK();
                        System.out.println("VideoPlayWorker playStarted success");
                    }
                    // Rearmed on each batch, so the loss timer measures only an unbroken gap.
                    vLostFirstTiming = true;
                    if (running && decoderListener != null) {
                        decoder.decode(sockBuf, sockLength, pixel, decoderListener);
                    }
                }
                else
                {
                    // With no batch within 15 s of the start, the worker reports failure and ends.
                    if (!playStarted && System.currentTimeMillis() - reqStartStamp > 15 * 1000)
                    {
                        KaerController kaerController = KaerController.getInstance();
                        kaerController.onVideoFail();
                        break;
                    }
                    if (playStarted) {
                        // The first empty poll after a batch starts the loss timer; a gap longer
                        // than 7*24*60*60*1000 ms, seven days, reports the video lost and ends the
                        // worker.
                        if (vLostFirstTiming)
                        {
                            videoLostStamp = System.currentTimeMillis();
                            vLostFirstTiming = false;
                        } else if (System.currentTimeMillis() - videoLostStamp > 7 * 24 *60*60*1000)
                        {
                            KaerController kaerController = KaerController.getInstance();
                            kaerController.onVideoLost();
                            break;
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        // An interrupt while sleeping, as from playVideo, also ends the worker.
                        break;
                    }
                }
            } else {
                break;
            }
        }
        System.out.println(">>>>>>>>VideoPlayWorker exit");
    }
}
