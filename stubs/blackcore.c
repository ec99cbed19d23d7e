/* Stand-in for the app's native library "blackcore", which is not in the tree. It hands the app
 * the playlist API's base URL, the API secret and the database password from settings
 * (environment variables), with defaults that point at this machine's stand-ins. */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name, const char *fallback) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : fallback);
}

JNIEXPORT jstring JNICALL Java_com_pelvavex_settings_PlaylistsActivity_getApiBaseUrl(JNIEnv *env, jobject self) {
    return setting(env, "API_BASE_URL", "http://127.0.0.1:8090/");
}

JNIEXPORT jstring JNICALL Java_com_pelvavex_settings_PlaylistsActivity_getApiSecretKey(JNIEnv *env, jobject self) {
    return setting(env, "API_SECRET", "local-api-secret");
}

JNIEXPORT jstring JNICALL Java_com_pelvavex_settings_DatabaseHelper_getDatabasePassword(JNIEnv *env, jclass cls) {
    return setting(env, "DB_PASSWORD", "local-db-password");
}
