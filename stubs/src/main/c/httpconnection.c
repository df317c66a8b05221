/* Stand-in for the closed native engine (libtxrtmpsdk): the result callback of
 * TXHttpUrlConnection, which the engine drives for HTTP requests and log uploads. */
#include "engine.h"

JNIEXPORT void JNICALL Java_com_tencent_rtmp_net_TXHttpUrlConnection_dataCallback(JNIEnv *env, jobject thiz, jstring data, jint code)
{
	STR(data);
	rec("dataCallback %d %s", code, data_c);
}
