/* Stand-in for the closed native engine (libtxrtmpsdk): TXRtmpApi's natives. It keeps what it is
 * given and answers queries from that; it connects to nothing, decodes nothing and never raises
 * events by itself. */
#include <string.h>
#include <sys/time.h>

#include "engine.h"

#define API(ret, name) JNIEXPORT ret JNICALL Java_com_tencent_rtmp_TXRtmpApi_##name
#define MAX_STREAMS 32

struct stream {
	char url[1024];
	int playing, retry_count, retry_interval, bytes, load_finished, used, width, height;
};

static struct stream streams[MAX_STREAMS];
static char push_url[1024], play_url[1024];
static int publishing, push_retry_count = 3, push_retry_interval = 10, enc_width, enc_height;
static jlong publish_start_ms;

static struct stream *find(const char *url, int create)
{
	struct stream *free_slot = NULL;
	for (int i = 0; i < MAX_STREAMS; i++) {
		if (streams[i].used && strcmp(streams[i].url, url) == 0)
			return &streams[i];
		if (!streams[i].used && !free_slot)
			free_slot = &streams[i];
	}
	if (!create || !free_slot)
		return NULL;
	memset(free_slot, 0, sizeof *free_slot);
	strncpy(free_slot->url, url, sizeof free_slot->url - 1);
	free_slot->used = 1;
	free_slot->retry_count = 3;
	free_slot->retry_interval = 3;
	return free_slot;
}

