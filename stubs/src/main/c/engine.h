/* Stand-in for the closed native engine (libtxrtmpsdk): shared helpers of its source files. */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>

/* Appends one line to the call record (and prints it to stderr when TXRTMPSDK_TRACE is set). */
void rec(const char *fmt, ...);

/* Copies a Java string into buf ("null" for null) and returns buf. */
const char *cstr(JNIEnv *env, jstring s, char *buf, size_t size);

/* Length of a Java array, 0 for null. */
int alen(JNIEnv *env, jarray a);

#define STR(name) char name##_c[1024]; cstr(env, name, name##_c, sizeof name##_c)

#endif
