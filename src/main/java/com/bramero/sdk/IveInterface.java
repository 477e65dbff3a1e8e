/*
 * Forwards calls from Java to a native engine through JNI. The static initializer loads three
 * native libraries when the class is initialized. The constructor stores the handle returned by
 * nativeInit, and each public method passes that handle plus its own arguments to the matching
 * native method. Every wrapper first checks the handle and does nothing once done() has cleared
 * it, so calls must come after construction and before done(). After done(), render returns false.
 */
package com.bramero.sdk;

import java.nio.ByteBuffer;

public class IveInterface {
    // Handle to the native engine instance; null once released by done()
    private Long nativePtr = null;

    private native long nativeInit();
    private native void nativeResize(long nativePtr, int width, int height);
    private native void nativeDone(long nativePtr);
    private native void nativeCameraFrame(long nativePtr, ByteBuffer buffer, int width, int height);
    private native void nativeSetTextureID(long nativePtr, int[] id);
    private native void nativeSetZoomOutType(long nativePtr, int type);
    private native boolean nativeRender(long nativePtr, int targetDisplayedWith);
    private native void nativeSetCalibration(long nativePtr, float frameWidth, float frameHeight, float degree);
    private native void nativeSetTextureMatrix(long nativePtr, float[] matrix);
    private native void nativeSetCameraRotation(long nativePtr, float rotationX, float rotationY, float rotationZ);
    private native void nativeSetViwerPosition(long nativePtr, float x, float y, float z);
    private native void nativeZoomToTarget(long nativePtr, float targetX, float targetY, float targetZoom);
    private native void nativeSetViewType(long nativePtr, boolean flag, int mode);
    private native void nativeActionDown(long nativePtr, float x, float y);
    private native void nativeActionMove(long nativePtr, float x, float y);
    private native void nativeActionUp(long nativePtr);
    private native void nativeSetZoom(long nativePtr, float zoom);
    private native void nativeSetTouchOnly(long nativePtr, boolean flag);
    private native void nativeSetTouchFriendlyMode(long nativePtr, boolean isTouchable);
    private native void nativeStartVideo(long nativePtr, boolean flag, String fileName, String directory, int level);
    private native void nativeTakeSnapshot(long nativePtr, ByteBuffer buffer, int width, int height);
    private native void nativeSetProjectionType(long nativePtr, int type, float parameter);
    private native void nativeSetMirrorEnabled(long nativePtr, boolean flag);
    private native void nativeSetSourceRotation(long nativePtr, int rotation);
    private native void nativeSetColorCorrection(long nativePtr, int type);
    private native void nativeSetImageAssemblyType(long nativePtr, int type);

    static {
        // System.loadLibrary throws UnsatisfiedLinkError if any of these libraries cannot be
        // found. That makes class initialization fail, and later uses of the class then throw
        // NoClassDefFoundError.
        System.loadLibrary("IMV1");
        System.loadLibrary("IVEMark");
        System.loadLibrary("Interface");
    }

    public IveInterface(){
        // The primitive long from nativeInit is boxed here, so the handle is non-null from
        // construction until done() runs.
        nativePtr = nativeInit();
    }

    public void done(){
        // The handle is a boxed Long that unboxes when passed to the native long parameter.
        // Without this check, a call made after done() would throw NullPointerException, so every
        // wrapper below repeats the guard.
        if(nativePtr == null) return;
        nativeDone(nativePtr);
        // Clearing the handle makes a second done() a no-op and keeps later calls from passing a
        // released handle back to native code.
        nativePtr = null;
    }
    public void setCameraRotation(float rotationX, float rotationY, float rotationZ){
        if(nativePtr == null) return;
        nativeSetCameraRotation(nativePtr, rotationX, rotationY, rotationZ);
    }
    public void setViwerPosition(float x, float y, float z){
        if(nativePtr == null) return;
        nativeSetViwerPosition(nativePtr, x, y, z);
    }
    public void setViewType(boolean flag, int mode){
        if(nativePtr == null) return;
        nativeSetViewType(nativePtr, flag, mode);
    }
    public void startVideo(boolean flag, String fileName, String directory, int level){
        if(nativePtr == null) return;
        nativeStartVideo(nativePtr, flag, fileName, directory, level);
    }
    public void setInputFrame(final ByteBuffer buffer, final int frameWidth, final int frameHeight){
        if(nativePtr == null) return;
        nativeCameraFrame(nativePtr, buffer, frameWidth, frameHeight);
    }
    public void setOutputSize(int displayWidth, int displayHeight){
        if(nativePtr == null) return;
        nativeResize(nativePtr, displayWidth, displayHeight);
    }