static jlong now_ms(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* audio engine */
API(void, initTraeAudioEngine)(JNIEnv *env, jclass c, jobject context) { rec("initTraeAudioEngine"); }
API(void, uninitTraeAudioEngine)(JNIEnv *env, jclass c) { rec("uninitTraeAudioEngine"); }
API(void, startTraeAudioRecord)(JNIEnv *env, jclass c) { rec("startTraeAudioRecord"); }
API(void, stopTraeAudioRecord__)(JNIEnv *env, jclass c) { rec("stopTraeAudioRecord"); }
API(void, appendLibraryPath)(JNIEnv *env, jclass c, jstring path) { STR(path); rec("appendLibraryPath %s", path_c); }
API(jboolean, OnAudioControl)(JNIEnv *env, jclass c, jint a, jint b) { rec("OnAudioControl %d %d", a, b); return JNI_TRUE; }
API(jboolean, playBGM)(JNIEnv *env, jclass c, jstring uri) { STR(uri); rec("playBGM %s", uri_c); return JNI_TRUE; }
API(jint, curBGMProgress)(JNIEnv *env, jclass c) { rec("curBGMProgress"); return 0; }
API(jint, getMusicDuration)(JNIEnv *env, jclass c, jstring url) { STR(url); rec("getMusicDuration %s", url_c); return 0; }

/* push */
API(void, startPublishRtmp)(JNIEnv *env, jclass c, jstring url)
{
	cstr(env, url, push_url, sizeof push_url);
	publishing = 1;
	publish_start_ms = now_ms();
	rec("startPublishRtmp %s", push_url);
}
API(void, stopPublishRtmp)(JNIEnv *env, jclass c) { publishing = 0; rec("stopPublishRtmp"); }
API(jboolean, isPublishing)(JNIEnv *env, jclass c) { return publishing ? JNI_TRUE : JNI_FALSE; }
API(jlong, getPublishStartTime)(JNIEnv *env, jclass c) { return publishing ? publish_start_ms : 0; }
API(jstring, getCurrentPushUrl)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, push_url); }
API(jintArray, getVideoSize)(JNIEnv *env, jclass c)
{
	jint size[2] = { enc_width, enc_height };
	jintArray out = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, out, 0, 2, size);
	return out;
}
API(void, enableLinkMicState)(JNIEnv *env, jclass c, jboolean push, jstring url, jboolean on) { STR(url); rec("enableLinkMicState %d %s %d", push, url_c, on); }
API(void, setVideoEncoderParam)(JNIEnv *env, jclass c, jint w, jint h, jint r)
{
	enc_width = w;
	enc_height = h;
	rec("setVideoEncoderParam %d %d %d", w, h, r);
}
API(void, setVideoPixel)(JNIEnv *env, jclass c, jint w, jint h) { rec("setVideoPixel %d %d", w, h); }
API(void, setVideoEncFPS)(JNIEnv *env, jclass c, jint fps) { rec("setVideoEncFPS %d", fps); }
API(void, setVideoEncodeBitrate)(JNIEnv *env, jclass c, jint min, jint max, jint rate, jint res) { rec("setVideoEncodeBitrate %d %d %d %d", min, max, rate, res); }
API(void, setVideoEncodeGop)(JNIEnv *env, jclass c, jint gop) { rec("setVideoEncodeGop %d", gop); }
API(void, setVideoEncodeFPS)(JNIEnv *env, jclass c, jint fps) { rec("setVideoEncodeFPS %d", fps); }
API(void, switchCamera)(JNIEnv *env, jclass c, jboolean front) { rec("switchCamera %d", front); }
API(void, setAutoAdjustBitrate)(JNIEnv *env, jclass c, jboolean on) { rec("setAutoAdjustBitrate %d", on); }
API(void, setAutoAdjustStrategy)(JNIEnv *env, jclass c, jint mode) { rec("setAutoAdjustStrategy %d", mode); }
API(void, setBeautyFilter)(JNIEnv *env, jclass c, jint beauty, jint white) { rec("setBeautyFilter %d %d", beauty, white); }
API(void, setHardwareAcceleration)(JNIEnv *env, jclass c, jboolean on) { rec("setHardwareAcceleration %d", on); }
API(void, setAudioParam)(JNIEnv *env, jclass c, jint rate, jint ch, jint bits) { rec("setAudioParam %d %d %d", rate, ch, bits); }
API(void, setANS)(JNIEnv *env, jclass c, jboolean on) { rec("setANS %d", on); }
API(jboolean, setVideoCaptureState)(JNIEnv *env, jclass c, jboolean on) { rec("setVideoCaptureState %d", on); return JNI_TRUE; }
API(void, setWatermark)(JNIEnv *env, jclass c, jintArray bmp, jint w, jint h, jint x, jint y) { rec("setWatermark %d %d %d %d %d", alen(env, bmp), w, h, x, y); }
API(void, disableWatermark)(JNIEnv *env, jclass c) { rec("disableWatermark"); }
API(void, setCustomVideoPreProcessLibrary)(JNIEnv *env, jclass c, jstring lib, jstring fn) { STR(lib); STR(fn); rec("setCustomVideoPreProcessLibrary %s %s", lib_c, fn_c); }
API(void, setCustomAudioPreProcessLibrary)(JNIEnv *env, jclass c, jstring lib, jstring fn) { STR(lib); STR(fn); rec("setCustomAudioPreProcessLibrary %s %s", lib_c, fn_c); }

/* frames and samples: sizes only */
API(jint, sendVideoBackgroudWithRBGA)(JNIEnv *env, jclass c, jbyteArray data, jint w, jint h)
{
	rec("sendVideoBackgroudWithRBGA %d %d %d", alen(env, data), w, h);
	return 0;
}
API(jint, sendVideoWithYUV___3BIIIZ)(JNIEnv *env, jclass c, jbyteArray data, jint type, jint w, jint h, jboolean flip)
{
	rec("sendVideoWithYUV %d %d %d %d %d", alen(env, data), type, w, h, flip);
	return 0;
}
API(jint, sendVideoWithYUV___3BIIZ)(JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jboolean flip)
{
	rec("sendVideoWithYUV %d %d %d %d", alen(env, data), w, h, flip);
	return 0;
}
API(void, sendVideoWithH264Data___3BIIJ)(JNIEnv *env, jclass c, jbyteArray data, jint len, jint type, jlong pts)
{
	rec("sendVideoWithH264Data %d %d %lld", len, type, (long long) pts);
}
API(void, sendVideoWithH264Data___3BIIIJ)(JNIEnv *env, jclass c, jbyteArray data, jint type, jint gop, jint index, jlong pts)
{
	rec("sendVideoWithH264Data %d %d %d %d %lld", alen(env, data), type, gop, index, (long long) pts);
}
API(void, sendAudioWithPCM___3BZZ)(JNIEnv *env, jclass c, jbyteArray data, jboolean header, jboolean le)
{
	rec("sendAudioWithPCM %d", alen(env, data));
}
API(void, sendAudioWithPCM___3BZ)(JNIEnv *env, jclass c, jbyteArray data, jboolean le)
{
	rec("sendAudioWithPCM %d", alen(env, data));
}
API(void, sendAudioWithAAC)(JNIEnv *env, jclass c, jbyteArray data)
{
	rec("sendAudioWithAAC %d", alen(env, data));
}

