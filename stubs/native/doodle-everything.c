/*
 * Stand-in of the game's native engine library "doodle-everything", which is not in the tree.
 * Every JNI function that GameService and OFAndroidApp declare exists here. Each one records its
 * call with its arguments, one line each, through stubs.engine.EngineCalls.record (which prints
 * it, and keeps it for the launcher and the tests), and returns a neutral value. No game logic.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void record(JNIEnv *env, const char *fmt, ...) {
    char line[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    /* FindClass from a native method uses the loader of the class that declares it. */
    jclass cls = (*env)->FindClass(env, "stubs/engine/EngineCalls");
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "engine <- %s\n", line);
        return;
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "record", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticVoidMethod(env, cls, mid, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, cls);
}

/* A Java string as UTF-8 in buf ("null" for null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return buf;
}

#define B(b) ((b) ? "true" : "false")
#define GS(name) Java_com_dalbelio_doodleeverything_GameService_##name
#define OF(name) Java_com_dalbelio_openframeworks_OFAndroidApp_##name

/* ---- GameService ---- */

JNIEXPORT void JNICALL GS(connectToGooglePlusCallback)(JNIEnv *env, jclass c, jlong opaque, jboolean ok, jstring id) {
    char a[512];
    record(env, "connectToGooglePlusCallback opaque=%lld connected=%s id=%s", (long long) opaque, B(ok), str(env, id, a, sizeof a));
}

JNIEXPORT void JNICALL GS(shareToGooglePlusCallback)(JNIEnv *env, jclass c, jlong opaque, jboolean ok) {
    record(env, "shareToGooglePlusCallback opaque=%lld shared=%s", (long long) opaque, B(ok));
}

JNIEXPORT void JNICALL GS(checkLikeFacebookCallback)(JNIEnv *env, jclass c, jlong opaque, jboolean ok, jstring where) {
    char a[512];
    record(env, "checkLikeFacebookCallback opaque=%lld liked=%s where=%s", (long long) opaque, B(ok), str(env, where, a, sizeof a));
}

JNIEXPORT void JNICALL GS(connectFacebookCallback)(JNIEnv *env, jclass c, jlong opaque, jboolean ok, jstring id, jstring token) {
    char a[512], b[512];
    record(env, "connectFacebookCallback opaque=%lld connected=%s id=%s token=%s", (long long) opaque, B(ok),
           str(env, id, a, sizeof a), str(env, token, b, sizeof b));
}

/* GameService passes the Twitter user id in the third argument. */
JNIEXPORT void JNICALL GS(connectTwitterCallback)(JNIEnv *env, jclass c, jlong opaque, jboolean ok, jstring userId) {
    char a[512];
    record(env, "connectTwitterCallback opaque=%lld connected=%s id=%s", (long long) opaque, B(ok), str(env, userId, a, sizeof a));
}

JNIEXPORT void JNICALL GS(shareFacebookCallback)(JNIEnv *env, jclass c, jlong opaque, jboolean ok) {
    record(env, "shareFacebookCallback opaque=%lld shared=%s", (long long) opaque, B(ok));
}

JNIEXPORT void JNICALL GS(shareTwitterCallback)(JNIEnv *env, jclass c, jlong opaque, jboolean ok) {
    record(env, "shareTwitterCallback opaque=%lld shared=%s", (long long) opaque, B(ok));
}

JNIEXPORT void JNICALL GS(checkFollowTwitterCallback)(JNIEnv *env, jclass c, jlong opaque, jboolean ok, jstring where) {
    char a[512];
    record(env, "checkFollowTwitterCallback opaque=%lld follows=%s where=%s", (long long) opaque, B(ok), str(env, where, a, sizeof a));
}

JNIEXPORT void JNICALL GS(buyInAppCallback)(JNIEnv *env, jclass c, jlong opaque, jstring receipt, jboolean ok, jstring err, jstring sku) {
    char a[512], b[512], d[512];
    record(env, "buyInAppCallback opaque=%lld receipt=%s success=%s error=%s sku=%s", (long long) opaque,
           str(env, receipt, a, sizeof a), B(ok), str(env, err, b, sizeof b), str(env, sku, d, sizeof d));
}

JNIEXPORT void JNICALL GS(consumeInAppCallback)(JNIEnv *env, jclass c, jlong opaque, jboolean ok, jstring err) {
    char a[512];
    record(env, "consumeInAppCallback opaque=%lld success=%s error=%s", (long long) opaque, B(ok), str(env, err, a, sizeof a));
}

JNIEXPORT void JNICALL GS(retrievePurchasesCallback)(JNIEnv *env, jclass c, jstring items, jlong opaque) {
    char a[1536];
    record(env, "retrievePurchasesCallback opaque=%lld items=%s", (long long) opaque, str(env, items, a, sizeof a));
}

