/* Stand-in for the game engine library libcocos2dlua.so (cocos2d-x with Lua), which a "lib" update package installs
 * and X8InitActivity.loadLib loads before the game activity starts. The engine is not rebuilt here: the library only
 * loads. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
