/* Stand-in for the closed native engine (libtxrtmpsdk): the call record and its Java reader. */
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "engine.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **lines;
static int count, capacity;

void rec(const char *fmt, ...)
{
	char line[2048];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	pthread_mutex_lock(&lock);
	if (count == capacity) {
		capacity = capacity ? capacity * 2 : 256;
		lines = realloc(lines, capacity * sizeof *lines);
	}
	lines[count++] = strdup(line);
	pthread_mutex_unlock(&lock);
	if (getenv("TXRTMPSDK_TRACE"))
		fprintf(stderr, "txrtmpsdk: %s\n", line);
}

const char *cstr(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL) {
		snprintf(buf, size, "null");
		return buf;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

int alen(JNIEnv *env, jarray a)
{
	return a == NULL ? 0 : (*env)->GetArrayLength(env, a);
}

JNIEXPORT jobjectArray JNICALL Java_enginestub_EngineRecord_lines(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	jobjectArray out = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < count; i++)
		(*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, lines[i]));
	pthread_mutex_unlock(&lock);
	return out;
}

JNIEXPORT void JNICALL Java_enginestub_EngineRecord_clear(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	for (int i = 0; i < count; i++)
		free(lines[i]);
	count = 0;
	pthread_mutex_unlock(&lock);
}
