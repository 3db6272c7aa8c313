/* Stand-in for libresproxy, ResProxy's native engine (not served by any registry).
 * It keeps index <name>'s resources as plain files in <dataPath>/index/<name>/,
 * detects no update (there is no update server here) and starts no download. */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <dirent.h>

static char data_path[4096];

/* "<host>/<res>", or "<host>/" without res */
static void res_name(JNIEnv *env, jstring host, jstring res, char *out, size_t size)
{
	const char *h = (*env)->GetStringUTFChars(env, host, NULL);
	const char *r = res ? (*env)->GetStringUTFChars(env, res, NULL) : NULL;
	snprintf(out, size, "%s/%s", h, r ? r : "");
	(*env)->ReleaseStringUTFChars(env, host, h);
	if (r)
		(*env)->ReleaseStringUTFChars(env, res, r);
}

/* where the cache keeps host/res: "<dataPath>/index/<host>/<res>" */
static void cache_path(JNIEnv *env, jstring host, jstring res, char *name, char *out)
{
	res_name(env, host, res, name, 4096);
	snprintf(out, 4096, "%s/index/%s", data_path, name);
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	va_list args;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, obj, m, args);
	va_end(args);
}

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_NativeStart(JNIEnv *env, jobject self,
	jstring assetPrefix, jstring contentRealm, jobjectArray resNames, jstring dataPath, jobject am, jstring region)
{
	const char *p = (*env)->GetStringUTFChars(env, dataPath, NULL);
	snprintf(data_path, sizeof data_path, "%s", p);
	(*env)->ReleaseStringUTFChars(env, dataPath, p);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeDetectUpdate(JNIEnv *env, jobject self,
	jstring host, jobject callback)
{
	call_void(env, callback, "Run", "(I)V", 0);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_Preload(JNIEnv *env, jobject self,
	jstring host, jobject callback)
{
	char name[4096], dir[4096];
	struct dirent *e;
	int total = 0, loaded = 0;
	DIR *d;

	cache_path(env, host, NULL, name, dir);
	if ((d = opendir(dir)) != NULL) {
		while ((e = readdir(d)) != NULL)
			if (e->d_name[0] != '.')
				total++;
		rewinddir(d);
		while ((e = readdir(d)) != NULL)
			if (e->d_name[0] != '.')
				call_void(env, callback, "onProgress", "(III)V", ++loaded, total, 0);
		closedir(d);
	}
	call_void(env, callback, "onComplete", "()V");
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_PreloadRes(JNIEnv *env, jobject self,
	jstring host, jstring res, jobject callback)
{
	call_void(env, callback, "onComplete", "()V");
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DeleteCachedRes(JNIEnv *env, jobject self,
	jstring host, jstring res)
{
	char name[4096], path[4096];
	cache_path(env, host, res, name, path);
	remove(path);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadComplete(JNIEnv *env, jobject self,
	jint ctxID, jint httpStatusCode, jint contentLength)
{
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadProgress(JNIEnv *env, jobject self,
	jint ctxID, jint currentLen, jint totalLen, jint deltaLen)
{
}

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_BeginProcessResRequest(JNIEnv *env, jobject self,
	jstring host, jstring res, jobject stream)
{
	char name[4096], path[4096];
	jclass cls;
	jobject file;
	FILE *f;

	cache_path(env, host, res, name, path);
	if ((f = fopen(path, "rb")) != NULL) {
		/* the stand-in stores files as they are: the reader is the FILE* itself */
		cls = (*env)->FindClass(env, "com/evrivio/resproxy/EncryptedFileStream");
		file = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), (jlong)(intptr_t)f);
		call_void(env, stream, "SetFileStream", "(Lcom/evrivio/resproxy/EncryptedFileStream;)V", file);
		return JNI_TRUE;
	}
	/* else the packaged asset <index>/<res> */
	cls = (*env)->GetObjectClass(env, stream);
	return (*env)->CallBooleanMethod(env, stream, (*env)->GetMethodID(env, cls, "OpenAsset", "(Ljava/lang/String;)Z"),
		(*env)->NewStringUTF(env, name));
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_RunOnWorkerThreadCB(JNIEnv *env, jobject self, jlong ptr)
{
}

static FILE *reader(JNIEnv *env, jobject self)
{
	jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "m_nativeStreamReader", "J");
	return (FILE *)(intptr_t)(*env)->GetLongField(env, self, fid);
}

JNIEXPORT jint JNICALL Java_com_evrivio_resproxy_EncryptedFileStream_ReadByte(JNIEnv *env, jobject self)
{
	int c = fgetc(reader(env, self));
	return c == EOF ? -1 : c;
}

JNIEXPORT jint JNICALL Java_com_evrivio_resproxy_EncryptedFileStream_ReadRange(JNIEnv *env, jobject self,
	jbyteArray b, jint off, jint len)
{
	char *buf;
	size_t n;

	if (len == 0)
		return 0;
	buf = malloc(len);
	n = fread(buf, 1, len, reader(env, self));
	(*env)->SetByteArrayRegion(env, b, off, n, (jbyte *)buf);
	free(buf);
	return n == 0 ? -1 : (jint)n;
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_EncryptedFileStream_ReleaseNativeReader(JNIEnv *env, jobject self)
{
	fclose(reader(env, self));
}
