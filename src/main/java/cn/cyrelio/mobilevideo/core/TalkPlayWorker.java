/*
 * Records 8 kHz mono 16-bit audio from the microphone on its own thread, encodes each read with
 * G.711 and hands the result to KaerController.doTalk for the given vid and child id, until
 * KillThread is called or a send fails.
 */
package cn.cyrelio.mobilevideo.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.cyrelio.mobilevideo.util.AudioCodec;

class TalkPlayWorker extends Thread {
    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private static final int frequency = 8000;
    private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int recBufSize;
    private AudioRecord audioRecord;
    private volatile boolean bThreadFlag;
    private int vid;
    private byte childId;

    private byte[] ulaw;

    TalkPlayWorker(int iVid, byte bChildId) {
        bThreadFlag = false;

        init();
        bThreadFlag = true;
        vid = iVid;
        childId = bChildId;
    }

    private void init() {
        //audio recoder
        recBufSize = AudioRecord.getMinBufferSize(frequency,
                channelConfiguration, audioEncoding);

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                frequency, channelConfiguration, audioEncoding, recBufSize);

        // Half the read buffer, since G.711 turns each two-byte sample into one byte.
        ulaw = new byte[recBufSize / 2]; //Encode audio record by PCM to G711a
    }

    void KillThread() {
        bThreadFlag = false;
    }

    public void run() {
        int bufferReadCount;
        System.out.println(">>>>>>>>TalkPlayWorker run");

        byte[] buffer = new byte[recBufSize];
        KaerController kaerController = KaerController.getInstance();

        // The recorder is created in the constructor but only starts here, on the worker thread.
        audioRecord.startRecording();// start record
        int count;
        while (bThreadFlag) {
            bufferReadCount = audioRecord.read(buffer, 0, recBufSize);

            //Encode PCM to ULAW
            count = AudioCodec.G711_EnCode(ulaw, buffer, bufferReadCount);

            // A failed send ends the loop at once; either way the recorder is stopped and released
            // below, so this worker cannot be run again.
            if (!kaerController.doTalk(vid, childId, count, ulaw)) {
                System.out.println(">>>>>>>>TalkPlayWorker  doTalk() failed");
                break;
            }
        }

        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }
}
