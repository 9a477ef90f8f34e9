package cn.cyrelio.mobilevideo.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.cyrelio.mobilevideo.util.AudioCodec;

/**
 * Drains the audio frame buffer, decodes the G711 data to 16-bit PCM and plays it at 8000 Hz mono
 * until KillThread clears bRunning.
 */
class AudioPlayWorker extends Thread {
    private AudioTrack pAudioTrack;
    private volatile boolean bRunning;
    private byte[] pReadBuf;
    private byte[] pWriteBuf;
    private int iOutPutSize;
    private int iPlayBufSize;

    AudioPlayWorker() {
        bRunning = false;
        pAudioTrack = null;
        iOutPutSize = 0;
        iPlayBufSize = 0;
        init();
        bRunning = true;
    }

    private void init() {
        try {
            iOutPutSize = AudioTrack.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The track buffer is twice the platform minimum, and run() writes to the track in
            // chunks of this size.
            iPlayBufSize = iOutPutSize * 2;
            // A read takes the whole audio queue, so the read buffer holds as much as the queue
            // (1 MiB). The write buffer is twice that, so decoded output of up to two bytes per
            // input byte fits.
            iOutPutSize = 1048576;


            pAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    iPlayBufSize,
                    AudioTrack.MODE_STREAM);//create audio track to play music

            pReadBuf = new byte[iOutPutSize];
            pWriteBuf = new byte[iOutPutSize * 2];
            // Playback starts here so that the writes in run() stream out at once.
            pAudioTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void KillThread() {
        bRunning = false;
    }

    public void run() {

        System.out.println(">>>>>>>>AudioPlayWorker start");
        int iAudioLength;
        int iPlayPosition;

        FrameBufClass frameBuf = FrameBufClass.getInstance();
        while (bRunning) {
            try {
                //取出缓冲区中已接收的音频数据，先接收后解码
                iAudioLength = frameBuf.getAudioFrameFromBuf(pReadBuf, 0);
                if (iAudioLength <= 0) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    //解码音频数据
                    iAudioLength = AudioCodec.G711_Decode(pWriteBuf, pReadBuf, iAudioLength);//将音频数据解码
                    iPlayPosition = 0;
                    //分段写入播放
                    while (bRunning && iAudioLength > iPlayPosition) {
                        if (iAudioLength - iPlayPosition > iPlayBufSize) {
                            pAudioTrack.write(pWriteBuf, iPlayPosition, iPlayBufSize);
                            iPlayPosition += iPlayBufSize;
                        } else {
                            pAudioTrack.write(pWriteBuf, iPlayPosition, iAudioLength - iPlayPosition);
                            iPlayPosition = iAudioLength;
                        }

                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Audio still queued after the loop ends is dropped, so a later worker does not play stale
        // data.
        // null when the track could not be created
        if (pAudioTrack != null) {
            pAudioTrack.stop();
            pAudioTrack.release();
        }
        pAudioTrack = null;
        pReadBuf = null;
        pWriteBuf = null;

        frameBuf.clearAudioFrameBuf();

        System.out.println(">>>>>>>>AudioPlayWorker run() end");
    }
}