/* play */
/* Settings given while no stream plays (under "") go to the stream that starts next. */
API(void, startPlay)(JNIEnv *env, jclass c, jstring url, jint type)
{
	STR(url);
	strncpy(play_url, url_c, sizeof play_url - 1);
	struct stream *next = find("", 0), *s = find(url_c, 1);
	if (s && next && next != s) {
		s->retry_count = next->retry_count;
		s->retry_interval = next->retry_interval;
		next->used = 0;
	}
	if (s)
		s->playing = 1;
	rec("startPlay %s %d", url_c, type);
}
API(void, stopPlay)(JNIEnv *env, jclass c, jstring url)
{
	STR(url);
	struct stream *s = find(url_c, 0);
	if (s)
		s->playing = 0;
	if (strcmp(url_c, play_url) == 0)
		play_url[0] = 0;
	rec("stopPlay %s", url_c);
}
/* The stream that plays, "" once it stops; the forms without a URL act on it. */
API(jstring, getCurrentPlayUrl)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, play_url); }
API(jboolean, isPlaying)(JNIEnv *env, jclass c, jstring url)
{
	STR(url);
	struct stream *s = find(url_c, 0);
	return s && s->playing ? JNI_TRUE : JNI_FALSE;
}
API(void, pause)(JNIEnv *env, jclass c, jstring url) { STR(url); rec("pause %s", url_c); }
API(void, resume)(JNIEnv *env, jclass c, jstring url) { STR(url); rec("resume %s", url_c); }
/* Without an index of the stream it cannot map a time to a byte offset: playback restarts at 0. */
API(jint, seek)(JNIEnv *env, jclass c, jstring url, jint pos) { STR(url); rec("seek %s %d", url_c, pos); return 0; }
API(jint, parseStreamData)(JNIEnv *env, jclass c, jstring url, jbyteArray data, jint size)
{
	STR(url);
	struct stream *s = find(url_c, 1);
	if (s)
		s->bytes += size;
	rec("parseStreamData %s %d", url_c, size);
	return 0;
}
API(jint, getFileOffset)(JNIEnv *env, jclass c, jstring url)
{
	STR(url);
	struct stream *s = find(url_c, 0);
	return s ? s->bytes : 0;
}
API(void, setLoadFinished)(JNIEnv *env, jclass c, jstring url, jint v)
{
	STR(url);
	struct stream *s = find(url_c, 1);
	if (s)
		s->load_finished = v;
	rec("setLoadFinished %s %d", url_c, v);
}
API(jint, getLoadFinished)(JNIEnv *env, jclass c, jstring url)
{
	STR(url);
	struct stream *s = find(url_c, 0);
	return s ? s->load_finished : 0;
}
API(void, setTempPath)(JNIEnv *env, jclass c, jstring path) { STR(path); rec("setTempPath %s", path_c); }
API(void, enableHardwareDecode)(JNIEnv *env, jclass c, jstring url, jboolean on) { STR(url); rec("enableHardwareDecode %s %d", url_c, on); }
API(void, setCacheTime)(JNIEnv *env, jclass c, jstring url, jfloat t) { STR(url); rec("setCacheTime %s %g", url_c, t); }
API(void, SetAutoAdjustCache)(JNIEnv *env, jclass c, jstring url, jboolean on) { STR(url); rec("SetAutoAdjustCache %s %d", url_c, on); }
API(void, SetMaxAutoAdjustCacheTime)(JNIEnv *env, jclass c, jstring url, jfloat t) { STR(url); rec("SetMaxAutoAdjustCacheTime %s %g", url_c, t); }
API(void, SetMinAutoAdjustCacheTime)(JNIEnv *env, jclass c, jstring url, jfloat t) { STR(url); rec("SetMinAutoAdjustCacheTime %s %g", url_c, t); }
API(void, setConnectRetryCount)(JNIEnv *env, jclass c, jboolean push, jstring url, jint n)
{
	STR(url);
	struct stream *s = push ? NULL : find(url_c, 1);
	if (push)
		push_retry_count = n;
	else if (s)
		s->retry_count = n;
	rec("setConnectRetryCount %d %s %d", push, url_c, n);
}
API(void, setConnectRetryInterval)(JNIEnv *env, jclass c, jboolean push, jstring url, jint n)
{
	STR(url);
	struct stream *s = push ? NULL : find(url_c, 1);
	if (push)
		push_retry_interval = n;
	else if (s)
		s->retry_interval = n;
	rec("setConnectRetryInterval %d %s %d", push, url_c, n);
}
API(jint, getConnectRetryCount)(JNIEnv *env, jclass c, jboolean push, jstring url)
{
	STR(url);
	struct stream *s = push ? NULL : find(url_c, 0);
	return push ? push_retry_count : s ? s->retry_count : 3;
}
API(jint, getConnectRetryInterval)(JNIEnv *env, jclass c, jboolean push, jstring url)
{
	STR(url);
	struct stream *s = push ? NULL : find(url_c, 0);
	return push ? push_retry_interval : s ? s->retry_interval : 3;
}
API(void, notifyVideoResolution)(JNIEnv *env, jclass c, jstring url, jint w, jint h)
{
	STR(url);
	struct stream *s = find(url_c, 1);
	if (s) {
		s->width = w;
		s->height = h;
	}
	rec("notifyVideoResolution %s %d %d", url_c, w, h);
}
API(void, notifyConnectedServerIP)(JNIEnv *env, jclass c, jstring url, jstring ip) { STR(url); STR(ip); rec("notifyConnectedServerIP %s %s", url_c, ip_c); }
API(void, notifyAudioPlayPTS)(JNIEnv *env, jclass c, jstring url, jlong ts, jlong play) { STR(url); rec("notifyAudioPlayPTS %s %lld %lld", url_c, (long long) ts, (long long) play); }
API(void, loadTexture)(JNIEnv *env, jclass c, jstring url, jintArray tex, jboolean paused) { STR(url); rec("loadTexture %s %d", url_c, paused); }
API(void, clearGLBuffer)(JNIEnv *env, jclass c, jstring url, jboolean paused) { STR(url); rec("clearGLBuffer %s %d", url_c, paused); }
/* Nothing is ever decoded, so there is never a frame to render. */
API(jboolean, canGLRender)(JNIEnv *env, jclass c, jstring url) { return JNI_FALSE; }
API(jboolean, canRefresh)(JNIEnv *env, jclass c, jstring url) { return JNI_FALSE; }

