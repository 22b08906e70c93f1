#include <jni.h>
#include <stdio.h>

/* MainActivity.nativeBridgeTest(): a short string made here, so the Dart side sees the JNI bridge work. */
JNIEXPORT jstring JNICALL
Java_com_ralrovan_app_MainActivity_nativeBridgeTest(JNIEnv *env, jobject thiz) {
    char text[64];
    (void) thiz;
    snprintf(text, sizeof text, "ralrovan_native: JNI bridge OK (%d-bit)", (int) (sizeof(void *) * 8));
    return (*env)->NewStringUTF(env, text);
}
