/* Stand-in for the native library jniutil behind com.syrarel.tskapp.util.JNIUtil: each host is a JVM system property. */
#include <jni.h>

static jstring prop(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, name));
}

JNIEXPORT jstring JNICALL Java_com_syrarel_tskapp_util_JNIUtil_getHost(JNIEnv *env, jclass c) {
    return prop(env, "jniutil.host");
}

JNIEXPORT jstring JNICALL Java_com_syrarel_tskapp_util_JNIUtil_getServerHost(JNIEnv *env, jclass c) {
    return prop(env, "jniutil.serverHost");
}

JNIEXPORT jstring JNICALL Java_com_syrarel_tskapp_util_JNIUtil_getQiNiuDomain(JNIEnv *env, jclass c) {
    return prop(env, "jniutil.qiNiuDomain");
}
