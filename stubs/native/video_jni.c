/*
 * Stand-in for libvideo_jni, the native video library behind com.britelix.video (VideoPlayer,
 * VideoManager, VideoRecorder). A real player and codec can't be had here, so each call does the
 * plainest honest thing with its input: files are opened, read and written byte for byte, state
 * and parameters are kept, and progress and player events go back to Java. Drawing, the display
 * surface and the frame size belong to a renderer, which this is not: those calls only answer.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MSG_OPEN_DONE        0x2710
#define MSG_OPEN_FAILED      0x2711
#define PARAM_MEDIA_POSITION 0x1001
#define MAX_PARAMS 32

/* ---------- helpers ---------- */

static long file_size(FILE *f)
{
    long size;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    fseek(f, 0, SEEK_SET);
    return size;
}

/* Copies input to output; with a callback name, reports (size, done) through VideoManager's. */
static int copy_file(JNIEnv *env, jstring input, jstring output, const char *callback)
{
    const char *in_path = (*env)->GetStringUTFChars(env, input, NULL);
    const char *out_path = (*env)->GetStringUTFChars(env, output, NULL);
    FILE *in = fopen(in_path, "rb");
    FILE *out = in ? fopen(out_path, "wb") : NULL;
    int ok = in && out;
    if (ok) {
        jclass cls = NULL;
        jmethodID mid = NULL;
        long size = file_size(in), done = 0;
        char buf[64 * 1024];
        size_t n;
        if (callback) {
            cls = (*env)->FindClass(env, "com/britelix/video/VideoManager");
            mid = (*env)->GetStaticMethodID(env, cls, callback, "(II)Z");
        }
        while ((n = fread(buf, 1, sizeof(buf), in)) > 0) {
            if (fwrite(buf, 1, n, out) != n) {
                ok = 0;
                break;
            }
            done += (long) n;
            if (mid)
                (*env)->CallStaticBooleanMethod(env, cls, mid, (jint) size, (jint) done);
        }
    }
    if (in)
        fclose(in);
    if (out && fclose(out) != 0)
        ok = 0;
    (*env)->ReleaseStringUTFChars(env, input, in_path);
    (*env)->ReleaseStringUTFChars(env, output, out_path);
    return ok;
}

static FILE *open_output(JNIEnv *env, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "wb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f)
        setvbuf(f, NULL, _IOFBF, 1 << 20);
    return f;
}

static jboolean append_bytes(JNIEnv *env, FILE *f, jbyteArray data, jint len)
{
    jbyte *bytes;
    size_t n;
    if (!f || !data)
        return JNI_FALSE;
    if (len < 0 || len > (*env)->GetArrayLength(env, data))
        len = (*env)->GetArrayLength(env, data);
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    n = fwrite(bytes, 1, (size_t) len, f);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return n == (size_t) len ? JNI_TRUE : JNI_FALSE;
}

/* ---------- VideoPlayer: one state per Java object ---------- */

typedef struct player {
    jweak obj;
    char path[4096];
    int open, playing, reading_cache, recording, type;
    int keys[MAX_PARAMS], values[MAX_PARAMS], count;
    struct player *next;
} player;

static player *players = NULL;

static player *get_player(JNIEnv *env, jobject obj)
{
    player *p;
    for (p = players; p; p = p->next)
        if ((*env)->IsSameObject(env, p->obj, obj))
            return p;
    p = calloc(1, sizeof(player));
    p->obj = (*env)->NewWeakGlobalRef(env, obj);
    p->next = players;
    players = p;
    return p;
}

static void post_event(JNIEnv *env, jobject obj, int msg, jlong param)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, "internalPlayerEventCallback", "(IJ)V");
    (*env)->CallVoidMethod(env, obj, mid, msg, param);
}

/* 1: JPEG (MJPEG stream), 2: H.264 Annex B start code, else 0 */
static int detect_type(FILE *f)
{
    unsigned char b[4] = {0};
    size_t n = fread(b, 1, 4, f);
    if (n >= 2 && b[0] == 0xFF && b[1] == 0xD8)
        return 1;
    if ((n >= 4 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1) ||
        (n >= 3 && b[0] == 0 && b[1] == 0 && b[2] == 1))
        return 2;
    return 0;
}

