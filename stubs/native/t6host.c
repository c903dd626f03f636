/* Stand-in for libt6host.so, the native engine host behind T6Native, for tests and the start
 * here. No engine runs: the host keeps plain in-process state. The session is running, the
 * client is in gameplay, the console key toggles the console, and what the app sends (keys,
 * binds, commands, touch pad, fingers, dvars) is recorded and reported by nativeSessionState.
 * It also takes SDL's side: the engine's main and quit (it logs the client the menu requested and
 * the end) and the joysticks SDL follows, which it counts as connected pads. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_org_rendabex_bo2android_T6Native_##name
#define ARGS JNIEnv *env, jclass cls
#if defined(__aarch64__)
#define ARCH "aarch64"
#elif defined(__x86_64__)
#define ARCH "x86_64"
#else
#define ARCH "unknown"
#endif

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

static struct {
    int vibration, mic, speaker, text, console, keys[256], last_key, nkeys, last_bind, nbinds;
    int ncmds, pad[8], fingers[16], nfingers, touch_action, touch_id, ndvars, pads;
    long long network, frames;
    float look[2], touch_xy[2];
    char cmds[2048], dvar[32][2][128];
} s = {.last_key = -1, .last_bind = -1, .touch_action = -1};

static void copy(JNIEnv *env, jstring js, char *out, size_t n) {
    out[0] = 0;
    if (!js) return;
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    if (c) { snprintf(out, n, "%s", c); (*env)->ReleaseStringUTFChars(env, js, c); }
}

/* The host's lines go to the app's log under its tag, as the engine host logs them. */
static void host_log(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "t6android"), (*env)->NewStringUTF(env, msg));
}

/* Client state: 10 with bit 7 (in gameplay), bit 8 while the console is open. */
static int client(void) { return 0x8A | (s.console ? 0x100 : 0); }

FN(void, nativeSetVibration)(ARGS, jboolean on) { LOCK; s.vibration = on; UNLOCK; }
FN(jstring, nativeGpuName)(ARGS) { return (*env)->NewStringUTF(env, "Stand-in GPU (no rendering)"); }
FN(jstring, nativeGpuUsageInfo)(ARGS) { return (*env)->NewStringUTF(env, "stand-in host: no GPU counters"); }
FN(jint, nativeActiveRenderer)(ARGS) { return 0; }
FN(jint, nativeGpuUsage)(ARGS) { return -1; }
FN(jint, nativeConnectedPads)(ARGS) { LOCK; int n = s.pads; UNLOCK; return n; }
FN(jint, nativeClientState)(ARGS) { LOCK; int c = client(); UNLOCK; return c; }
FN(void, nativeSetVoice)(ARGS, jboolean mic, jboolean speaker) { LOCK; s.mic = mic; s.speaker = speaker; UNLOCK; }
FN(void, nativeSetNetwork)(ARGS, jlong h) { LOCK; s.network = h; UNLOCK; }
FN(void, nativeSetTextInput)(ARGS, jboolean on) { LOCK; s.text = on; UNLOCK; }

/* Every poll of the present count is one more frame presented. */
FN(jlong, nativePresentCount)(ARGS) { LOCK; long long f = ++s.frames; UNLOCK; return f; }

/* The triggers held on the touch pad drive the two motors (16 bits each) while vibration is on. */
FN(jint, nativePhoneRumble)(ARGS) {
    LOCK;
    int r = s.vibration ? (int) ((unsigned) (s.pad[2] & 0xff) * 257u << 16 | (unsigned) (s.pad[3] & 0xff) * 257u) : 0;
    UNLOCK;
    return r;
}

FN(void, nativeLookDelta)(ARGS, jfloat dx, jfloat dy) { LOCK; s.look[0] += dx; s.look[1] += dy; UNLOCK; }

FN(jboolean, nativeEngineRuntimeAvailable)(ARGS, jstring mode) {
    char m[16];
    copy(env, mode, m, sizeof m);
    return !strcmp(m, "mp") || !strcmp(m, "zm");
}

FN(jstring, nativeEngineRuntimeReason)(ARGS, jstring mode) {
    char m[16], r[96];
    copy(env, mode, m, sizeof m);
    snprintf(r, sizeof r, !strcmp(m, "mp") || !strcmp(m, "zm") ? "stand-in engine runs mode %s"
             : "stand-in engine has no mode '%s' (mp or zm)", m);
    return (*env)->NewStringUTF(env, r);
}

FN(jstring, nativeHostBuild)(ARGS) {
    return (*env)->NewStringUTF(env, "t6host stand-in, " ARCH ", gcc " __VERSION__);
}

FN(jboolean, nativeSendKey)(ARGS, jint vk) {
    if (vk < 0 || vk > 255) return JNI_FALSE;
    LOCK; s.last_key = vk; s.nkeys++; if (vk == 192) s.console = !s.console; UNLOCK;
    return JNI_TRUE;
}

FN(jboolean, nativeSendKeyState)(ARGS, jint vk, jboolean down) {
    if (vk < 0 || vk > 255) return JNI_FALSE;
    LOCK; s.keys[vk] = down; UNLOCK;
    return JNI_TRUE;
}

FN(jboolean, nativeSendBind)(ARGS, jint bind) { LOCK; s.last_bind = bind; s.nbinds++; UNLOCK; return JNI_TRUE; }

