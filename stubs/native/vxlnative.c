/*
 * Stand-in for the native library "vxlnative" (libvxlnative.so) that com.belriza.sdk.VoxelSDK
 * loads. It keeps the handles and makes the callbacks a player makes, over a plain TCP line
 * protocol, with no video decoding, audio or rendering:
 *  - PlayerEngine: connect sends the connection message as one JSON line, reads the stream info
 *    line ({"width":..,"height":..}) and reports it, then reports one rendered frame; a connect
 *    failure reports WEBSOCKET_CONNECT; the server closing the socket reports a disconnect.
 *    Events and JSON messages go out as lines. GL and video calls keep only their state.
 *  - ConnectionMonitor: a latency test is a TCP connect to host:port on a worker thread, timed
 *    in milliseconds (at least 1); the results are reported one at a time.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define ERROR_WEBSOCKET_CONNECT 1

static JavaVM *g_vm;
/* Serialises every upcall so that Java sees one callback at a time. */
static pthread_mutex_t g_callback_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static JNIEnv *attach(int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
        *attached = 1;
    }
    return env;
}

static void detach(int attached) {
    if (attached) {
        (*g_vm)->DetachCurrentThread(g_vm);
    }
}

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static int connect_tcp(const char *host, int port) {
    struct addrinfo hints, *res, *ai;
    char service[16];
    int fd = -1;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (host == NULL || getaddrinfo(host, service, &hints, &res) != 0) {
        return -1;
    }
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) {
            continue;
        }
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            break;
        }
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

/* ---------------------------------------------------------------- player */

typedef struct {
    jweak engine;            /* the PlayerEngine, weak so that its finalize can still run */
    jmethodID on_stream_info;
    jmethodID on_render_ready;
    jmethodID on_session_failed;
    jmethodID on_disconnected;
    pthread_mutex_t lock;
    char *connection_message;
    char *host;
    int port;
    int fd;
    int closing;             /* disconnect asked by Java: no disconnect callback */
    int reader_running;
    int destroyed;
} player_t;

