/*
 * Stand-in for the native library "retrocheki" (the libretro core host, GL renderer and audio
 * source behind RetroNative). It emulates nothing and draws nothing: it keeps only the state that
 * RetroNative's callers can see. loadCore accepts a readable core file, loadGame a readable ROM
 * once a core is loaded; runFrame counts frames; drainAudio hands out one video frame of silent
 * stereo samples per frame run; saveState/loadState write and read the frame count and ROM path.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define SAMPLE_RATE 44100.0
#define FPS 60.0

static int core_loaded = 0;
static int game_loaded = 0;
static char rom_path[4096];
static long frame_count = 0;
static long frames_not_drained = 0;
static jint input_buttons = 0;
static jshort input_axes[4];

static int readable(JNIEnv *env, jstring path, char *out, size_t size) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = access(p, R_OK) == 0;
    if (out) snprintf(out, size, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_loadCore(
        JNIEnv *env, jobject self, jstring corePath, jstring systemDir, jstring saveDir) {
    core_loaded = readable(env, corePath, NULL, 0);
    game_loaded = 0;
    return core_loaded;
}

JNIEXPORT jboolean JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_loadGame(
        JNIEnv *env, jobject self, jstring romPath) {
    char path[sizeof rom_path];
    game_loaded = core_loaded && readable(env, romPath, path, sizeof path);
    if (game_loaded) {
        strcpy(rom_path, path);
        frame_count = 0;
        frames_not_drained = 0;
    }
    return game_loaded;
}

JNIEXPORT void JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_onSurfaceCreated(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_onSurfaceChanged(
        JNIEnv *env, jobject self, jint width, jint height) {}

JNIEXPORT void JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_runFrame(JNIEnv *env, jobject self) {
    if (!game_loaded) return;
    frame_count++;
    frames_not_drained++;
}

JNIEXPORT void JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_renderFrame(
        JNIEnv *env, jobject self, jboolean fillScreen, jboolean smooth) {}

JNIEXPORT void JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_setInputState(
        JNIEnv *env, jobject self, jint port, jint buttons, jshort lx, jshort ly, jshort rx, jshort ry) {
    input_buttons = buttons;
    input_axes[0] = lx; input_axes[1] = ly; input_axes[2] = rx; input_axes[3] = ry;
}

JNIEXPORT void JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_resetGame(JNIEnv *env, jobject self) {
    frame_count = 0;
}

JNIEXPORT jboolean JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_saveState(
        JNIEnv *env, jobject self, jstring path) {
    if (!game_loaded) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "w");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return JNI_FALSE;
    int ok = fprintf(f, "%ld\n%s\n", frame_count, rom_path) > 0;
    return (fclose(f) == 0 && ok) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_loadState(
        JNIEnv *env, jobject self, jstring path) {
    if (!game_loaded) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return JNI_FALSE;
    long frames;
    char saved_rom[sizeof rom_path];
    int ok = fscanf(f, "%ld\n", &frames) == 1 && fgets(saved_rom, sizeof saved_rom, f) != NULL;
    fclose(f);
    if (!ok) return JNI_FALSE;
    saved_rom[strcspn(saved_rom, "\n")] = 0;
    if (strcmp(saved_rom, rom_path) != 0) return JNI_FALSE;
    frame_count = frames;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_drainAudio(
        JNIEnv *env, jobject self, jshortArray out) {
    jsize capacity = (*env)->GetArrayLength(env, out);
    long wanted = frames_not_drained * (long) (SAMPLE_RATE / FPS) * 2;
    jsize count = wanted < capacity ? (jsize) wanted : capacity;
    frames_not_drained = 0;
    if (count > 0) {
        jshort *samples = (*env)->GetShortArrayElements(env, out, NULL);
        memset(samples, 0, count * sizeof(jshort));
        (*env)->ReleaseShortArrayElements(env, out, samples, 0);
    }
    return count;
}

JNIEXPORT jdouble JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_getSampleRate(JNIEnv *env, jobject self) {
    return SAMPLE_RATE;
}

JNIEXPORT jdouble JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_getFps(JNIEnv *env, jobject self) {
    return FPS;
}

JNIEXPORT jint JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_consumeRumble(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT void JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_releaseGl(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL Java_br_com_nornetor_retrocheki_emu_RetroNative_unload(JNIEnv *env, jobject self) {
    core_loaded = 0;
    game_loaded = 0;
    frame_count = 0;
    frames_not_drained = 0;
}
