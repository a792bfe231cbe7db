/*
 * Stand-in for libnekoims, the native IMS core, which can't be had here.
 * It does no SIP and no IPsec: it reads the configuration that ImsService wrote, asks the SIM
 * for the IMSI and an AKA answer to a fresh random challenge through Native.Host.simQuery,
 * reports registration, and keeps calls as bare ids (placed while registered, answered, ended),
 * reporting them through Native.Host.onCall as the real core would.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { EV_ANSWERED = 2, EV_ENDED = 3 };

static jclass native_class;
static jfieldID host_field;
static jmethodID sim_query, on_registration, on_call, on_started, on_stopped;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static int stop_asked, registered, next_call = 1;

/* Looked up here, on the thread that loads the library, where the app's classes can be found. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass n = (*env)->FindClass(env, "org/eldara/android/Native");
    jclass h = (*env)->FindClass(env, "org/eldara/android/Native$Host");
    if (!n || !h)
        return JNI_ERR;
    native_class = (*env)->NewGlobalRef(env, n);
    host_field = (*env)->GetStaticFieldID(env, n, "host", "Lorg/eldara/android/Native$Host;");
    sim_query = (*env)->GetMethodID(env, h, "simQuery", "(Ljava/lang/String;)[Ljava/lang/String;");
    on_registration = (*env)->GetMethodID(env, h, "onRegistration", "(ZLjava/lang/String;)V");
    on_call = (*env)->GetMethodID(env, h, "onCall",
        "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    on_started = (*env)->GetMethodID(env, h, "onStarted", "()V");
    on_stopped = (*env)->GetMethodID(env, h, "onStopped", "()V");
    return JNI_VERSION_1_6;
}

static jobject host(JNIEnv *env) {
    return (*env)->GetStaticObjectField(env, native_class, host_field);
}

static jstring str(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static void report_registration(JNIEnv *env, int up, const char *why) {
    jobject h = host(env);
    if (h)
        (*env)->CallVoidMethod(env, h, on_registration, (jboolean) up, str(env, why));
}

static void report_call(JNIEnv *env, int ev, jstring id, const char *text) {
    jobject h = host(env);
    if (h)
        (*env)->CallVoidMethod(env, h, on_call, (jint) ev, id, NULL, NULL, str(env, text));
}

/* Asks the SIM; returns 1 on "ok". On failure why holds the SIM's error text. */
static int ask_sim(JNIEnv *env, const char *query, char *why, size_t why_len) {
    jobject h = host(env);
    jobjectArray a = h ? (*env)->CallObjectMethod(env, h, sim_query, str(env, query)) : NULL;
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    snprintf(why, why_len, "no answer from the SIM");
    if (!a || (*env)->GetArrayLength(env, a) < 2)
        return 0;
    jstring status = (*env)->GetObjectArrayElement(env, a, 0);
    jstring text = (*env)->GetObjectArrayElement(env, a, 1);
    const char *s = status ? (*env)->GetStringUTFChars(env, status, NULL) : NULL;
    int ok = s && strcmp(s, "ok") == 0;
    if (s)
        (*env)->ReleaseStringUTFChars(env, status, s);
    if (!ok && text) {
        const char *t = (*env)->GetStringUTFChars(env, text, NULL);
        snprintf(why, why_len, "%s", t);
        (*env)->ReleaseStringUTFChars(env, text, t);
    }
    return ok;
}

static char *read_file(const char *path) {
    FILE *f = path ? fopen(path, "r") : NULL;
    if (!f)
        return NULL;
    char *buf = NULL;
    size_t len = 0, cap = 0, n;
    char chunk[4096];
    while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) {
        if (len + n + 1 > cap) {
            cap = (len + n + 1) * 2;
            buf = realloc(buf, cap);
        }
        memcpy(buf + len, chunk, n);
        len += n;
    }
    fclose(f);
    if (buf)
        buf[len] = 0;
    return buf;
}

/* The string value of a top-level key in the config, or the fallback. */
static void config_string(const char *json, const char *key, const char *fallback,
                          char *out, size_t out_len) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    const char *p = strstr(json, quoted);
    snprintf(out, out_len, "%s", fallback);
    if (!p || !(p = strchr(p + strlen(quoted), ':')))
        return;
    p += strspn(p + 1, " \t\r\n") + 1;
    if (*p != '"')
        return;
    size_t n = strcspn(++p, "\"");
    if (n < out_len)
        snprintf(out, n + 1, "%s", p);
}

