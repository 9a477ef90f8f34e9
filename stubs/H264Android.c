/*
 * Stand-in for the native library H264Android that cn.cyrelio.mobilevideo.h264.VideoDecoder
 * loads; the device library can't be had here. It hands the work on to Debian's libavcodec
 * (H.264 decoding) and libswscale (conversion to RGB_565), with the six natives the class
 * declares. One decoder at a time, as VideoPlayWorker uses it.
 *
 * Built by the Maven build into target/native/libH264Android.so:
 *   gcc -shared -fPIC -I$JDK/include -I$JDK/include/linux H264Android.c \
 *       $(pkg-config --cflags --libs libavcodec libswscale libavutil)
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

static AVCodecContext *context;
static AVFrame *frame;
static AVPacket *packet;
static struct SwsContext *scaler;
/* the caller's picture buffer: outWidth RGB_565 pixels to a row, outHeight rows */
static int outWidth, outHeight;
/* size of the last picture that came out */
static int picWidth, picHeight;

static void release(void)
{
    avcodec_free_context(&context);
    av_frame_free(&frame);
    av_packet_free(&packet);
    sws_freeContext(scaler);
    scaler = NULL;
}

JNIEXPORT jint JNICALL
Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_InitDecoder(JNIEnv *env, jobject self, jint width, jint height)
{
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    release();
    if (codec == NULL || (context = avcodec_alloc_context3(codec)) == NULL)
        return -1;
    /* a picture comes out of the NAL that completes it */
    context->flags |= AV_CODEC_FLAG_LOW_DELAY;
    context->thread_count = 1;
    frame = av_frame_alloc();
    packet = av_packet_alloc();
    if (frame == NULL || packet == NULL || avcodec_open2(context, codec, NULL) < 0) {
        release();
        return -1;
    }
    outWidth = width;
    outHeight = height;
    return 0;
}

JNIEXPORT jint JNICALL
Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_UninitDecoder(JNIEnv *env, jobject self)
{
    release();
    return 0;
}

JNIEXPORT jint JNICALL
Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_ResetPicInfo(JNIEnv *env, jobject self)
{
    picWidth = 0;
    picHeight = 0;
    return 0;
}

JNIEXPORT jint JNICALL
Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_GetPicWidth(JNIEnv *env, jobject self)
{
    return picWidth;
}

JNIEXPORT jint JNICALL
Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_GetPicHeight(JNIEnv *env, jobject self)
{
    return picHeight;
}

/* Decodes one NAL, start code included; returns 0 when a picture came out, -1 when none did. */
JNIEXPORT jint JNICALL
Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_DecoderNal(JNIEnv *env, jobject self, jbyteArray nal, jint length,
                                                         jbyteArray out)
{
    int result = -1;
    if (context == NULL || length <= 0 || av_new_packet(packet, length) < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, nal, 0, length, (jbyte *) packet->data);
    if (avcodec_send_packet(context, packet) < 0) {
        av_packet_unref(packet);
        return -1;
    }
    av_packet_unref(packet);

    while (avcodec_receive_frame(context, frame) == 0) {
        picWidth = frame->width;
        picHeight = frame->height;
        result = 0;
        /* a picture larger than the buffer is reported by its size only; the caller rejects it */
        if (picWidth > outWidth || picHeight > outHeight
                || (*env)->GetArrayLength(env, out) < outWidth * outHeight * 2)
            continue;
        scaler = sws_getCachedContext(scaler, picWidth, picHeight, frame->format, picWidth, picHeight,
                                      AV_PIX_FMT_RGB565LE, SWS_POINT, NULL, NULL, NULL);
        if (scaler == NULL)
            continue;
        uint8_t *pixels = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
        if (pixels == NULL)
            return -1;
        uint8_t *planes[4] = { pixels, NULL, NULL, NULL };
        int strides[4] = { outWidth * 2, 0, 0, 0 };
        sws_scale(scaler, (const uint8_t *const *) frame->data, frame->linesize, 0, picHeight, planes, strides);
        (*env)->ReleasePrimitiveArrayCritical(env, out, pixels, 0);
    }
    return result;
}
