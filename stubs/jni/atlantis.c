/*
 * Stand-in for the game's native library libatlantis (the engine, renderer and sound), which
 * can't be had here. It implements every native method that the Java side declares and does
 * nothing but log each call with its arguments through android.util.Log, tag "atlantis_engine".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define FN(cls, name) JNICALL Java_com_evletor_atlantis1_##cls##_##name

static void say(JNIEnv *env, const char *fmt, ...)
{
	char msg[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "atlantis_engine"), (*env)->NewStringUTF(env, msg));
}

/* Logs a call whose one string argument is s, then the rest of the arguments as given. */
static void sayString(JNIEnv *env, const char *name, jstring s, const char *rest)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	say(env, "%s(%s%s)", name, c ? c : "null", rest);
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void FN(AtlantisActivity, nativeInit)(JNIEnv *env, jobject self, jstring dataPath) { sayString(env, "nativeInit", dataPath, ""); }
JNIEXPORT void FN(AtlantisActivity, nativeMenuPause)(JNIEnv *env, jobject self) { say(env, "nativeMenuPause()"); }
JNIEXPORT void FN(AtlantisActivity, nativeMenuResume)(JNIEnv *env, jobject self) { say(env, "nativeMenuResume()"); }
JNIEXPORT void FN(AtlantisActivity, createEngine)(JNIEnv *env, jclass cls) { say(env, "createEngine()"); }
JNIEXPORT void FN(AtlantisActivity, createBufferQueueAudioPlayer)(JNIEnv *env, jclass cls) { say(env, "createBufferQueueAudioPlayer()"); }

JNIEXPORT jboolean FN(AtlantisActivity, createAssetAudioPlayer)(JNIEnv *env, jclass cls, jobject assetManager, jstring filename)
{
	sayString(env, "createAssetAudioPlayer", filename, "");
	return JNI_FALSE; /* no player is made */
}

JNIEXPORT void FN(AtlantisActivity, setPlayingAssetAudioPlayer)(JNIEnv *env, jclass cls, jboolean playing) { say(env, "setPlayingAssetAudioPlayer(%s)", playing ? "true" : "false"); }
JNIEXPORT void FN(AtlantisActivity, PurchasedSuccess)(JNIEnv *env, jclass cls, jstring itemId) { sayString(env, "PurchasedSuccess", itemId, ""); }

JNIEXPORT void FN(AtlantisActivity, RedeemSuccess)(JNIEnv *env, jclass cls, jstring currencyId, jint value)
{
	char rest[32];
	snprintf(rest, sizeof rest, ", %d", (int) value);
	sayString(env, "RedeemSuccess", currencyId, rest);
}

JNIEXPORT void FN(OpenGLSurfaceView, nativeTouchDown)(JNIEnv *env, jclass cls, jfloat x, jfloat y) { say(env, "nativeTouchDown(%.1f, %.1f)", x, y); }
JNIEXPORT void FN(OpenGLSurfaceView, nativeTouchMove)(JNIEnv *env, jclass cls, jfloat x, jfloat y) { say(env, "nativeTouchMove(%.1f, %.1f)", x, y); }
JNIEXPORT void FN(OpenGLSurfaceView, nativeTouchUp)(JNIEnv *env, jclass cls) { say(env, "nativeTouchUp()"); }

JNIEXPORT void FN(OpenGLRenderer, nativeResize)(JNIEnv *env, jobject self, jint w, jint h) { say(env, "nativeResize(%d, %d)", (int) w, (int) h); }
JNIEXPORT void FN(OpenGLRenderer, nativeRender)(JNIEnv *env, jobject self) { say(env, "nativeRender()"); }
JNIEXPORT void FN(OpenGLRenderer, nativeDone)(JNIEnv *env, jobject self) { say(env, "nativeDone()"); }
JNIEXPORT void FN(OpenGLRenderer, nativeResume)(JNIEnv *env, jobject self) { say(env, "nativeResume()"); }
