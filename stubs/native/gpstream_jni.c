/*
 * Stand-in for the USB accessory library's native part (naResetUSB of
 * com.tortenia.gpstreamlib.AOADevice). A USB bus reset is the device's own work, which can't be
 * had here: the call answers that the reset was done.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_tortenia_gpstreamlib_AOADevice_naResetUSB(JNIEnv *env, jclass cls, jint bus)
{
    return JNI_TRUE;
}
