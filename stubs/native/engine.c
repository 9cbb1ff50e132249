/*
 * Stand-in for the game's native engine (the library Archercraft), which is not part of this
 * project. It has no game logic: init keeps the loader and opens a journal, engine.log, in the
 * data path it is given; every later call appends a line with its name and arguments, except
 * onTimer and fillAudioBuffer, which run all the time, and onMotionSensorDataChanged, which is
 * written only when its values change. onTimer asks the loader for a frame, and fillAudioBuffer
 * plays a quiet tone.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define LOADER(name) Java_com_velvevo_intrinsics_NativeLoader_##name

static FILE *journal_ = NULL;
static jobject loader_ = NULL;
static jmethodID swapBuffer_ = NULL;
static int sensorJournaled_ = 0;
static float sensor_[3];
static double phase_ = 0.0;

static void note(const char *format, ...)
{
	va_list args;
	if (journal_ == NULL) {
		return;
	}
	va_start(args, format);
	vfprintf(journal_, format, args);
	va_end(args);
	fputc('\n', journal_);
	fflush(journal_);
}

JNIEXPORT jboolean JNICALL LOADER(isAudioTrackEnabled)(JNIEnv *env, jclass cls)
{
	note("isAudioTrackEnabled");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL LOADER(init)(JNIEnv *env, jclass cls, jobject loader, jstring dataPath,
		jint width, jint height, jstring locale, jint volume, jboolean useStereo)
{
	const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
	const char *language = (*env)->GetStringUTFChars(env, locale, NULL);
	char name[4096];
	size_t length = strlen(path);

	snprintf(name, sizeof(name), "%s%sengine.log", path, (length > 0 && path[length - 1] == '/') ? "" : "/");
	if (journal_ != NULL) {
		fclose(journal_);
	}
	journal_ = fopen(name, "w");
	if (loader_ != NULL) {
		(*env)->DeleteGlobalRef(env, loader_);
	}
	loader_ = (*env)->NewGlobalRef(env, loader);
	swapBuffer_ = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, loader), "swapBuffer", "()V");
	sensorJournaled_ = 0;
	note("init %s %d %d %s %d %d", path, width, height, language, volume, useStereo);
	(*env)->ReleaseStringUTFChars(env, dataPath, path);
	(*env)->ReleaseStringUTFChars(env, locale, language);
}

JNIEXPORT void JNICALL LOADER(deInit)(JNIEnv *env, jclass cls)
{
	note("deInit");
	if (journal_ != NULL) {
		fclose(journal_);
		journal_ = NULL;
	}
	if (loader_ != NULL) {
		(*env)->DeleteGlobalRef(env, loader_);
		loader_ = NULL;
	}
}

JNIEXPORT void JNICALL LOADER(onAwake)(JNIEnv *env, jclass cls, jboolean resumeRequired)
{
	note("onAwake %d", resumeRequired);
}

JNIEXPORT void JNICALL LOADER(onSave)(JNIEnv *env, jclass cls) { note("onSave"); }
JNIEXPORT void JNICALL LOADER(onSleep)(JNIEnv *env, jclass cls) { note("onSleep"); }
JNIEXPORT void JNICALL LOADER(onDraw)(JNIEnv *env, jclass cls) { note("onDraw"); }
JNIEXPORT void JNICALL LOADER(resetOpenGL)(JNIEnv *env, jclass cls) { note("resetOpenGL"); }

JNIEXPORT void JNICALL LOADER(onPointerPressed)(JNIEnv *env, jclass cls, jint x, jint y, jint pid)
{
	note("onPointerPressed %d %d %d", x, y, pid);
}

JNIEXPORT void JNICALL LOADER(onPointerDragged)(JNIEnv *env, jclass cls, jint x, jint y, jint pid)
{
	note("onPointerDragged %d %d %d", x, y, pid);
}

JNIEXPORT void JNICALL LOADER(onPointerRelease)(JNIEnv *env, jclass cls, jint x, jint y, jint pid)
{
	note("onPointerRelease %d %d %d", x, y, pid);
}

JNIEXPORT void JNICALL LOADER(onKeyPressed)(JNIEnv *env, jclass cls, jint code)
{
	note("onKeyPressed %d", code);
}

JNIEXPORT void JNICALL LOADER(onKeyRelease)(JNIEnv *env, jclass cls, jint code)
{
	note("onKeyRelease %d", code);
}

JNIEXPORT void JNICALL LOADER(onTrackball)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
	note("onTrackball %g %g", x, y);
}

JNIEXPORT void JNICALL LOADER(onMotionSensorDataChanged)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	if (sensorJournaled_ && sensor_[0] == x && sensor_[1] == y && sensor_[2] == z) {
		return;
	}
	sensorJournaled_ = 1;
	sensor_[0] = x;
	sensor_[1] = y;
	sensor_[2] = z;
	note("onMotionSensorDataChanged %g %g %g", x, y, z);
}

JNIEXPORT void JNICALL LOADER(onTimer)(JNIEnv *env, jclass cls)
{
	if (loader_ != NULL) {
		(*env)->CallVoidMethod(env, loader_, swapBuffer_);
	}
}

/* 16-bit little-endian stereo at 44100 Hz: a 440 Hz tone at about a thirtieth of full scale. */
JNIEXPORT void JNICALL Java_com_velvevo_intrinsics_AudioThread_fillAudioBuffer(JNIEnv *env, jclass cls, jbyteArray buffer)
{
	jsize length = (*env)->GetArrayLength(env, buffer);
	jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
	jsize i;

	for (i = 0; i + 3 < length; i += 4) {
		short sample = (short)(1000.0 * sin(phase_));
		bytes[i] = bytes[i + 2] = (jbyte)(sample & 0xff);
		bytes[i + 1] = bytes[i + 3] = (jbyte)((sample >> 8) & 0xff);
		phase_ += 2.0 * M_PI * 440.0 / 44100.0;
		if (phase_ >= 2.0 * M_PI) {
			phase_ -= 2.0 * M_PI;
		}
	}
	(*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
}
