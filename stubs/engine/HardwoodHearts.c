/*
 * Stand-in for the game's native engine, libHardwoodHearts.so. It plays no game: each native
 * method of RogueActivity prints "engine: <Method> <args>" through Java's System.out, so that the
 * start and the tests see what the shell sent. render and RenderAudio print nothing (they run every
 * frame); RenderAudio fills the buffer with a quiet tone. init and render return true, the input
 * and key calls false.
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_com_melririx_rogue_RogueActivity_##name

static void say(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jclass stream = (*env)->GetObjectClass(env, out);
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), text);
}

/* Prints the method's name and up to four string arguments (null ones as "null"). */
static void sayStrings(JNIEnv *env, const char *name, int count, jstring *args)
{
	char line[8192];
	int used = snprintf(line, sizeof line, "engine: %s", name);
	for (int i = 0; i < count && used < (int)sizeof line; i++) {
		const char *s = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : "null";
		used += snprintf(line + used, sizeof line - used, " %s", s);
		if (args[i])
			(*env)->ReleaseStringUTFChars(env, args[i], s);
	}
	say(env, line);
}

JNIEXPORT jboolean JNICALL FN(init)(JNIEnv *env, jobject self)
{
	say(env, "engine: init");
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(render)(JNIEnv *env, jobject self, jfloat time, jint w, jint h, jboolean visible)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(inputEvent)(JNIEnv *env, jobject self, jint action, jfloat x, jfloat y, jobject event)
{
	char line[128];
	snprintf(line, sizeof line, "engine: inputEvent %d %g %g", action, x, y);
	say(env, line);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(cleanup)(JNIEnv *env, jobject self)
{
	say(env, "engine: cleanup");
}

JNIEXPORT jboolean JNICALL FN(keyEvent)(JNIEnv *env, jobject self, jint action, jint keyCode, jobject event)
{
	char line[128];
	snprintf(line, sizeof line, "engine: keyEvent %d %d", action, keyCode);
	say(env, line);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(ourmultitouchEvent)(JNIEnv *env, jobject self, jint action, jint index, jint count,
	jfloatArray points, jint stride, jlong time)
{
	char line[256];
	jfloat *p = (*env)->GetFloatArrayElements(env, points, NULL);
	snprintf(line, sizeof line, "engine: ourmultitouchEvent %d %d %d %g %g %d %lld", action, index, count,
		count > 0 ? p[0] : 0.0f, count > 0 ? p[1] : 0.0f, stride, (long long)time);
	(*env)->ReleaseFloatArrayElements(env, points, p, JNI_ABORT);
	say(env, line);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(KeepApi)(JNIEnv *env, jobject self)
{
	say(env, "engine: KeepApi");
}

JNIEXPORT void JNICALL FN(OnTouchScroll)(JNIEnv *env, jobject self, jfloat dx, jfloat dy)
{
	char line[128];
	snprintf(line, sizeof line, "engine: OnTouchScroll %g %g", dx, dy);
	say(env, line);
}

JNIEXPORT void JNICALL FN(PaymentEvent)(JNIEnv *env, jobject self, jstring method, jstring event, jstring data, jstring signature)
{
	jstring args[] = { method, event, data, signature };
	sayStrings(env, "PaymentEvent", 4, args);
}

JNIEXPORT void JNICALL FN(RequestNonce)(JNIEnv *env, jobject self, jstring method, jstring notifyId)
{
	jstring args[] = { method, notifyId };
	sayStrings(env, "RequestNonce", 2, args);
}

JNIEXPORT void JNICALL FN(OnAwardAchievementSuccess)(JNIEnv *env, jobject self, jstring name)
{
	sayStrings(env, "OnAwardAchievementSuccess", 1, &name);
}

JNIEXPORT void JNICALL FN(OnAwardAchievementFailure)(JNIEnv *env, jobject self, jstring name)
{
	sayStrings(env, "OnAwardAchievementFailure", 1, &name);
}

JNIEXPORT void JNICALL FN(OnGameServiceUserChanged)(JNIEnv *env, jobject self, jstring user)
{
	sayStrings(env, "OnGameServiceUserChanged", 1, &user);
}

JNIEXPORT void JNICALL FN(OtherEvent)(JNIEnv *env, jobject self, jstring event)
{
	sayStrings(env, "OtherEvent", 1, &event);
}

JNIEXPORT void JNICALL FN(OnAuthServiceConnectEvent)(JNIEnv *env, jobject self, jboolean ok, jstring error,
	jstring service, jstring token)
{
	jstring args[] = { ok ? (*env)->NewStringUTF(env, "true") : (*env)->NewStringUTF(env, "false"), error, service, token };
	sayStrings(env, "OnAuthServiceConnectEvent", 4, args);
}

/* A quiet 441 Hz square wave, the same on both channels. */
JNIEXPORT void JNICALL Java_com_melririx_rogue_RogueActivity_RenderAudio(JNIEnv *env, jclass cls, jshortArray buffer)
{
	static long phase = 0;
	jsize n = (*env)->GetArrayLength(env, buffer);
	jshort *p = (*env)->GetShortArrayElements(env, buffer, NULL);
	for (jsize i = 0; i + 1 < n; i += 2, phase++) {
		p[i] = p[i + 1] = (phase / 50) % 2 ? 500 : -500;
	}
	(*env)->ReleaseShortArrayElements(env, buffer, p, 0);
}