    public void setTextureId(int[] id){
        if(nativePtr == null) return;
        nativeSetTextureID(nativePtr, id);
    }

    public void setZoomOutType(int type){
        if(nativePtr == null) return;
        nativeSetZoomOutType(nativePtr, type);
    }

    public boolean render(int targetDisplayedWith){
        // A released instance reports false instead of calling native code; otherwise the native
        // result is returned unchanged.
        if(nativePtr == null) return false;
        return nativeRender(nativePtr, targetDisplayedWith);
    }

    public void setTextureMatrix(float[] texTransformMatrix) {
        if(nativePtr == null) return;
        nativeSetTextureMatrix(nativePtr, texTransformMatrix);
    }

    public void setCalibration(float frameWidth, float frameHeight, float degree) {
        if(nativePtr == null) return;
        nativeSetCalibration(nativePtr, frameWidth, frameHeight, degree);
    }

    public void actionDown(float x, float y) {
        if(nativePtr == null) return;
        nativeActionDown(nativePtr, x, y);
    }

    public void actionUp() {
        if(nativePtr == null) return;
        nativeActionUp(nativePtr);
    }

    /**
     * The dx and dy arguments are forwarded as the native x and y parameters without any
     * conversion.
     */
    public void actionMove(float dx, float dy){
        if(nativePtr == null) return;
        nativeActionMove(nativePtr, dx, dy);
    }

    public void zoomToTarget(float targetX, float targetY, float targetZoom) {
        if(nativePtr == null) return;
        nativeZoomToTarget(nativePtr, targetX, targetY, targetZoom);
    }

    public void setZoom(float zoom) {
        if(nativePtr == null) return;
        nativeSetZoom(nativePtr, zoom);
    }

    public void setTouchOnly(boolean flag) {
        if(nativePtr == null) return;
        nativeSetTouchOnly(nativePtr, flag);
    }
    public void setTouchFriendlyMode(boolean isTouchable){
        if(nativePtr == null) return;
        nativeSetTouchFriendlyMode(nativePtr, isTouchable);
    }

    /**
     * The caller supplies the buffer and its dimensions. No allocation or size check happens on
     * the Java side, so the buffer must already be large enough for whatever the native side
     * writes.
     */
    public void takeSnapshot(ByteBuffer outputBuffer, int width, int height){
        if(nativePtr == null) return;
        nativeTakeSnapshot(nativePtr, outputBuffer, width, height);
    }

    /**
     * viewAngle is passed as the native int type and skewVal as the float parameter, in that
     * order.
     */
    public void setProjectionType(int viewAngle, float skewVal){
        if(nativePtr == null) return;
        nativeSetProjectionType(nativePtr, viewAngle, skewVal);
    }

    public void setMirrorEnabled(boolean flag) {
        if(nativePtr == null) return;
        nativeSetMirrorEnabled(nativePtr, flag);
    }

    public void setSourceRotation(int rotation){
        if(nativePtr == null) return;
        nativeSetSourceRotation(nativePtr, rotation);
    }

    public void setColorCorrection(int type){
        if(nativePtr == null) return;
        nativeSetColorCorrection(nativePtr, type);
    }

    /**
     * As with the other int type setters, the value is not range-checked here. Its meaning is
     * decided entirely by the native side.
     */
    public void setImageAssemblyType(int type){
        if(nativePtr == null) return;
        nativeSetImageAssemblyType(nativePtr, type);
    }
}
