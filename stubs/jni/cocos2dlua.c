/*
 * Stand-in for the engine's native library libcocos2dlua (the engine is not rebuilt here):
 * the two natives of org.cocos2dx.lua.AppSDKTool, each reporting its call and main argument
 * to Cocos2dxLuaJavaBridge.onNativeCall.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *name, jstring arg)
{
	jclass bridge = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxLuaJavaBridge");
	jmethodID call = (*env)->GetStaticMethodID(env, bridge, "onNativeCall", "(Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, bridge, call, (*env)->NewStringUTF(env, name), arg);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_AppSDKTool_onPlatformInitFinishedCallBack(JNIEnv *env, jclass cls)
{
	report(env, "onPlatformInitFinishedCallBack", (*env)->NewStringUTF(env, ""));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_AppSDKTool_onUploadPCMByteArr(JNIEnv *env, jclass cls, jstring name,
		jbyteArray pcm, jstring text, jint channel, jint dstUin, jint seconds)
{
	char arg[64];
	snprintf(arg, sizeof arg, "%d bytes", (int) (*env)->GetArrayLength(env, pcm));
	jstring bytes = (*env)->NewStringUTF(env, arg);
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	char line[512];
	snprintf(line, sizeof line, "onUploadPCMByteArr %s", n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	report(env, line, bytes);
}
