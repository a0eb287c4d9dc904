/* Stand-in for the app's libFFmpegManager.so, the native side of com.ellerix.ffmpegmanager.FFmpegManager:
 * records an MP4 (H.264 through libx264, or MPEG-4 part 2, plus AAC) by handing the work on to Debian's
 * FFmpeg libraries (libavformat, libavcodec, libswscale, libswresample, libavutil). */

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libswresample/swresample.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/channel_layout.h>

/* Video and audio arrive from two Java threads; every call below holds this lock. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The natives are static, so there is one recording per process. */
static struct {
    int inputRGB;               /* Bitmap ints are ARGB (true) or ABGR (false) */
    int64_t audioDelayUs;       /* microphone latency: this much leading audio is dropped */
    AVFormatContext *fmt;
    AVCodecContext *venc, *aenc;
    AVStream *vst, *ast;
    struct SwsContext *sws;
    SwrContext *swr;
    AVAudioFifo *fifo;
    AVFrame *vframe, *aframe;
    AVPacket *pkt;
    int64_t firstTimeStamp;     /* first video time stamp (us), AV_NOPTS_VALUE until a frame came */
    int64_t lastVideoPts;
    int videoFrames;
    int64_t audioSkip;          /* audio samples still to drop, -1 until the first audio buffer */
    int64_t nextAudioPts;
} rec = { 1, 0 };

/* Sends one frame (NULL flushes) and writes out every packet the encoder returns. */
static int encode(AVCodecContext *enc, AVStream *st, AVFrame *frame)
{
    int ret = avcodec_send_frame(enc, frame);
    while (ret >= 0) {
        ret = avcodec_receive_packet(enc, rec.pkt);
        if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF)
            return 0;
        if (ret < 0)
            break;
        /* The muxer needs a duration for the last picture: the mean spacing of the frames given. */
        if (enc == rec.venc && rec.pkt->duration == 0)
            rec.pkt->duration = rec.videoFrames > 1 ? rec.lastVideoPts / (rec.videoFrames - 1)
                    : av_rescale_q(1, av_inv_q(enc->framerate), enc->time_base);
        av_packet_rescale_ts(rec.pkt, enc->time_base, st->time_base);
        rec.pkt->stream_index = st->index;
        ret = av_interleaved_write_frame(rec.fmt, rec.pkt);
    }
    av_log(NULL, AV_LOG_ERROR, "FFmpegManager: encoding failed: %s\n", av_err2str(ret));
    return ret;
}

static void closeAll(void)
{
    if (rec.fmt && rec.fmt->pb)
        avio_closep(&rec.fmt->pb);
    avformat_free_context(rec.fmt);
    avcodec_free_context(&rec.venc);
    avcodec_free_context(&rec.aenc);
    sws_freeContext(rec.sws);
    swr_free(&rec.swr);
    if (rec.fifo)
        av_audio_fifo_free(rec.fifo);
    av_frame_free(&rec.vframe);
    av_frame_free(&rec.aframe);
    av_packet_free(&rec.pkt);
    rec.fmt = NULL;
    rec.vst = rec.ast = NULL;
    rec.sws = NULL;
    rec.fifo = NULL;
}

static AVStream *addStream(AVCodecContext *enc)
{
    AVStream *st;
    if (rec.fmt->oformat->flags & AVFMT_GLOBALHEADER)
        enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(enc, enc->codec, NULL) < 0)
        return NULL;
    st = avformat_new_stream(rec.fmt, NULL);
    if (!st || avcodec_parameters_from_context(st->codecpar, enc) < 0)
        return NULL;
    st->time_base = enc->time_base;
    return st;
}

void ffmInit(void)
{
    pthread_mutex_lock(&lock);
    rec.inputRGB = 1;
    rec.audioDelayUs = 0;
    pthread_mutex_unlock(&lock);
}

