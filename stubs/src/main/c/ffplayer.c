/* Stand-in for the closed native engine (libtxrtmpsdk): the natives of the HLS/MP4 player
 * TXFFPlayer. Each player keeps its data source, surface, play state and position; nothing is
 * demuxed or decoded, so it never posts events and knows no duration. */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "engine.h"

#define FFP(ret, name) JNIEXPORT ret JNICALL Java_com_tencent_rtmp_player_TXFFPlayer_##name

struct player {
	char url[1024];
	int playing;
	jlong position;
};

static jfieldID handle_field(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	return (*env)->GetFieldID(env, cls, "mNativeMediaPlayer", "J");
}

static struct player *get(JNIEnv *env, jobject thiz)
{
	return (struct player *) (intptr_t) (*env)->GetLongField(env, thiz, handle_field(env, thiz));
}

FFP(void, native_1init)(JNIEnv *env, jclass c) { rec("native_init"); }
FFP(void, native_1setLogLevel)(JNIEnv *env, jclass c, jint level) { rec("native_setLogLevel %d", level); }

FFP(void, native_1setup)(JNIEnv *env, jobject thiz, jobject weak)
{
	struct player *p = calloc(1, sizeof *p);
	(*env)->SetLongField(env, thiz, handle_field(env, thiz), (jlong) (intptr_t) p);
	rec("native_setup");
}
static void release(JNIEnv *env, jobject thiz)
{
	free(get(env, thiz));
	(*env)->SetLongField(env, thiz, handle_field(env, thiz), 0);
}
FFP(void, native_1release)(JNIEnv *env, jobject thiz) { release(env, thiz); rec("native_release"); }
FFP(void, native_1finalize)(JNIEnv *env, jobject thiz) { release(env, thiz); rec("native_finalize"); }
FFP(void, native_1message_1loop)(JNIEnv *env, jobject thiz, jobject weak) { rec("native_message_loop"); }

FFP(void, native_1setOption__ILjava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jobject thiz, jint category, jstring name, jstring value)
{
	STR(name); STR(value);
	rec("native_setOption %d %s %s", category, name_c, value_c);
}
FFP(void, native_1setOption__ILjava_lang_String_2J)(JNIEnv *env, jobject thiz, jint category, jstring name, jlong value)
{
	STR(name);
	rec("native_setOption %d %s %lld", category, name_c, (long long) value);
}
FFP(void, native_1setDataSource)(JNIEnv *env, jobject thiz, jstring path, jobjectArray keys, jobjectArray values)
{
	STR(path);
	struct player *p = get(env, thiz);
	if (p)
		strncpy(p->url, path_c, sizeof p->url - 1);
	rec("native_setDataSource %s", path_c);
}
FFP(void, native_1setDataSourceFd)(JNIEnv *env, jobject thiz, jint fd) { rec("native_setDataSourceFd"); }
FFP(void, native_1setVideoSurface)(JNIEnv *env, jobject thiz, jobject surface) { rec("native_setVideoSurface %s", surface ? "surface" : "null"); }

FFP(void, native_1prepareAsync)(JNIEnv *env, jobject thiz) { rec("native_prepareAsync"); }
FFP(void, native_1start)(JNIEnv *env, jobject thiz)
{
	struct player *p = get(env, thiz);
	if (p)
		p->playing = 1;
	rec("native_start");
}
FFP(void, native_1pause)(JNIEnv *env, jobject thiz)
{
	struct player *p = get(env, thiz);
	if (p)
		p->playing = 0;
	rec("native_pause");
}
FFP(void, native_1stop)(JNIEnv *env, jobject thiz)
{
	struct player *p = get(env, thiz);
	if (p)
		p->playing = 0;
	rec("native_stop");
}
FFP(void, native_1seekTo)(JNIEnv *env, jobject thiz, jlong ms)
{
	struct player *p = get(env, thiz);
	if (p)
		p->position = ms;
	rec("native_seekTo %lld", (long long) ms);
}
FFP(void, native_1netStatusNotify)(JNIEnv *env, jobject thiz, jint w, jint h, jstring ip) { STR(ip); rec("native_netStatusNotify %d %d %s", w, h, ip_c); }

FFP(jboolean, native_1isPlaying)(JNIEnv *env, jobject thiz)
{
	struct player *p = get(env, thiz);
	return p && p->playing ? JNI_TRUE : JNI_FALSE;
}
/* Nothing is demuxed, so the duration is unknown. */
FFP(jlong, native_1getDuration)(JNIEnv *env, jobject thiz) { return 0; }
FFP(jlong, native_1getCurrentPosition)(JNIEnv *env, jobject thiz)
{
	struct player *p = get(env, thiz);
	return p ? p->position : 0;
}
FFP(jfloat, native_1getPropertyFloat)(JNIEnv *env, jobject thiz, jint id, jfloat def) { return def; }
FFP(jlong, native_1getPropertyLong)(JNIEnv *env, jobject thiz, jint id, jlong def) { return def; }
FFP(jint, native_1check_1hls_1read_1to_1eof)(JNIEnv *env, jobject thiz, jstring path) { return 0; }
FFP(void, native_1setMute)(JNIEnv *env, jobject thiz, jboolean mute) { rec("native_setMute %d", mute); }