static void set_param(player *p, int key, int value)
{
    int i;
    for (i = 0; i < p->count; i++) {
        if (p->keys[i] == key) {
            p->values[i] = value;
            return;
        }
    }
    if (p->count < MAX_PARAMS) {
        p->keys[p->count] = key;
        p->values[p->count++] = value;
    }
}

static int get_param(player *p, int key)
{
    int i;
    for (i = 0; i < p->count; i++)
        if (p->keys[i] == key)
            return p->values[i];
    return 0;
}

static int copy_opened(JNIEnv *env, player *p, jstring output)
{
    jstring input;
    int ok;
    if (!p->open)
        return -1;
    input = (*env)->NewStringUTF(env, p->path);
    ok = copy_file(env, input, output, NULL);
    (*env)->DeleteLocalRef(env, input);
    return ok ? 0 : -1;
}

#define PLAYER(name) Java_com_britelix_video_VideoPlayer_##name

JNIEXPORT jboolean JNICALL PLAYER(nativeOpen)(JNIEnv *env, jobject obj, jstring file, jobject surface,
        jint width, jint height, jstring options)
{
    player *p = get_player(env, obj);
    FILE *f = NULL;
    if (file) {
        const char *path = (*env)->GetStringUTFChars(env, file, NULL);
        f = fopen(path, "rb");
        snprintf(p->path, sizeof(p->path), "%s", path);
        (*env)->ReleaseStringUTFChars(env, file, path);
    }
    if (!f) {
        p->open = 0;
        post_event(env, obj, MSG_OPEN_FAILED, 0);
        return JNI_FALSE;
    }
    p->type = detect_type(f);
    fclose(f);
    p->open = 1;
    p->playing = 0;
    post_event(env, obj, MSG_OPEN_DONE, 0);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL PLAYER(nativeClose)(JNIEnv *env, jobject obj)
{
    player *p = get_player(env, obj);
    p->open = p->playing = p->reading_cache = p->recording = p->type = 0;
    p->path[0] = 0;
}

JNIEXPORT void JNICALL PLAYER(nativePreclose)(JNIEnv *env, jobject obj)
{
    get_player(env, obj)->playing = 0;
}

JNIEXPORT jint JNICALL PLAYER(nativeGetVideoType)(JNIEnv *env, jobject obj)
{
    player *p = get_player(env, obj);
    return p->open ? p->type : 0;
}

JNIEXPORT jboolean JNICALL PLAYER(nativePlay)(JNIEnv *env, jobject obj)
{
    player *p = get_player(env, obj);
    p->playing = p->open;
    return p->open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PLAYER(nativePause)(JNIEnv *env, jobject obj)
{
    player *p = get_player(env, obj);
    p->playing = 0;
    return p->open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PLAYER(nativeIsOpen)(JNIEnv *env, jobject obj)
{
    return get_player(env, obj)->open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PLAYER(nativeIsPlay)(JNIEnv *env, jobject obj)
{
    return get_player(env, obj)->playing ? JNI_TRUE : JNI_FALSE;
}

/* time >= 0 plays again from there; -1 ends reading from the cache */
JNIEXPORT jboolean JNICALL PLAYER(nativeRePlay)(JNIEnv *env, jobject obj, jlong time)
{
    player *p = get_player(env, obj);
    if (!p->open)
        return JNI_FALSE;
    if (time >= 0) {
        set_param(p, PARAM_MEDIA_POSITION, (int) time);
        p->playing = 1;
    } else {
        p->reading_cache = 0;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PLAYER(nativeReRead)(JNIEnv *env, jobject obj)
{
    player *p = get_player(env, obj);
    p->reading_cache = p->open;
    return p->open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PLAYER(nativeIsReadCache)(JNIEnv *env, jobject obj)
{
    return get_player(env, obj)->reading_cache ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL PLAYER(nativeSnapShot)(JNIEnv *env, jobject obj, jstring output)
{
    return copy_opened(env, get_player(env, obj), output);
}

JNIEXPORT jint JNICALL PLAYER(nativeStartRecorder)(JNIEnv *env, jobject obj, jstring output)
{
    player *p = get_player(env, obj);
    int ret = copy_opened(env, p, output);
    p->recording = ret == 0;
    return ret;
}

/* 0 while recording, as the Java side reads it */
JNIEXPORT jint JNICALL PLAYER(nativeIsRecorder)(JNIEnv *env, jobject obj)
{
    return get_player(env, obj)->recording ? 0 : -1;
}

JNIEXPORT void JNICALL PLAYER(nativeStopRecorder)(JNIEnv *env, jobject obj)
{
    get_player(env, obj)->recording = 0;
}

/* The opened input's first bytes; fmt[0] is the video type */
JNIEXPORT jint JNICALL PLAYER(nativeGetVideoData)(JNIEnv *env, jobject obj, jbyteArray data, jintArray fmt)
{
    player *p = get_player(env, obj);
    FILE *f;
    jint n = 0, len;
    jbyte *bytes;
    if (!p->open || !data || !(f = fopen(p->path, "rb")))
        return 0;
    len = (*env)->GetArrayLength(env, data);
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    n = (jint) fread(bytes, 1, (size_t) len, f);
    (*env)->ReleaseByteArrayElements(env, data, bytes, 0);
    fclose(f);
    if (fmt && (*env)->GetArrayLength(env, fmt) > 0) {
        jint type = p->type;
        (*env)->SetIntArrayRegion(env, fmt, 0, 1, &type);
    }
    return n;
}

JNIEXPORT void JNICALL PLAYER(nativeSeek)(JNIEnv *env, jobject obj, jint ms)
{
    set_param(get_player(env, obj), PARAM_MEDIA_POSITION, ms);
}

JNIEXPORT void JNICALL PLAYER(nativeSetParam)(JNIEnv *env, jobject obj, jint param, jint value)
{
    set_param(get_player(env, obj), param, value);
}

JNIEXPORT jint JNICALL PLAYER(nativeGetParam)(JNIEnv *env, jobject obj, jint param)
{
    return get_param(get_player(env, obj), param);
}

JNIEXPORT jint JNICALL PLAYER(nativeSetDisplaySurface)(JNIEnv *env, jobject obj, jobject surface)
{
    return 0;
}

JNIEXPORT void JNICALL PLAYER(nativeSetFrameSize)(JNIEnv *env, jobject obj, jint width, jint height)
{
}

JNIEXPORT void JNICALL PLAYER(nativeSetFrameMode)(JNIEnv *env, jobject obj, jint mode)
{
}

JNIEXPORT jboolean JNICALL PLAYER(nativeInitDrawFrame)(JNIEnv *env, jobject obj)
{
    return JNI_TRUE;
}

/* No renderer: never a new frame to swap */
JNIEXPORT jboolean JNICALL PLAYER(nativeDrawFrame)(JNIEnv *env, jobject obj, jboolean force)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL PLAYER(nativeGetOpenMode)(JNIEnv *env, jobject obj)
{
    return 0;
}

/* ---------- VideoManager ---------- */

#define MANAGER(name) Java_com_britelix_video_VideoManager_##name

static FILE *join_out = NULL;

JNIEXPORT jint JNICALL MANAGER(nativeGetPreView)(JNIEnv *env, jobject obj, jstring input, jstring output,
        jint width, jint height, jint skip_frame)
{
    return copy_file(env, input, output, "OnCovProgressCallback") ? 0 : -1;
}

JNIEXPORT jboolean JNICALL MANAGER(nativeConvertToMp4)(JNIEnv *env, jobject obj, jstring input, jstring output,
        jint width, jint height, jlong start_tm, jlong duration)
{
    return copy_file(env, input, output, "OnCovProgressCallback") ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL MANAGER(nativeMediaIntercept)(JNIEnv *env, jobject obj, jstring input, jstring output,
        jlong start_tm, jlong duration)
{
    return copy_file(env, input, output, "OnCutProgressCallback") ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL MANAGER(nativeJoinMJpegBegin)(JNIEnv *env, jobject obj, jstring path, jint width, jint height)
{
    if (join_out)
        fclose(join_out);
    join_out = open_output(env, path);
    return join_out ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL MANAGER(nativeJoinMJpegFile)(JNIEnv *env, jobject obj, jstring path)
{
    const char *p;
    FILE *in;
    char buf[64 * 1024];
    size_t n;
    int ok = 1;
    if (!join_out)
        return JNI_FALSE;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    in = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!in)
        return JNI_FALSE;
    while ((n = fread(buf, 1, sizeof(buf), in)) > 0)
        if (fwrite(buf, 1, n, join_out) != n)
            ok = 0;
    fclose(in);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL MANAGER(nativeJoinMJpegFinish)(JNIEnv *env, jobject obj)
{
    if (join_out)
        fclose(join_out);
    join_out = NULL;
}

/* ---------- VideoRecorder ---------- */

#define RECORDER(name) Java_com_britelix_video_VideoRecorder_##name

static FILE *mp4_out = NULL, *mjpeg_out = NULL, *mjpeg_pcm_out = NULL;
static char mp4_path[4096];
static int frames = 0;

static void report_frame(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "com/britelix/video/VideoRecorder");
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "OnProgressCallback", "(II)V");
    frames++;
    (*env)->CallStaticVoidMethod(env, cls, mid, frames, frames);
}

static jboolean begin(JNIEnv *env, FILE **out, jstring path)
{
    if (*out)
        fclose(*out);
    *out = open_output(env, path);
    frames = 0;
    return *out ? JNI_TRUE : JNI_FALSE;
}

static jboolean frame(JNIEnv *env, FILE *out, jbyteArray data, jint len)
{
    jboolean ok = append_bytes(env, out, data, len);
    if (ok)
        report_frame(env);
    return ok;
}

static void finish(FILE **out)
{
    if (*out)
        fclose(*out);
    *out = NULL;
}

JNIEXPORT jboolean JNICALL RECORDER(nativeSaveMp4Begin)(JNIEnv *env, jobject obj, jstring output, jint width,
        jint height, jint fps, jint kbps, jint quality, jint audio_bitrate)
{
    const char *p = (*env)->GetStringUTFChars(env, output, NULL);
    snprintf(mp4_path, sizeof(mp4_path), "%s", p);
    (*env)->ReleaseStringUTFChars(env, output, p);
    return begin(env, &mp4_out, output);
}

JNIEXPORT jboolean JNICALL RECORDER(nativeSaveMp4Frame)(JNIEnv *env, jobject obj, jbyteArray data, jint length,
        jint width, jint height, jint key_frame)
{
    return frame(env, mp4_out, data, length);
}

/* A recording that did not succeed is not kept */
JNIEXPORT void JNICALL RECORDER(nativeSaveMp4Finish)(JNIEnv *env, jobject obj, jint success)
{
    int was_open = mp4_out != NULL;
    finish(&mp4_out);
    if (was_open && !success)
        remove(mp4_path);
}

JNIEXPORT jboolean JNICALL RECORDER(nativeSaveMJpegBegin)(JNIEnv *env, jobject obj, jstring path, jint width, jint height)
{
    return begin(env, &mjpeg_out, path);
}

JNIEXPORT jboolean JNICALL RECORDER(nativeSaveMJpegFrame)(JNIEnv *env, jobject obj, jbyteArray data, jint len,
        jint w, jint h, jint ts)
{
    return frame(env, mjpeg_out, data, len);
}

JNIEXPORT void JNICALL RECORDER(nativeSaveMJpegFinish)(JNIEnv *env, jobject obj)
{
    finish(&mjpeg_out);
}

JNIEXPORT jboolean JNICALL RECORDER(nativeSaveMJpegPcmBegin)(JNIEnv *env, jobject obj, jstring path, jint width,
        jint height, jint frame_rate, jint sample, jint channel)
{
    return begin(env, &mjpeg_pcm_out, path);
}

JNIEXPORT jboolean JNICALL RECORDER(nativeSaveMJpegPcmFrame)(JNIEnv *env, jobject obj, jbyteArray data, jint ts)
{
    return frame(env, mjpeg_pcm_out, data, -1);
}

JNIEXPORT jboolean JNICALL RECORDER(nativeSaveMJpegPcmAudio)(JNIEnv *env, jobject obj, jbyteArray data, jint ts)
{
    return append_bytes(env, mjpeg_pcm_out, data, -1);
}

JNIEXPORT void JNICALL RECORDER(nativeSaveMJpegPcmFinish)(JNIEnv *env, jobject obj)
{
    finish(&mjpeg_pcm_out);
}