/* Opens the MP4 at path with a video stream of the given size and bit rate and an AAC stream. */
int ffmSetupRecording(const char *path, int videoWidth, int videoHeight, int videoBitRate,
        int audioSampleRate, int audioChannels, int audioBitRate)
{
    const AVCodec *vcodec, *acodec;
    int ok = 0;

    pthread_mutex_lock(&lock);
    if (avformat_alloc_output_context2(&rec.fmt, NULL, "mp4", path) < 0)
        goto done;

    vcodec = avcodec_find_encoder_by_name("libx264");
    if (!vcodec)
        vcodec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
    rec.venc = avcodec_alloc_context3(vcodec);
    rec.venc->width = videoWidth;
    rec.venc->height = videoHeight;
    rec.venc->pix_fmt = AV_PIX_FMT_YUV420P;
    rec.venc->bit_rate = videoBitRate;
    rec.venc->time_base = (AVRational){ 1, 1000 };  /* milliseconds */
    rec.venc->framerate = (AVRational){ 30, 1 };    /* nominal rate for rate control; pts decide */
    if (!(rec.vst = addStream(rec.venc)))
        goto done;

    acodec = avcodec_find_encoder_by_name("aac");
    rec.aenc = avcodec_alloc_context3(acodec);
    rec.aenc->sample_fmt = acodec->sample_fmts[0];
    rec.aenc->sample_rate = audioSampleRate;
    av_channel_layout_default(&rec.aenc->ch_layout, audioChannels);
    rec.aenc->bit_rate = audioBitRate;
    rec.aenc->time_base = (AVRational){ 1, audioSampleRate };
    if (!(rec.ast = addStream(rec.aenc)))
        goto done;

    rec.vframe = av_frame_alloc();
    rec.vframe->format = rec.venc->pix_fmt;
    rec.vframe->width = videoWidth;
    rec.vframe->height = videoHeight;
    rec.aframe = av_frame_alloc();
    rec.aframe->format = rec.aenc->sample_fmt;
    rec.aframe->sample_rate = audioSampleRate;
    rec.aframe->nb_samples = rec.aenc->frame_size;
    av_channel_layout_copy(&rec.aframe->ch_layout, &rec.aenc->ch_layout);
    rec.pkt = av_packet_alloc();
    if (av_frame_get_buffer(rec.vframe, 0) < 0 || av_frame_get_buffer(rec.aframe, 0) < 0)
        goto done;

    /* 16-bit interleaved PCM in, the encoder's format (fltp for aac) out, same rate and layout. */
    if (swr_alloc_set_opts2(&rec.swr, &rec.aenc->ch_layout, rec.aenc->sample_fmt, audioSampleRate,
            &rec.aenc->ch_layout, AV_SAMPLE_FMT_S16, audioSampleRate, 0, NULL) < 0 || swr_init(rec.swr) < 0)
        goto done;
    rec.fifo = av_audio_fifo_alloc(rec.aenc->sample_fmt, audioChannels, rec.aenc->frame_size);

    if (avio_open(&rec.fmt->pb, path, AVIO_FLAG_WRITE) < 0 || avformat_write_header(rec.fmt, NULL) < 0)
        goto done;

    rec.firstTimeStamp = AV_NOPTS_VALUE;
    rec.lastVideoPts = -1;
    rec.videoFrames = 0;
    rec.audioSkip = -1;
    rec.nextAudioPts = 0;
    ok = 1;
    av_log(NULL, AV_LOG_INFO, "FFmpegManager: recording %dx%d %s + aac %d Hz x%d to %s\n",
            videoWidth, videoHeight, vcodec->name, audioSampleRate, audioChannels, path);
done:
    if (!ok) {
        av_log(NULL, AV_LOG_ERROR, "FFmpegManager: cannot set up recording to %s\n", path);
        closeAll();
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

void ffmSetInputPixelFormat(int isRGBFormat)
{
    pthread_mutex_lock(&lock);
    rec.inputRGB = isRGBFormat;
    pthread_mutex_unlock(&lock);
}

int ffmGetNumAudioSamplesInFrame(void)
{
    int n;
    pthread_mutex_lock(&lock);
    n = rec.aenc ? rec.aenc->frame_size : 0;
    pthread_mutex_unlock(&lock);
    return n;
}

void ffmSetAudioCaptureDelay(int microSeconds)
{
    pthread_mutex_lock(&lock);
    rec.audioDelayUs = microSeconds;
    pthread_mutex_unlock(&lock);
}

/* Encodes one picture of 32-bit pixels (Java ints, row after row) taken at timeStamp microseconds. */
void ffmWriteVideo(const uint32_t *pixels, int width, int height, int64_t timeStamp)
{
    const uint8_t *src[1] = { (const uint8_t *)pixels };
    int srcStride[1] = { width * 4 };
    int64_t pts;

    pthread_mutex_lock(&lock);
    if (!rec.fmt)
        goto done;
    /* A Java int 0xAARRGGBB in native byte order is AV_PIX_FMT_RGB32. */
    rec.sws = sws_getCachedContext(rec.sws, width, height, rec.inputRGB ? AV_PIX_FMT_RGB32 : AV_PIX_FMT_BGR32,
            rec.venc->width, rec.venc->height, rec.venc->pix_fmt, SWS_BILINEAR, NULL, NULL, NULL);
    if (!rec.sws || av_frame_make_writable(rec.vframe) < 0)
        goto done;
    sws_scale(rec.sws, src, srcStride, 0, height, rec.vframe->data, rec.vframe->linesize);

    if (rec.firstTimeStamp == AV_NOPTS_VALUE)
        rec.firstTimeStamp = timeStamp;
    pts = av_rescale_q(timeStamp - rec.firstTimeStamp, (AVRational){ 1, 1000000 }, rec.venc->time_base);
    if (pts <= rec.lastVideoPts)
        pts = rec.lastVideoPts + 1;     /* every frame given is kept, even with equal time stamps */
    rec.lastVideoPts = pts;
    rec.videoFrames++;
    rec.vframe->pts = pts;
    encode(rec.venc, rec.vst, rec.vframe);
done:
    pthread_mutex_unlock(&lock);
}

/* Encodes the whole frames the FIFO holds; with flush also the short rest. */
static void encodeAudioFifo(int flush)
{
    int n;
    while ((n = av_audio_fifo_size(rec.fifo)) >= rec.aenc->frame_size || (flush && n > 0)) {
        if (n > rec.aenc->frame_size)
            n = rec.aenc->frame_size;
        if (av_frame_make_writable(rec.aframe) < 0)
            return;
        rec.aframe->nb_samples = av_audio_fifo_read(rec.fifo, (void **)rec.aframe->data, n);
        rec.aframe->pts = rec.nextAudioPts;
        rec.nextAudioPts += rec.aframe->nb_samples;
        if (encode(rec.aenc, rec.ast, rec.aframe) < 0)
            return;
    }
}

/* Encodes numSamples 16-bit samples (channels interleaved). */
void ffmWriteAudio(const int16_t *pcm, int numSamples)
{
    int channels, count, skip;
    uint8_t **converted = NULL;

    pthread_mutex_lock(&lock);
    if (!rec.fmt)
        goto done;
    channels = rec.aenc->ch_layout.nb_channels;
    count = numSamples / channels;

    /* The first samples were heard the capture delay before they arrived: drop them so the
     * sound lines up with the pictures. */
    if (rec.audioSkip < 0)
        rec.audioSkip = av_rescale(rec.audioDelayUs, rec.aenc->sample_rate, 1000000);
    skip = rec.audioSkip < count ? (int)rec.audioSkip : count;
    rec.audioSkip -= skip;
    pcm += skip * channels;
    count -= skip;
    if (count <= 0)
        goto done;

    if (av_samples_alloc_array_and_samples(&converted, NULL, channels, swr_get_out_samples(rec.swr, count),
            rec.aenc->sample_fmt, 0) < 0)
        goto done;
    count = swr_convert(rec.swr, converted, swr_get_out_samples(rec.swr, count),
            (const uint8_t **)&pcm, count);
    if (count > 0)
        av_audio_fifo_write(rec.fifo, (void **)converted, count);
    encodeAudioFifo(0);
done:
    if (converted)
        av_freep(&converted[0]);
    av_freep(&converted);
    pthread_mutex_unlock(&lock);
}

/* Flushes both encoders, writes the trailer and closes the file. */
void ffmFinish(void)
{
    pthread_mutex_lock(&lock);
    if (rec.fmt) {
        encodeAudioFifo(1);
        encode(rec.aenc, rec.ast, NULL);
        encode(rec.venc, rec.vst, NULL);
        av_write_trailer(rec.fmt);
        av_log(NULL, AV_LOG_INFO, "FFmpegManager: finished %s (%d video frames, %" PRId64 " audio samples)\n",
                rec.fmt->url, rec.videoFrames, rec.nextAudioPts);
        closeAll();
    }
    pthread_mutex_unlock(&lock);
}

/* JNI: the natives of com.ellerix.ffmpegmanager.FFmpegManager, all static. */

JNIEXPORT void JNICALL Java_com_ellerix_ffmpegmanager_FFmpegManager_initJni(JNIEnv *env, jclass cls)
{
    ffmInit();
}

JNIEXPORT jboolean JNICALL Java_com_ellerix_ffmpegmanager_FFmpegManager_setupRecording2Jni(JNIEnv *env, jclass cls,
        jstring fileName, jint videoWidth, jint videoHeight, jint videoBitRate, jint videoQuality,
        jint audioSampleRate, jint audioChannels, jint audioBitRate)
{
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    int ok = ffmSetupRecording(path, videoWidth, videoHeight, videoBitRate, audioSampleRate, audioChannels,
            audioBitRate);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ellerix_ffmpegmanager_FFmpegManager_setInputPixelFormatJni(JNIEnv *env, jclass cls,
        jboolean isRGBFormat)
{
    ffmSetInputPixelFormat(isRGBFormat);
}

JNIEXPORT jint JNICALL Java_com_ellerix_ffmpegmanager_FFmpegManager_getNumAudioSamplesInFrameJni(JNIEnv *env,
        jclass cls)
{
    return ffmGetNumAudioSamplesInFrame();
}

JNIEXPORT void JNICALL Java_com_ellerix_ffmpegmanager_FFmpegManager_setAudioCaptureDelayJni(JNIEnv *env, jclass cls,
        jint audioCaptureDelayInMicroSeconds)
{
    ffmSetAudioCaptureDelay(audioCaptureDelayInMicroSeconds);
}

/* Reads the pixels through Bitmap.getWidth/getHeight/getPixels. */
JNIEXPORT void JNICALL Java_com_ellerix_ffmpegmanager_FFmpegManager_writeVideoBufferJni(JNIEnv *env, jclass cls,
        jobject frame, jlong timeStamp)
{
    jclass bitmapClass = (*env)->GetObjectClass(env, frame);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jint width, height;
    jintArray array;
    jint *pixels;

    (*env)->DeleteLocalRef(env, bitmapClass);
    width = (*env)->CallIntMethod(env, frame, getWidth);
    if ((*env)->ExceptionCheck(env))
        return;
    height = (*env)->CallIntMethod(env, frame, getHeight);
    if ((*env)->ExceptionCheck(env) || !(array = (*env)->NewIntArray(env, width * height)))
        return;
    (*env)->CallVoidMethod(env, frame, getPixels, array, 0, width, 0, 0, width, height);
    if (!(*env)->ExceptionCheck(env)) {
        pixels = (*env)->GetIntArrayElements(env, array, NULL);
        ffmWriteVideo((const uint32_t *)pixels, width, height, timeStamp);
        (*env)->ReleaseIntArrayElements(env, array, pixels, JNI_ABORT);
    }
    (*env)->DeleteLocalRef(env, array);
}

/* The bytes are 16-bit little-endian PCM; numSamples counts 16-bit samples. */
JNIEXPORT void JNICALL Java_com_ellerix_ffmpegmanager_FFmpegManager_writeAudioBufferJni(JNIEnv *env, jclass cls,
        jbyteArray audioBuffer, jint numSamples)
{
    int16_t *pcm = malloc((size_t)numSamples * 2);

    (*env)->GetByteArrayRegion(env, audioBuffer, 0, numSamples * 2, (jbyte *)pcm);
    if (!(*env)->ExceptionCheck(env))
        ffmWriteAudio(pcm, numSamples);
    free(pcm);
}

JNIEXPORT void JNICALL Java_com_ellerix_ffmpegmanager_FFmpegManager_finishVideoJni(JNIEnv *env, jclass cls)
{
    ffmFinish();
}
