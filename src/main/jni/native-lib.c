/*
 * Native getters of id.go.norsaren.sambara.app.App for local builds and tests. Each URL getter returns
 * the stand-in server's address for its endpoint, built from the setting sambara.api.url; the
 * credentials come from settings too. A setting is a Java system property read on each call, else an
 * environment variable, else a local default that the stand-in server (stubs/server) shares.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jstring setting(JNIEnv *env, const char *property, const char *variable, const char *fallback,
                       const char *suffix) {
    char buffer[1024];
    const char *value = NULL;
    jstring result = NULL;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, property);
    jstring found = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    const char *chars = found != NULL ? (*env)->GetStringUTFChars(env, found, NULL) : NULL;

    if (chars != NULL && chars[0] != '\0') {
        value = chars;
    } else if (getenv(variable) != NULL && getenv(variable)[0] != '\0') {
        value = getenv(variable);
    } else {
        value = fallback;
    }
    if (suffix == NULL) {
        snprintf(buffer, sizeof buffer, "%s", value);
    } else {
        size_t length = strlen(value);
        snprintf(buffer, sizeof buffer, "%s%s%s", value,
                 length > 0 && value[length - 1] == '/' ? "" : "/", suffix);
    }
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, found, chars);
    }
    result = (*env)->NewStringUTF(env, buffer);
    return result;
}

#define URL_GETTER(name) \
    JNIEXPORT jstring JNICALL Java_id_go_norsaren_sambara_app_App_getX##name(JNIEnv *env, jobject thiz) { \
        return setting(env, "sambara.api.url", "SAMBARA_API_URL", "http://localhost:8080/", "X" #name); \
    }

URL_GETTER(LISTURL)
URL_GETTER(DAFTAR)
URL_GETTER(INQUIRY)
URL_GETTER(INQUIRYFull)
URL_GETTER(GENKODESMSUPDATEKTPHP)
URL_GETTER(INPUTVERIFKBM)
URL_GETTER(PROSESVERIFSMSKBM)
URL_GETTER(INPUTUSERVERIFKBM)
URL_GETTER(INPUTPROTEKSIKBM)
URL_GETTER(PROSESPROTEKSISMSKBM)
URL_GETTER(INPUTUSERPROTEKSIKBM)
URL_GETTER(INPUTUPDATEKTPHP)
URL_GETTER(VERIFIKASIUPDATEKTPHP)
URL_GETTER(SLIDER)
URL_GETTER(MENU)
URL_GETTER(SYARAYKETENTUAN)
URL_GETTER(FAQ)
URL_GETTER(DataByQRCode)
URL_GETTER(LISTBANK)
URL_GETTER(INPUTPENGIRIMANSKKP)
URL_GETTER(CEKBAYAR)
URL_GETTER(TARIFEKSPEDISI)
URL_GETTER(DOWNLOADPANDUAN)
URL_GETTER(DOWNLOADBUKTIBAYAR)
URL_GETTER(LOKASI)
URL_GETTER(LAYANAN)
URL_GETTER(PENGADUAN)
URL_GETTER(SMSFORMAT)
URL_GETTER(STATUSKEPEMILIKANKB)

JNIEXPORT jstring JNICALL Java_id_go_norsaren_sambara_app_App_getXUP(JNIEnv *env, jobject thiz) {
    return setting(env, "sambara.api.up", "SAMBARA_API_UP", "sambara:sambara-lokal", NULL);
}

JNIEXPORT jstring JNICALL Java_id_go_norsaren_sambara_app_App_getXTKNKEYNM(JNIEnv *env, jobject thiz) {
    return setting(env, "sambara.token.name", "SAMBARA_TOKEN_NAME", "X-Sambara-Token", NULL);
}

JNIEXPORT jstring JNICALL Java_id_go_norsaren_sambara_app_App_getXTKNKEYVL(JNIEnv *env, jobject thiz) {
    return setting(env, "sambara.token.value", "SAMBARA_TOKEN_VALUE", "sambara-token-lokal", NULL);
}
