/*
 * Stand-in for the native Notes engine (library "noteslib"); the real engine is not rebuilt here.
 *
 * It implements every `native` method of the Java front end with an engine's plain answers:
 * init and every call that returns a status answer 0, runCathaya returns 0 at once and the
 * restriction queries answer false. Each call it receives becomes one line on its console
 * (the method name and its arguments), and the console reaches the app as the real engine's
 * does: readStdOutput waits for lines, appends them to the StringBuffer under its lock and calls
 * NotesLib.stdOutputCallback(), which hands them to every NotesLib.OutputListener.
 * A newer readStdOutput call takes the console over; the older one then returns.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t console_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t console_cond = PTHREAD_COND_INITIALIZER;
static char *console;
static size_t console_len, console_cap;
static long reader_generation;

static void append_raw(const char *text, size_t n) {
    if (console_len + n + 1 > console_cap) {
        size_t cap = console_cap ? console_cap : 1024;
        while (console_len + n + 1 > cap) cap *= 2;
        console = realloc(console, cap);
        console_cap = cap;
    }
    memcpy(console + console_len, text, n);
    console_len += n;
    console[console_len] = 0;
}

/* Writes one console line: fmt gives the arguments, already formatted by the caller. */
static void console_line(const char *name, const char *fmt, ...) {
    char args[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(args, sizeof args, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&console_lock);
    append_raw(name, strlen(name));
    append_raw("(", 1);
    append_raw(args, strlen(args));
    append_raw(")\n", 2);
    pthread_cond_broadcast(&console_cond);
    pthread_mutex_unlock(&console_lock);
}

/* String.valueOf(obj) as a quoted C string in buf; null stays null. */
static const char *text_of(JNIEnv *env, jobject obj, char *buf, size_t size) {
    if (obj == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID value_of = (*env)->GetStaticMethodID(env, string_class, "valueOf",
                                                   "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring str = (jstring) (*env)->CallStaticObjectMethod(env, string_class, value_of, obj);
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    snprintf(buf, size, "\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    (*env)->DeleteLocalRef(env, str);
    (*env)->DeleteLocalRef(env, string_class);
    return buf;
}

#define TEXT(obj) text_of(env, obj, (char[2048]){0}, 2048)
#define BOOL(b) ((b) ? "true" : "false")
#define JNI(cls, name) JNICALL Java_com_pelrara_noteslib_##cls##_##name

/* ---- NotesLib ---- */

JNIEXPORT jint JNI(NotesLib, init)(JNIEnv *env, jobject self, jstring ini) {
    console_line("init", "%s", TEXT(ini));
    return 0;
}

JNIEXPORT jint JNI(NotesLib, redirectStdOutput)(JNIEnv *env, jobject self) {
    console_line("redirectStdOutput", "");
    return 0;
}

JNIEXPORT jint JNI(NotesLib, readStdOutput)(JNIEnv *env, jobject self, jobject buffer) {
    jclass buffer_class = (*env)->GetObjectClass(env, buffer);
    jmethodID append = (*env)->GetMethodID(env, buffer_class, "append",
                                           "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    jclass lib_class = (*env)->GetObjectClass(env, self);
    jmethodID callback = (*env)->GetMethodID(env, lib_class, "stdOutputCallback", "()V");
    jfieldID do_callback = (*env)->GetFieldID(env, lib_class, "doStdOutputCallback", "Z");

    pthread_mutex_lock(&console_lock);
    long generation = ++reader_generation;
    pthread_cond_broadcast(&console_cond);
    for (;;) {
        while (console_len == 0 && generation == reader_generation)
            pthread_cond_wait(&console_cond, &console_lock);
        if (generation != reader_generation) break;
        jstring text = (*env)->NewStringUTF(env, console);
        console_len = 0;
        pthread_mutex_unlock(&console_lock);

        (*env)->MonitorEnter(env, buffer);
        jobject ignored = (*env)->CallObjectMethod(env, buffer, append, text);
        (*env)->MonitorExit(env, buffer);
        (*env)->DeleteLocalRef(env, ignored);
        (*env)->DeleteLocalRef(env, text);
        if ((*env)->GetBooleanField(env, self, do_callback))
            (*env)->CallVoidMethod(env, self, callback);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        pthread_mutex_lock(&console_lock);
    }
    pthread_mutex_unlock(&console_lock);
    return 0;
}

JNIEXPORT void JNI(NotesLib, debugMessage)(JNIEnv *env, jobject self, jint level, jstring tag, jstring msg) {
    console_line("debugMessage", "%d, %s, %s", level, TEXT(tag), TEXT(msg));
}

JNIEXPORT void JNI(NotesLib, reportErrorMessage)(JNIEnv *env, jobject self, jstring fileName, jstring methodName,
                                                 jint line, jint level, jstring message) {
    console_line("reportErrorMessage", "%s, %s, %d, %d, %s", TEXT(fileName), TEXT(methodName), line, level, TEXT(message));
}

JNIEXPORT void JNI(NotesLib, updateScreenMetrics)(JNIEnv *env, jobject self) {
    console_line("updateScreenMetrics", "");
}

/* ---- NotesUI ---- */

JNIEXPORT jint JNI(NotesUI, runCathaya)(JNIEnv *env, jobject self, jstring dir) {
    console_line("runCathaya", "%s", TEXT(dir));
    return 0;
}

JNIEXPORT void JNI(NotesUI, jniButtonClick)(JNIEnv *env, jobject self, jint w) {
    console_line("jniButtonClick", "%d", w);
}

JNIEXPORT jint JNI(NotesUI, jniDeskOpenUrl)(JNIEnv *env, jobject self, jstring url) {
    console_line("jniDeskOpenUrl", "%s", TEXT(url));
    return 0;
}

JNIEXPORT void JNI(NotesUI, jniEndDialog)(JNIEnv *env, jobject self, jint hwnd, jint param) {
    console_line("jniEndDialog", "%d, %d", hwnd, param);
}

JNIEXPORT void JNI(NotesUI, jniFileChooserResult)(JNIEnv *env, jobject self, jint id, jstring result) {
    console_line("jniFileChooserResult", "%d, %s", id, TEXT(result));
}

JNIEXPORT jint JNI(NotesUI, jniInitThreadForNotes)(JNIEnv *env, jobject self) {
    console_line("jniInitThreadForNotes", "");
    return 0;
}

JNIEXPORT void JNI(NotesUI, jniInvalidateWindow)(JNIEnv *env, jobject self, jint hwnd) {
    console_line("jniInvalidateWindow", "%d", hwnd);
}

JNIEXPORT void JNI(NotesUI, jniPostInputMessage)(JNIEnv *env, jobject self, jint hwnd, jint msg,
                                                 jint w, jint l, jint count, jboolean debug) {
    console_line("jniPostInputMessage", "%d, %d, %d, %d, %d, %s", hwnd, msg, w, l, count, BOOL(debug));
}

JNIEXPORT void JNI(NotesUI, jniPostMenuCommand)(JNIEnv *env, jobject self, jint hwnd, jint cmd,
                                                jint id, jint w) {
    console_line("jniPostMenuCommand", "%d, %d, %d, %d", hwnd, cmd, id, w);
}

JNIEXPORT void JNI(NotesUI, jniPostMessage)(JNIEnv *env, jobject self, jint hwnd, jint msg, jint w,
                                            jint l, jboolean debug) {
    console_line("jniPostMessage", "%d, %d, %d, %d, %s", hwnd, msg, w, l, BOOL(debug));
}

JNIEXPORT void JNI(NotesUI, jniPostNotificationCommand)(JNIEnv *env, jobject self, jint hwnd,
                                                        jint w, jint l, jint idc) {
    console_line("jniPostNotificationCommand", "%d, %d, %d, %d", hwnd, w, l, idc);
}

JNIEXPORT void JNI(NotesUI, jniSendDebugEvent)(JNIEnv *env, jobject self, jint param) {
    console_line("jniSendDebugEvent", "%d", param);
}

JNIEXPORT jlong JNI(NotesUI, jniSendMessage)(JNIEnv *env, jobject self, jint hwnd, jint msg,
                                             jint w, jint l) {
    console_line("jniSendMessage", "%d, %d, %d, %d", hwnd, msg, w, l);
    return 0;
}

JNIEXPORT void JNI(NotesUI, jniSendTextChanged)(JNIEnv *env, jobject self, jint hwnd, jstring text) {
    console_line("jniSendTextChanged", "%d, %s", hwnd, TEXT(text));
}

JNIEXPORT jint JNI(NotesUI, jniSetFocus)(JNIEnv *env, jobject self, jint hwnd) {
    console_line("jniSetFocus", "%d", hwnd);
    return 0;
}

JNIEXPORT void JNI(NotesUI, jniSpellCheckResult)(JNIEnv *env, jobject self, jint id, jobjectArray result) {
    char list[3072] = "";
    jsize n = result ? (*env)->GetArrayLength(env, result) : 0;
    for (jsize i = 0; i < n; i++) {
        jobject item = (*env)->GetObjectArrayElement(env, result, i);
        size_t used = strlen(list);
        jclass words = (*env)->FindClass(env, "[Ljava/lang/Object;");
        if (item != NULL && (*env)->IsInstanceOf(env, item, words)) {
            /* a word with its suggestions, as [word, suggestion, ...] */
            jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
            jmethodID to_string = (*env)->GetStaticMethodID(env, arrays, "toString",
                                                            "([Ljava/lang/Object;)Ljava/lang/String;");
            jstring str = (jstring) (*env)->CallStaticObjectMethod(env, arrays, to_string, item);
            const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
            snprintf(list + used, sizeof list - used, "%s%s", i ? ", " : "", chars);
            (*env)->ReleaseStringUTFChars(env, str, chars);
            (*env)->DeleteLocalRef(env, str);
            (*env)->DeleteLocalRef(env, arrays);
        } else {
            snprintf(list + used, sizeof list - used, "%s%s", i ? ", " : "", TEXT(item));
        }
        (*env)->DeleteLocalRef(env, words);
        (*env)->DeleteLocalRef(env, item);
    }
    console_line("jniSpellCheckResult", "%d, %s%s%s", id, result ? "[" : "null", list, result ? "]" : "");
}

JNIEXPORT void JNI(NotesUI, jniSurfaceChanged)(JNIEnv *env, jobject self, jint hwnd, jint format,
                                               jint w, jint h) {
    console_line("jniSurfaceChanged", "%d, %d, %d, %d", hwnd, format, w, h);
}

JNIEXPORT void JNI(NotesUI, jniSurfaceCreated)(JNIEnv *env, jobject self, jint hwnd) {
    console_line("jniSurfaceCreated", "%d", hwnd);
}

JNIEXPORT void JNI(NotesUI, jniSurfaceDestroyed)(JNIEnv *env, jobject self, jint hwnd) {
    console_line("jniSurfaceDestroyed", "%d", hwnd);
}

JNIEXPORT jint JNI(NotesUI, jniUpdateDebugLevel)(JNIEnv *env, jobject self, jint which, jint value) {
    console_line("jniUpdateDebugLevel", "%d, %d", which, value);
    return 0;
}

JNIEXPORT void JNI(NotesUI, jniUpdateScrollPos)(JNIEnv *env, jobject self, jint hwnd, jint y, jint x) {
    console_line("jniUpdateScrollPos", "%d, %d, %d", hwnd, y, x);
}

JNIEXPORT jint JNI(NotesUI, jniWebBrowserCallback)(JNIEnv *env, jobject self, jint hwnd, jint msg,
                                                   jobject payload) {
    console_line("jniWebBrowserCallback", "%d, %d, %s", hwnd, msg, TEXT(payload));
    return 0;
}

JNIEXPORT jint JNI(NotesUI, jniWebSocketCallback)(JNIEnv *env, jobject self, jstring input) {
    console_line("jniWebSocketCallback", "%s", TEXT(input));
    return 0;
}

/* ---- NEMDatePicker ---- */

JNIEXPORT void JNI(NEMDatePicker, jniDatePickerCallback)(JNIEnv *env, jclass cls, jint hwnd,
                                                         jboolean keyreturn, jint start, jint end) {
    console_line("jniDatePickerCallback", "%d, %s, %d, %d", hwnd, BOOL(keyreturn), start, end);
}

/* ---- AppRestrictionsManager ---- */

JNIEXPORT jboolean JNI(AppRestrictionsManager, jniHasBooleanMarvelClientRestriction)(JNIEnv *env,
                                                                                     jobject self, jstring key) {
    console_line("jniHasBooleanMarvelClientRestriction", "%s", TEXT(key));
    return JNI_FALSE;
}

JNIEXPORT jboolean JNI(AppRestrictionsManager, jniGetBooleanMarvelClientRestriction)(JNIEnv *env,
                                                                                     jobject self, jstring key) {
    console_line("jniGetBooleanMarvelClientRestriction", "%s", TEXT(key));
    return JNI_FALSE;
}

JNIEXPORT void JNI(AppRestrictionsManager, jniRefreshSettings)(JNIEnv *env, jobject self) {
    console_line("jniRefreshSettings", "");
}