JNIEXPORT void JNICALL GS(retrievePriceListCallback)(JNIEnv *env, jclass c, jstring items, jlong opaque) {
    char a[1536];
    record(env, "retrievePriceListCallback opaque=%lld items=%s", (long long) opaque, str(env, items, a, sizeof a));
}

JNIEXPORT void JNICALL GS(connectToSocialNetworkCallback)(JNIEnv *env, jclass c, jlong opaque, jboolean ok) {
    record(env, "connectToSocialNetworkCallback opaque=%lld success=%s", (long long) opaque, B(ok));
}

JNIEXPORT void JNICALL GS(buyManaCallbackExternalInAppSystem)(JNIEnv *env, jclass c, jlong opaque, jboolean ok) {
    record(env, "buyManaCallbackExternalInAppSystem opaque=%lld bought=%s", (long long) opaque, B(ok));
}

JNIEXPORT void JNICALL GS(checkLicensingCallback)(JNIEnv *env, jclass c, jboolean ok) {
    record(env, "checkLicensingCallback licensed=%s", B(ok));
}

/* Called re-entrantly inside the engine's loadResource call; records the length and the text. */
JNIEXPORT void JNICALL GS(loadResourceCallback)(JNIEnv *env, jclass c, jlong opaque, jbyteArray data, jint length) {
    char text[256];
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    jsize shown = n < (jsize) sizeof text - 1 ? n : (jsize) sizeof text - 1;
    if (shown > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, shown, (jbyte *) text);
    }
    text[shown] = 0;
    for (jsize i = 0; i < shown; i++) {
        if (text[i] == '\n' || text[i] == '\r' || text[i] == 0) {
            text[i] = ' ';
        }
    }
    record(env, "loadResourceCallback opaque=%lld length=%d data=%s", (long long) opaque, (int) length, text);
}

JNIEXPORT void JNICALL GS(updateMusicSettingCallback)(JNIEnv *env, jclass c) {
    record(env, "updateMusicSettingCallback");
}

JNIEXPORT void JNICALL GS(forceCheckBonusCallback)(JNIEnv *env, jclass c, jstring params) {
    char a[1024];
    record(env, "forceCheckBonusCallback params=%s", str(env, params, a, sizeof a));
}

JNIEXPORT void JNICALL GS(endShowAdCallback)(JNIEnv *env, jclass c, jstring params) {
    char a[1024];
    record(env, "endShowAdCallback params=%s", str(env, params, a, sizeof a));
}

JNIEXPORT void JNICALL GS(turnMusicOffCallback)(JNIEnv *env, jclass c) {
    record(env, "turnMusicOffCallback");
}

JNIEXPORT jboolean JNICALL GS(isSplashScreenActive)(JNIEnv *env, jclass c) {
    record(env, "isSplashScreenActive");
    return JNI_FALSE;
}

/* ---- OFAndroidApp ---- */

JNIEXPORT void JNICALL OF(init)(JNIEnv *env, jclass c, jobject instance, jstring dataPath) {
    char a[1024];
    record(env, "init path=%s", str(env, dataPath, a, sizeof a));
}

JNIEXPORT void JNICALL OF(destroy)(JNIEnv *env, jclass c) {
    record(env, "destroy");
}

JNIEXPORT void JNICALL OF(pause)(JNIEnv *env, jclass c) {
    record(env, "pause");
}

JNIEXPORT void JNICALL OF(resume)(JNIEnv *env, jclass c, jboolean launchedFromAlarm) {
    record(env, "resume fromAlarm=%s", B(launchedFromAlarm));
}

JNIEXPORT void JNICALL OF(touchDown)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) {
    record(env, "touchDown id=%d x=%.1f y=%.1f", (int) id, (double) x, (double) y);
}

JNIEXPORT void JNICALL OF(touchMoved)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) {
    record(env, "touchMoved id=%d x=%.1f y=%.1f", (int) id, (double) x, (double) y);
}

JNIEXPORT void JNICALL OF(touchUp)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) {
    record(env, "touchUp id=%d x=%.1f y=%.1f", (int) id, (double) x, (double) y);
}

JNIEXPORT jboolean JNICALL OF(backPressed)(JNIEnv *env, jclass c) {
    record(env, "backPressed");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL OF(playerCompleted)(JNIEnv *env, jclass c, jlong opaque) {
    record(env, "playerCompleted opaque=%lld", (long long) opaque);
}

JNIEXPORT void JNICALL OF(render)(JNIEnv *env, jclass c) {
    record(env, "render");
}

JNIEXPORT void JNICALL OF(surfaceCreated)(JNIEnv *env, jclass c, jboolean reload) {
    record(env, "surfaceCreated reload=%s", B(reload));
}

JNIEXPORT void JNICALL OF(surfaceChanged)(JNIEnv *env, jclass c, jint width, jint height) {
    record(env, "surfaceChanged width=%d height=%d", (int) width, (int) height);
}