static void random_hex(char *out, int bytes) {
    unsigned char b[64];
    FILE *f = fopen("/dev/urandom", "r");
    if (!f || fread(b, 1, bytes, f) != (size_t) bytes)
        for (int i = 0; i < bytes; i++)
            b[i] = rand();
    if (f)
        fclose(f);
    for (int i = 0; i < bytes; i++)
        sprintf(out + 2 * i, "%02x", b[i]);
}

JNIEXPORT jint JNICALL Java_org_eldara_android_Native_run(JNIEnv *env, jclass c, jobjectArray args) {
    char *config = NULL;
    int n = args ? (*env)->GetArrayLength(env, args) : 0;
    for (int i = 0; i < n; i++) {
        jstring a = (*env)->GetObjectArrayElement(env, args, i);
        const char *s = (*env)->GetStringUTFChars(env, a, NULL);
        if (strcmp(s, "-c") == 0 && i + 1 < n) {
            jstring p = (*env)->GetObjectArrayElement(env, args, ++i);
            const char *path = (*env)->GetStringUTFChars(env, p, NULL);
            free(config);
            config = read_file(path);
            (*env)->ReleaseStringUTFChars(env, p, path);
        } else if (strcmp(s, "-v") == 0) {
            fprintf(stderr, "nekoims: verbose\n");
        } else if (strcmp(s, "-t") == 0) {
            fprintf(stderr, "nekoims: SIP trace on\n");
        }
        (*env)->ReleaseStringUTFChars(env, a, s);
    }
    if (!config) {
        fprintf(stderr, "nekoims: no readable configuration (-c)\n");
        return 2;
    }
    char app[16], query[160], rand_hex[33], autn_hex[33], why[256];
    config_string(config, "aka_app", "isim", app, sizeof app);
    free(config);

    jobject h = host(env);
    if (h)
        (*env)->CallVoidMethod(env, h, on_started);
    random_hex(rand_hex, 16);
    random_hex(autn_hex, 16);
    snprintf(query, sizeof query, "type=rand-autn&app=%s&rand=%s&autn=%s", app, rand_hex, autn_hex);
    int up = ask_sim(env, "type=imsi", why, sizeof why) && ask_sim(env, query, why, sizeof why);
    pthread_mutex_lock(&lock);
    registered = up;
    pthread_mutex_unlock(&lock);
    report_registration(env, up, up ? "registered" : why);

    pthread_mutex_lock(&lock);
    while (!stop_asked)
        pthread_cond_wait(&stopped, &lock);
    stop_asked = 0;
    registered = 0;
    pthread_mutex_unlock(&lock);
    if (up)
        report_registration(env, 0, "stopped");
    if ((h = host(env)))
        (*env)->CallVoidMethod(env, h, on_stopped);
    return 0;
}

JNIEXPORT void JNICALL Java_org_eldara_android_Native_stop(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    stop_asked = 1;
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_org_eldara_android_Native_call(JNIEnv *env, jclass c, jstring uri) {
    char id[32];
    pthread_mutex_lock(&lock);
    int ok = registered && uri;
    if (ok)
        snprintf(id, sizeof id, "call-%d", next_call++);
    pthread_mutex_unlock(&lock);
    if (ok) {
        const char *u = (*env)->GetStringUTFChars(env, uri, NULL);
        fprintf(stderr, "nekoims: %s calls %s\n", id, u);
        (*env)->ReleaseStringUTFChars(env, uri, u);
    }
    return ok ? (*env)->NewStringUTF(env, id) : NULL;
}

JNIEXPORT void JNICALL Java_org_eldara_android_Native_answer(JNIEnv *env, jclass c, jstring id) {
    report_call(env, EV_ANSWERED, id, NULL);
}

JNIEXPORT void JNICALL Java_org_eldara_android_Native_hangup(JNIEnv *env, jclass c, jstring id,
                                                             jint status) {
    char text[16];
    snprintf(text, sizeof text, "%d", (int) status);
    report_call(env, EV_ENDED, id, text);
}