/* reports */
API(void, reportDecodeFirstIFrameEvt)(JNIEnv *env, jclass c, jstring url) { STR(url); rec("reportDecodeFirstIFrameEvt %s", url_c); }
API(void, reportVideoStreamBlockEvt)(JNIEnv *env, jclass c, jstring url, jint ms) { STR(url); rec("reportVideoStreamBlockEvt %s %d", url_c, ms); }
API(void, reportVideoStreamBlockTimeEvt)(JNIEnv *env, jclass c, jstring url, jint ms) { STR(url); rec("reportVideoStreamBlockTimeEvt %s %d", url_c, ms); }
API(void, reportVideoStreamBeginEvt)(JNIEnv *env, jclass c, jstring url) { STR(url); rec("reportVideoStreamBeginEvt %s", url_c); }
API(void, reportEvt40003)(JNIEnv *env, jclass c, jint code, jstring desc, jstring detail) { STR(desc); STR(detail); rec("reportEvt40003 %d %s %s", code, desc_c, detail_c); }

/* device, logs, misc */
API(void, setDeviceInfo)(JNIEnv *env, jclass c, jstring url, jstring model, jstring sdk, jint net, jstring dir, jstring id)
{
	STR(url); STR(model); STR(sdk); STR(dir);
	rec("setDeviceInfo %s %s %s %d %s", url_c, model_c, sdk_c, net, dir_c);
}
API(void, setLogLevel)(JNIEnv *env, jclass c, jint level) { rec("setLogLevel %d", level); }
API(void, writeLogMessage)(JNIEnv *env, jclass c, jstring msg)
{
	STR(msg);
	size_t n = strlen(msg_c);
	if (n && msg_c[n - 1] == '\n')
		msg_c[n - 1] = 0;
	rec("writeLogMessage %s", msg_c);
}
API(void, log)(JNIEnv *env, jclass c, jint level, jstring module, jstring text) { STR(module); STR(text); rec("log %d %s %s", level, module_c, text_c); }
API(void, setCpuUse)(JNIEnv *env, jclass c, jint cpu) { rec("setCpuUse %d", cpu); }
API(void, setAppCpuUse)(JNIEnv *env, jclass c, jint cpu) { rec("setAppCpuUse %d", cpu); }
API(jboolean, checkUrl)(JNIEnv *env, jclass c, jstring url) { return JNI_TRUE; }
/* The stand-in's own version. */
API(jintArray, getSDKVersion)(JNIEnv *env, jclass c)
{
	jint version[3] = { 1, 0, 0 };
	jintArray out = (*env)->NewIntArray(env, 3);
	(*env)->SetIntArrayRegion(env, out, 0, 3, version);
	return out;
}

