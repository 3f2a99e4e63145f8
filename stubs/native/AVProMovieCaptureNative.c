/*
 * Stand-in for the native capture library (libAVProMovieCaptureNative.so), Manager's caller.
 * It holds only the JNI function for Manager's nativeInit, with nothing to do.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_zalsatec_AVPro_MovieCapture_Manager_nativeInit(JNIEnv *env, jclass clazz)
{
}
