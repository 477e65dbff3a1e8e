/*
 * Stand-in for the native viewing engine that com.bramero.sdk.IveInterface wraps: the engine (a
 * renderer) can't be had here and is not rebuilt. This file implements, through JNI, exactly the
 * native methods that IveInterface declares. nativeInit allocates a handle and nativeDone frees it,
 * so a handle freed twice fails as it would with the engine; nativeRender reports a rendered frame;
 * every other method accepts its arguments and renders nothing. Maven builds it into
 * target/native/libInterface.so, beside empty libIMV1.so and libIVEMark.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define IVE(name) JNIEXPORT JNICALL Java_com_bramero_sdk_IveInterface_##name

jlong IVE(nativeInit)(JNIEnv *env, jobject self) { return (jlong)(intptr_t)malloc(1); }
void IVE(nativeDone)(JNIEnv *env, jobject self, jlong ptr) { free((void *)(intptr_t)ptr); }
jboolean IVE(nativeRender)(JNIEnv *env, jobject self, jlong ptr, jint targetDisplayedWith) { return JNI_TRUE; }

void IVE(nativeResize)(JNIEnv *env, jobject self, jlong ptr, jint width, jint height) {}
void IVE(nativeCameraFrame)(JNIEnv *env, jobject self, jlong ptr, jobject buffer, jint width, jint height) {}
void IVE(nativeSetTextureID)(JNIEnv *env, jobject self, jlong ptr, jintArray id) {}
void IVE(nativeSetZoomOutType)(JNIEnv *env, jobject self, jlong ptr, jint type) {}
void IVE(nativeSetCalibration)(JNIEnv *env, jobject self, jlong ptr, jfloat width, jfloat height, jfloat degree) {}
void IVE(nativeSetTextureMatrix)(JNIEnv *env, jobject self, jlong ptr, jfloatArray matrix) {}
void IVE(nativeSetCameraRotation)(JNIEnv *env, jobject self, jlong ptr, jfloat x, jfloat y, jfloat z) {}
void IVE(nativeSetViwerPosition)(JNIEnv *env, jobject self, jlong ptr, jfloat x, jfloat y, jfloat z) {}
void IVE(nativeZoomToTarget)(JNIEnv *env, jobject self, jlong ptr, jfloat x, jfloat y, jfloat zoom) {}
void IVE(nativeSetViewType)(JNIEnv *env, jobject self, jlong ptr, jboolean flag, jint mode) {}
void IVE(nativeActionDown)(JNIEnv *env, jobject self, jlong ptr, jfloat x, jfloat y) {}
void IVE(nativeActionMove)(JNIEnv *env, jobject self, jlong ptr, jfloat x, jfloat y) {}
void IVE(nativeActionUp)(JNIEnv *env, jobject self, jlong ptr) {}
void IVE(nativeSetZoom)(JNIEnv *env, jobject self, jlong ptr, jfloat zoom) {}
void IVE(nativeSetTouchOnly)(JNIEnv *env, jobject self, jlong ptr, jboolean flag) {}
void IVE(nativeSetTouchFriendlyMode)(JNIEnv *env, jobject self, jlong ptr, jboolean touchable) {}
void IVE(nativeStartVideo)(JNIEnv *env, jobject self, jlong ptr, jboolean flag, jstring fileName, jstring directory, jint level) {}
void IVE(nativeTakeSnapshot)(JNIEnv *env, jobject self, jlong ptr, jobject buffer, jint width, jint height) {}
void IVE(nativeSetProjectionType)(JNIEnv *env, jobject self, jlong ptr, jint type, jfloat parameter) {}
void IVE(nativeSetMirrorEnabled)(JNIEnv *env, jobject self, jlong ptr, jboolean flag) {}
void IVE(nativeSetSourceRotation)(JNIEnv *env, jobject self, jlong ptr, jint rotation) {}
void IVE(nativeSetColorCorrection)(JNIEnv *env, jobject self, jlong ptr, jint type) {}
void IVE(nativeSetImageAssemblyType)(JNIEnv *env, jobject self, jlong ptr, jint type) {}
