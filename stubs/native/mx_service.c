/*
 * Stand-in for libmx-service.so, the native component that MxComponentsUeip and
 * MxComponentsAccount bind to. It does not collect or send anything: it keeps what it is
 * given (the log config path, the init data, each command and action) as lines of
 * mx-service.log in the app's data folder (the folder of the log config path, or the
 * "db_folder" of the init data).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char folder[4096];

static void keep(JNIEnv *env, const char *what, int number, jstring text) {
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    if (folder[0]) {
        char path[4200];
        snprintf(path, sizeof path, "%s/mx-service.log", folder);
        FILE *f = fopen(path, "a");
        if (f) {
            fprintf(f, "%s %d %s\n", what, number, chars ? chars : "");
            fclose(f);
        }
    }
    if (chars) (*env)->ReleaseStringUTFChars(env, text, chars);
}

/* Takes the folder from the "db_folder" value of a JSON text: each init names where its data goes. */
static void folder_from(JNIEnv *env, jstring data) {
    if (!data) return;
    const char *chars = (*env)->GetStringUTFChars(env, data, NULL);
    const char *key = strstr(chars, "\"db_folder\"");
    if (key && (key = strchr(key + 11, '"'))) {
        const char *end = strchr(key + 1, '"');
        if (end && (size_t) (end - key - 1) < sizeof folder) {
            size_t n = 0;
            for (const char *p = key + 1; p < end; p++)  /* JSON may write "/" as "\/" */
                if (*p != '\\') folder[n++] = *p;
            folder[n] = 0;
        }
    }
    (*env)->ReleaseStringUTFChars(env, data, chars);
}

JNIEXPORT void JNICALL Java_com_mx_dorvetro_MxComponentsUeip_SetLogConfigPath(JNIEnv *env, jclass c, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    const char *slash = strrchr(chars, '/');
    if (slash && (size_t) (slash - chars) < sizeof folder) {
        memcpy(folder, chars, slash - chars);
        folder[slash - chars] = 0;
    }
    (*env)->ReleaseStringUTFChars(env, path, chars);
    keep(env, "SetLogConfigPath", 0, path);
}

JNIEXPORT jboolean JNICALL Java_com_mx_dorvetro_MxComponentsUeip_MxUeipInit(JNIEnv *env, jclass c, jstring data) {
    folder_from(env, data);
    keep(env, "MxUeipInit", 0, data);
    return folder[0] ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_mx_dorvetro_MxComponentsUeip_MxUeipUnInit(JNIEnv *env, jclass c) {
    keep(env, "MxUeipUnInit", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_mx_dorvetro_MxComponentsUeip_MxUeipRunCommand(JNIEnv *env, jclass c, jint command, jstring data) {
    keep(env, "MxUeipRunCommand", command, data);
}

JNIEXPORT jint JNICALL Java_com_mx_dorvetro_MxComponentsAccount_MxAccountInit(JNIEnv *env, jclass c, jstring data) {
    folder_from(env, data);
    keep(env, "MxAccountInit", 0, data);
    return folder[0] ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_mx_dorvetro_MxComponentsAccount_MxAccountUninit(JNIEnv *env, jclass c) {
    keep(env, "MxAccountUninit", 0, NULL);
}

JNIEXPORT jint JNICALL Java_com_mx_dorvetro_MxComponentsAccount_MxAccountRunAction(JNIEnv *env, jclass c, jint action, jstring bytes) {
    keep(env, "MxAccountRunAction", action, bytes);
    return 0;
}