static void player_free(player_t *p) {
    free(p->connection_message);
    free(p->host);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

/* Calls a void method of the engine, if it is still alive. */
static void call_engine(JNIEnv *env, player_t *p, jmethodID method, int code, const char *text) {
    pthread_mutex_lock(&g_callback_lock);
    jobject engine = (*env)->NewLocalRef(env, p->engine);
    if (engine != NULL) {
        if (method == p->on_stream_info) {
            jstring s = (*env)->NewStringUTF(env, text);
            (*env)->CallVoidMethod(env, engine, method, s);
            (*env)->DeleteLocalRef(env, s);
        } else if (method == p->on_session_failed) {
            jstring s = (*env)->NewStringUTF(env, text);
            (*env)->CallVoidMethod(env, engine, method, (jint) code, s);
            (*env)->DeleteLocalRef(env, s);
        } else {
            (*env)->CallVoidMethod(env, engine, method);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, engine);
    }
    pthread_mutex_unlock(&g_callback_lock);
}

static int write_line(int fd, const char *line) {
    size_t len = strlen(line);
    if (send(fd, line, len, MSG_NOSIGNAL) != (ssize_t) len) {
        return -1;
    }
    return send(fd, "\n", 1, MSG_NOSIGNAL) == 1 ? 0 : -1;
}

static void *player_reader(void *arg) {
    player_t *p = (player_t *) arg;
    int attached;
    JNIEnv *env = attach(&attached);
    int fd = connect_tcp(p->host, p->port);

    pthread_mutex_lock(&p->lock);
    if (fd >= 0 && !p->closing) {
        p->fd = fd;
        if (p->connection_message != NULL) {
            write_line(fd, p->connection_message);
        }
    } else if (fd >= 0) {
        close(fd);
        fd = -1;
    }
    int closing = p->closing;
    pthread_mutex_unlock(&p->lock);

    if (fd < 0) {
        if (!closing) {
            call_engine(env, p, p->on_session_failed, ERROR_WEBSOCKET_CONNECT, "Could not connect to stream server");
        }
    } else {
        char line[4096];
        size_t used = 0;
        int frames = 0;
        for (;;) {
            ssize_t n = recv(fd, line + used, sizeof(line) - 1 - used, 0);
            if (n <= 0) {
                break;
            }
            used += (size_t) n;
            line[used] = 0;
            char *nl;
            while ((nl = strchr(line, '\n')) != NULL) {
                *nl = 0;
                if (line[0] == '{') {
                    /* Any JSON line from the server is stream info; a frame follows it. */
                    call_engine(env, p, p->on_stream_info, 0, line);
                    if (frames++ == 0) {
                        call_engine(env, p, p->on_render_ready, 0, NULL);
                    }
                }
                used -= (size_t) (nl + 1 - line);
                memmove(line, nl + 1, used + 1);
            }
            if (used == sizeof(line) - 1) {
                used = 0;
            }
        }
        pthread_mutex_lock(&p->lock);
        closing = p->closing;
        if (p->fd >= 0) {
            close(p->fd);
            p->fd = -1;
        }
        pthread_mutex_unlock(&p->lock);
        if (!closing) {
            call_engine(env, p, p->on_disconnected, 0, NULL);
        }
    }

    pthread_mutex_lock(&p->lock);
    p->reader_running = 0;
    int destroyed = p->destroyed;
    pthread_mutex_unlock(&p->lock);
    if (destroyed) {
        (*env)->DeleteWeakGlobalRef(env, p->engine);
        player_free(p);
    }
    detach(attached);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1init(JNIEnv *env, jobject thiz, jstring version) {
    player_t *p = calloc(1, sizeof(player_t));
    jclass cls = (*env)->GetObjectClass(env, thiz);
    p->engine = (*env)->NewWeakGlobalRef(env, thiz);
    p->on_stream_info = (*env)->GetMethodID(env, cls, "onStreamInfoReceived", "(Ljava/lang/String;)V");
    p->on_render_ready = (*env)->GetMethodID(env, cls, "onRenderReady", "()V");
    p->on_session_failed = (*env)->GetMethodID(env, cls, "onSessionFailed", "(ILjava/lang/String;)V");
    p->on_disconnected = (*env)->GetMethodID(env, cls, "onStreamDisconnected", "()V");
    pthread_mutex_init(&p->lock, NULL);
    p->fd = -1;
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1set_1connection_1message(JNIEnv *env, jobject thiz, jlong handle, jstring message) {
    player_t *p = (player_t *) (intptr_t) handle;
    char *copy = copy_string(env, message);
    pthread_mutex_lock(&p->lock);
    free(p->connection_message);
    p->connection_message = copy;
    pthread_mutex_unlock(&p->lock);
}

/* Returns at once; the connection is made and read on a thread of its own. */
JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1connect(JNIEnv *env, jobject thiz, jlong handle, jstring host, jint port, jstring token) {
    player_t *p = (player_t *) (intptr_t) handle;
    pthread_t thread;
    pthread_mutex_lock(&p->lock);
    if (p->reader_running) {
        pthread_mutex_unlock(&p->lock);
        return;
    }
    free(p->host);
    p->host = copy_string(env, host);
    p->port = port;
    p->closing = 0;
    p->reader_running = 1;
    pthread_mutex_unlock(&p->lock);
    if (pthread_create(&thread, NULL, player_reader, p) != 0) {
        pthread_mutex_lock(&p->lock);
        p->reader_running = 0;
        pthread_mutex_unlock(&p->lock);
        call_engine(env, p, p->on_session_failed, ERROR_WEBSOCKET_CONNECT, "Could not start stream thread");
        return;
    }
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1disconnect(JNIEnv *env, jobject thiz, jlong handle) {
    player_t *p = (player_t *) (intptr_t) handle;
    pthread_mutex_lock(&p->lock);
    p->closing = 1;
    if (p->fd >= 0) {
        shutdown(p->fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1destroy(JNIEnv *env, jobject thiz, jlong handle) {
    player_t *p = (player_t *) (intptr_t) handle;
    pthread_mutex_lock(&p->lock);
    p->destroyed = 1;
    p->closing = 1;
    if (p->fd >= 0) {
        shutdown(p->fd, SHUT_RDWR);
    }
    int running = p->reader_running;
    pthread_mutex_unlock(&p->lock);
    if (!running) {
        (*env)->DeleteWeakGlobalRef(env, p->engine);
        player_free(p);
    }
}

static void player_send(player_t *p, const char *line) {
    pthread_mutex_lock(&p->lock);
    if (p->fd >= 0) {
        write_line(p->fd, line);
    }
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1send_1event(JNIEnv *env, jobject thiz, jlong handle, jobject event, jboolean reliable) {
    player_t *p = (player_t *) (intptr_t) handle;
    char line[256];
    jclass cls = (*env)->GetObjectClass(env, event);
    jint sequence = (*env)->GetIntField(env, event, (*env)->GetFieldID(env, cls, "sequence", "I"));
    jlong timestamp = (*env)->GetLongField(env, event, (*env)->GetFieldID(env, cls, "timestamp", "J"));
    jint type = (*env)->GetIntField(env, event, (*env)->GetFieldID(env, cls, "type", "I"));
    jobject touch = (*env)->GetObjectField(env, event,
            (*env)->GetFieldID(env, cls, "touchEvent", "Lcom/belriza/api/model/CVMTouchEvent;"));
    if (touch != NULL) {
        jclass tcls = (*env)->GetObjectClass(env, touch);
        snprintf(line, sizeof(line),
                "{\"action\":\"event\",\"sequence\":%d,\"timestamp\":%lld,\"type\":%d,\"reliable\":%s,"
                "\"touch\":{\"action\":%d,\"pointer\":%d,\"x\":%.4f,\"y\":%.4f}}",
                (int) sequence, (long long) timestamp, (int) type, reliable ? "true" : "false",
                (int) (*env)->GetIntField(env, touch, (*env)->GetFieldID(env, tcls, "action", "I")),
                (int) (*env)->GetIntField(env, touch, (*env)->GetFieldID(env, tcls, "pointerId", "I")),
                (double) (*env)->GetFloatField(env, touch, (*env)->GetFieldID(env, tcls, "x", "F")),
                (double) (*env)->GetFloatField(env, touch, (*env)->GetFieldID(env, tcls, "y", "F")));
    } else {
        snprintf(line, sizeof(line),
                "{\"action\":\"event\",\"sequence\":%d,\"timestamp\":%lld,\"type\":%d,\"reliable\":%s}",
                (int) sequence, (long long) timestamp, (int) type, reliable ? "true" : "false");
    }
    player_send(p, line);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1send_1json(JNIEnv *env, jobject thiz, jlong handle, jstring json) {
    player_t *p = (player_t *) (intptr_t) handle;
    char *line = copy_string(env, json);
    if (line != NULL) {
        player_send(p, line);
        free(line);
    }
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1render(JNIEnv *env, jobject thiz, jlong handle) {
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1resize(JNIEnv *env, jobject thiz, jlong handle,
        jint width, jint height, jint margin_left, jint margin_top, jint rotation) {
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1set_1blur_1enabled(JNIEnv *env, jobject thiz, jlong handle, jboolean enabled) {
}

/* ----------------------------------------------------------------- video */

typedef struct {
    int playing;
} video_t;

JNIEXPORT jlong JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1init(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(video_t));
}

/* No decoding: a start with a URL is accepted; the video has no frames and so no size. */
JNIEXPORT jboolean JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1start(JNIEnv *env, jclass cls, jlong handle, jstring url) {
    video_t *v = (video_t *) (intptr_t) handle;
    v->playing = url != NULL;
    return v->playing ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1stop(JNIEnv *env, jclass cls, jlong handle) {
    ((video_t *) (intptr_t) handle)->playing = 0;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1render(JNIEnv *env, jclass cls, jlong video, jlong player) {
}

JNIEXPORT jint JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1get_1width(JNIEnv *env, jclass cls, jlong handle) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1get_1height(JNIEnv *env, jclass cls, jlong handle) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1destroy(JNIEnv *env, jclass cls, jlong handle) {
    free((video_t *) (intptr_t) handle);
}

/* --------------------------------------------------------------- latency */

typedef struct {
    jobject monitor;
    jmethodID on_complete;
    char *datacenter;
    char *host;
    int port;
} latency_test_t;

static pthread_mutex_t g_latency_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_next_latency_id = 1;

static void *latency_worker(void *arg) {
    latency_test_t *t = (latency_test_t *) arg;
    int attached;
    JNIEnv *env = attach(&attached);
    long start = now_ms();
    int fd = connect_tcp(t->host, t->port);
    int ms = 0;   /* 0: no result */
    if (fd >= 0) {
        close(fd);
        ms = (int) (now_ms() - start);
        if (ms < 1) {
            ms = 1;
        }
    }
    if (ms > 0) {
        pthread_mutex_lock(&g_callback_lock);
        jstring dc = (*env)->NewStringUTF(env, t->datacenter);
        jstring host = (*env)->NewStringUTF(env, t->host);
        (*env)->CallVoidMethod(env, t->monitor, t->on_complete, dc, host, (jint) ms);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, dc);
        (*env)->DeleteLocalRef(env, host);
        pthread_mutex_unlock(&g_callback_lock);
    }
    (*env)->DeleteGlobalRef(env, t->monitor);
    free(t->datacenter);
    free(t->host);
    free(t);
    detach(attached);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1test(JNIEnv *env, jobject thiz, jstring datacenter, jstring host, jint port) {
    latency_test_t *t = calloc(1, sizeof(latency_test_t));
    pthread_t thread;
    t->monitor = (*env)->NewGlobalRef(env, thiz);
    t->on_complete = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onLatencyTestComplete",
            "(Ljava/lang/String;Ljava/lang/String;I)V");
    t->datacenter = copy_string(env, datacenter);
    t->host = copy_string(env, host);
    t->port = port;
    pthread_mutex_lock(&g_latency_lock);
    int id = g_next_latency_id++;
    pthread_mutex_unlock(&g_latency_lock);
    if (pthread_create(&thread, NULL, latency_worker, t) != 0) {
        (*env)->DeleteGlobalRef(env, t->monitor);
        free(t->datacenter);
        free(t->host);
        free(t);
        return 0;
    }
    pthread_detach(thread);
    return id;
}

/* The worker frees its own state when it ends, so the id needs no release. */
JNIEXPORT void JNICALL Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1destroy(JNIEnv *env, jobject thiz, jint id) {
}
