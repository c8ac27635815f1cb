/*
 * Stand-in for the sensor's native codec ddiaper, which is not to be had. It builds the command
 * packets of NotifyDataHandle from their arguments and decodes a notification into JSON of the
 * form {"cmd": first byte, "data": [the other bytes, 0..255]}.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define CMD_SENSOR_DATA 0x11

static jbyteArray packet(JNIEnv *env, const jbyte *bytes, jsize len)
{
	jbyteArray res = (*env)->NewByteArray(env, len);
	if (res != NULL) {
		(*env)->SetByteArrayRegion(env, res, 0, len, bytes);
	}
	return res;
}

JNIEXPORT jbyteArray JNICALL
Java_com_pelletia_ddbtsdk_NotifyDataHandle_getStatePacket(JNIEnv *env, jobject self)
{
	const jbyte bytes[] = { CMD_SENSOR_DATA, 0x00 };
	return packet(env, bytes, 2);
}

JNIEXPORT jbyteArray JNICALL
Java_com_pelletia_ddbtsdk_NotifyDataHandle_getDataPacket(JNIEnv *env, jobject self,
		jint startIndex, jint endIndex, jint alg)
{
	const jbyte bytes[] = { CMD_SENSOR_DATA, 0x01, (jbyte) startIndex, (jbyte) (startIndex >> 8),
			(jbyte) endIndex, (jbyte) (endIndex >> 8), (jbyte) alg };
	return packet(env, bytes, 7);
}

JNIEXPORT jbyteArray JNICALL
Java_com_pelletia_ddbtsdk_NotifyDataHandle_getStopNotifyPacket(JNIEnv *env, jobject self)
{
	const jbyte bytes[] = { CMD_SENSOR_DATA, 0x02 };
	return packet(env, bytes, 2);
}

JNIEXPORT jstring JNICALL
Java_com_pelletia_ddbtsdk_NotifyDataHandle_getDiaperJsonInfo(JNIEnv *env, jobject self, jbyteArray data)
{
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	/* "{"cmd":255,"data":[" and "]}" plus at most four characters a byte */
	char *json = malloc(32 + 4 * (size_t) len);
	int pos = sprintf(json, "{\"cmd\":%d,\"data\":[", len > 0 ? (unsigned char) bytes[0] : 0);
	for (jsize i = 1; i < len; i++) {
		pos += sprintf(json + pos, i > 1 ? ",%d" : "%d", (unsigned char) bytes[i]);
	}
	sprintf(json + pos, "]}");
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	jstring res = (*env)->NewStringUTF(env, json);
	free(json);
	return res;
}