/* part 002's push: the encoder asks where the push began in its own nanoTime clock */
API(jlong, getStartTick)(JNIEnv *env, jclass c, jlong now_ns) { return publishing ? now_ns - (now_ms() - publish_start_ms) * 1000000 : now_ns; }
API(void, sendVideoWithH264DataWithPTS)(JNIEnv *env, jclass c, jbyteArray data, jint type, jint gop, jint index, jlong dts, jlong pts)
{
	rec("sendVideoWithH264DataWithPTS %d %d %d %d %lld %lld", alen(env, data), type, gop, index, (long long) dts, (long long) pts);
}

/* part 002's players: decoder feedback, the size the stream was last seen at, the VOD length */
API(void, notifyVideoFrameConsumed)(JNIEnv *env, jclass c, jstring url, jint count) { STR(url); rec("notifyVideoFrameConsumed %s %d", url_c, count); }
API(jintArray, getVideoSizeByStreamUrl)(JNIEnv *env, jclass c, jstring url)
{
	STR(url);
	struct stream *s = find(url_c, 0);
	jint size[2] = { s ? s->width : 0, s ? s->height : 0 };
	jintArray out = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, out, 0, 2, size);
	return out;
}
API(void, setVodDuration)(JNIEnv *env, jclass c, jstring url, jint ms) { STR(url); rec("setVodDuration %s %d", url_c, ms); }
API(void, setVideoRecord)(JNIEnv *env, jclass c, jstring url, jboolean on) { STR(url); rec("setVideoRecord %s %d", url_c, on); }

/* part 006's push: the Trae recorder's stop with its allocation flag, and its mute */
API(void, stopTraeAudioRecord__Z)(JNIEnv *env, jclass c, jboolean alloced) { rec("stopTraeAudioRecord %d", alloced); }
API(void, setTraeMute)(JNIEnv *env, jclass c, jboolean mute) { rec("setTraeMute %d", mute); }
/* part 005's push: the reverbs */
API(void, setReverb)(JNIEnv *env, jclass c, jint type) { rec("setReverb %d", type); }
API(void, setTraeReverb)(JNIEnv *env, jclass c, jint type) { rec("setTraeReverb %d", type); }
