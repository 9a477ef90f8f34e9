/*
 * Keeps one process-wide pair of byte queues, one for video and one for audio, each a 1 MiB array
 * filled from the front. Producers append bytes with the add methods. A consumer takes everything
 * queued so far in one call, which copies it into the caller's array and empties the queue. The
 * clear methods drop whatever is queued. Each queue locks on its own inner object, so audio and
 * video never block each other.
 */
package cn.cyrelio.mobilevideo.core;

import cn.cyrelio.mobilevideo.util.AlgorithmClass;

public class FrameBufClass {
    private MyFrameBufClass pVideoBuf;
    private MyFrameBufClass pAudioBuf;
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static FrameBufClass instance = null;

    public static FrameBufClass getInstance() {
        if (instance == null) {
            instance = new FrameBufClass();
        }

        return instance;
    }

    private FrameBufClass() {
        pVideoBuf = new MyFrameBufClass();
        pAudioBuf = new MyFrameBufClass();
    }

    public int getVideoFrameFromBuf(byte[] pBuf, int iResOffset) {
        return pVideoBuf.GetFrameFromBuf(pBuf, iResOffset);
    }

    public boolean addToVideoFrameBuf(byte[] pBuf, int iResOffset, int iLength) {
        return pVideoBuf.AddToFrameBuf(pBuf, iResOffset, iLength);
    }

    public void clearVideoFrameBuf() {
        pVideoBuf.ClearFrameBuf();
    }

    public int getAudioFrameFromBuf(byte[] pBuf, int iResOffset) {
        return pAudioBuf.GetFrameFromBuf(pBuf, iResOffset);
    }

    public boolean addToAudioFrameBuf(byte[] pBuf, int iResOffset, int iLength) {
        return pAudioBuf.AddToFrameBuf(pBuf, iResOffset, iLength);
    }

    public void clearAudioFrameBuf() {
        pAudioBuf.ClearFrameBuf();
    }

    class MyFrameBufClass {
        private byte[] pFrameBuf;
        private final int iMaxBufSize;
        private int iWritePosition;

        MyFrameBufClass() {
            iMaxBufSize = 1048576;
            iWritePosition = 0;
            pFrameBuf = new byte[iMaxBufSize];
        }

        void ClearFrameBuf() {
            synchronized (this) {
                iWritePosition = 0;
            }

            System.out.println(">>>>>>>>FrameBuf clear");
        }

        boolean AddToFrameBuf(byte[] pBuf, int iResOffset, int iLength) {
            boolean bResult;
            // The test is strict, so a queue holds at most 1048575 bytes: with 1048000 queued, a
            // 576-byte append reaches 1048576 and is refused, leaving the queue unchanged.
            if (iWritePosition + iLength < iMaxBufSize) { //no write > read
                bResult = true;
            } else {
                bResult = false;
            }

            if (bResult) {
                synchronized (this) {
                    AlgorithmClass.copyArray(pFrameBuf, iWritePosition, pBuf, iResOffset, iLength);
                    iWritePosition += iLength;
                }

            } else {
                System.out.println(">>>>>>>>FrameBuf overflow");
            }
            return bResult;
        }

        /**
         * Returns the number of bytes copied, or 0 when nothing is queued; the caller's array
         * needs room for up to 1048575 bytes past iResOffset.
         */
        int GetFrameFromBuf(byte[] pBuf, int iResOffset) {
            int iResult;
            iResult = iWritePosition;
            if (iResult > 0) {
                synchronized (this) {
                    // read again under the lock, so bytes appended meanwhile are counted too
                    iResult = iWritePosition;
                    AlgorithmClass.copyArray(pBuf, iResOffset, pFrameBuf, 0, iWritePosition);
                    iWritePosition = 0;  //clear all data
                }
            }

            return iResult;
        }
    }
}