FN(jboolean, nativeSendCommand)(ARGS, jstring text) {
    char c[256];
    copy(env, text, c, sizeof c);
    if (!c[0] || strchr(c, '\n')) return JNI_FALSE;
    LOCK;
    size_t n = strlen(s.cmds);
    if (n + strlen(c) + 2 > sizeof s.cmds) n = 0; /* full: the log starts over */
    snprintf(s.cmds + n, sizeof s.cmds - n, "%s%s", n ? ";" : "", c);
    s.ncmds++;
    UNLOCK;
    return JNI_TRUE;
}

FN(void, nativeSetTouchPad)(ARGS, jboolean active, jint b, jint lt, jint rt, jint lx, jint ly, jint rx, jint ry) {
    int v[8] = {active, b, lt, rt, lx, ly, rx, ry};
    LOCK; memcpy(s.pad, v, sizeof v); UNLOCK;
}

/* Fingers: action 0 down, 1 move, 2 up, 3 cancel. */
FN(void, nativeTouch)(ARGS, jint action, jint id, jfloat x, jfloat y) {
    LOCK;
    int i = 0;
    while (i < s.nfingers && s.fingers[i] != id) i++;
    if (action == 0 && i == s.nfingers && i < 16) s.fingers[s.nfingers++] = id;
    if ((action == 2 || action == 3) && i < s.nfingers) s.fingers[i] = s.fingers[--s.nfingers];
    s.touch_action = action; s.touch_id = id; s.touch_xy[0] = x; s.touch_xy[1] = y;
    UNLOCK;
}

FN(jstring, nativeSubmitDvar)(ARGS, jstring name, jstring value) {
    char n[128], v[128];
    copy(env, name, n, sizeof n);
    copy(env, value, v, sizeof v);
    if (!n[0] || strpbrk(n, " =\n") || strchr(v, '\n'))
        return (*env)->NewStringUTF(env, "accepted=false\napplied=false\nreason=invalid dvar name or value\n");
    LOCK;
    int i = 0;
    while (i < s.ndvars && strcmp(s.dvar[i][0], n)) i++;
    if (i == 32) { UNLOCK; return (*env)->NewStringUTF(env, "accepted=false\napplied=false\nreason=dvar table full\n"); }
    if (i == s.ndvars) s.ndvars++;
    strcpy(s.dvar[i][0], n);
    strcpy(s.dvar[i][1], v);
    UNLOCK;
    return (*env)->NewStringUTF(env, "accepted=true\napplied=true\npending=0\n");
}

/* The session as key=value lines: state, frames and engine first, then what was recorded. */
FN(jstring, nativeSessionState)(ARGS) {
    static char b[16384];
    LOCK;
    int n = snprintf(b, sizeof b, "state=running\nframes=%lld\nengine=attached\nclient=0x%x\nconsole=%s\n"
        "text_input=%d\nvibration=%d\nmic=%d\nspeaker=%d\nnetwork=%lld\n"
        "pad=%d %d %d %d %d %d %d %d\nfingers=%d\ntouch=%d %d %.4f %.4f\nlook=%.2f %.2f\n"
        "key=%d\nkeys_sent=%d\nbind=%d\nbinds_sent=%d\ncommands_sent=%d\ncommands=%s\nkeys_down=",
        s.frames, client(), s.console ? "open" : "closed", s.text, s.vibration, s.mic, s.speaker,
        s.network, s.pad[0], s.pad[1], s.pad[2], s.pad[3], s.pad[4], s.pad[5], s.pad[6], s.pad[7],
        s.nfingers, s.touch_action, s.touch_id, s.touch_xy[0], s.touch_xy[1], s.look[0], s.look[1],
        s.last_key, s.nkeys, s.last_bind, s.nbinds, s.ncmds, s.cmds);
    for (int k = 0, first = 1; k < 256; k++)
        if (s.keys[k]) { n += snprintf(b + n, sizeof b - n, first ? "%d" : ",%d", k); first = 0; }
    n += snprintf(b + n, sizeof b - n, "\n");
    for (int i = 0; i < s.ndvars; i++) n += snprintf(b + n, sizeof b - n, "dvar.%s=%s\n", s.dvar[i][0], s.dvar[i][1]);
    jstring r = (*env)->NewStringUTF(env, b);
    UNLOCK;
    return r;
}

/* SDL's side: the engine's main gets "--config <path> --mode <mp|zm|>" and starts the client the
 * menu requested; quit ends the session. */
JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(ARGS, jobjectArray args) {
    char a[16], m[16] = "";
    jsize n = (*env)->GetArrayLength(env, args);
    for (jsize k = 0; k + 1 < n; k++) {
        copy(env, (jstring) (*env)->GetObjectArrayElement(env, args, k), a, sizeof a);
        if (!strcmp(a, "--mode")) copy(env, (jstring) (*env)->GetObjectArrayElement(env, args, k + 1), m, sizeof m);
    }
    if (!strcmp(m, "mp")) host_log(env, "host: client requested by the menu: multiplayer");
    else if (!strcmp(m, "zm")) host_log(env, "host: client requested by the menu: zombies");
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeQuit(ARGS) { host_log(env, "host: finished"); }

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLControllerManager_nativeAddJoystick(ARGS, jint id) { LOCK; s.pads++; UNLOCK; }

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLControllerManager_nativeRemoveJoystick(ARGS, jint id) { LOCK; s.pads--; UNLOCK; }
