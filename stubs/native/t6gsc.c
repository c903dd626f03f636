/* Stand-in for libt6gsc.so, the script compiler behind T6Gsc, for tests and the start here.
 * "Compiling" checks the source (empty input, unbalanced braces, a missing expression after
 * '=', #include/#inline headers that no include root holds) and gives an 8-byte header plus the
 * source; results are cached under the cache folder; decompiling strips the header again.
 * Errors carry file, line and column; a raised cancel token stops a job. */
#include <jni.h>
#include <dirent.h>
#include <unistd.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_org_rendabex_bo2android_T6Gsc_##name
#define HDR 8
static const char MAGIC[5] = "T6GS";

typedef struct { const char *file; int status, line, col; char msg[512]; } Err;

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

static int cancelled(jlong tok) { return tok && __atomic_load_n((int *) (intptr_t) tok, __ATOMIC_ACQUIRE); }

static jstring str(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

static jobject result(JNIEnv *env, int status, const char *out, size_t n, const char *msg, const char *stage,
                      const char *file, int line, int col, const char *headers, int hit, double ms) {
    jclass c = (*env)->FindClass(env, "org/rendabex/bo2android/T6GscResult");
    if (!c) return NULL;
    jmethodID init = (*env)->GetMethodID(env, c, "<init>",
        "(I[BLjava/lang/String;Ljava/lang/String;Ljava/lang/String;IILjava/lang/String;ZD)V");
    if (!init) return NULL;
    jbyteArray b = NULL;
    if (out) {
        if (!(b = (*env)->NewByteArray(env, (jsize) n))) return NULL;
        (*env)->SetByteArrayRegion(env, b, 0, (jsize) n, (const jbyte *) out);
    }
    return (*env)->NewObject(env, c, init, status, b, str(env, msg), str(env, stage), str(env, file),
                             line, col, str(env, headers), (jboolean) hit, ms);
}

static jobject fail(JNIEnv *env, Err *e, const char *stage, double t0) {
    char m[700];
    snprintf(m, sizeof m, "[ERROR]:gsc:%s:%d:%d: error: %s", e->file, e->line, e->col, e->msg);
    return result(env, e->status, NULL, 0, m, stage, e->file, e->line, e->col, NULL, 0, now_ms() - t0);
}

static int is_file(const char *p) { struct stat st; return !stat(p, &st) && S_ISREG(st.st_mode); }

/* Finds "<root>/<path>" or "<root>/<path>.gsh" under the newline-separated roots. */
static int find_header(const char *roots, const char *path, char *found, size_t n) {
    for (const char *r = roots; r && *r;) {
        const char *e = strchr(r, '\n');
        int len = e ? (int) (e - r) : (int) strlen(r);
        if (len && (snprintf(found, n, "%.*s/%s", len, r, path), is_file(found))) return 1;
        if (len && (snprintf(found, n, "%.*s/%s.gsh", len, r, path), is_file(found))) return 1;
        r = e ? e + 1 : r + len;
    }
    return 0;
}

#define ERR(st, l, c, ...) do { e->status = st; e->line = l; e->col = c; \
    snprintf(e->msg, sizeof e->msg, __VA_ARGS__); return 0; } while (0)

/* One pass over the source, skipping strings and comments. Returns 1 when it is fine. */
static int check(const char *s, size_t n, const char *roots, char *headers, size_t hn, jlong tok, Err *e) {
    int line = 1, col = 1, bol = 1, depth = 0, ol[256], oc[256], last = 0, before = 0;
    for (size_t i = 0; i < n; i++, col++) {
        char c = s[i];
        if (c == '\n') {
            line++, col = 0, bol = 1;
            if (cancelled(tok)) { e->status = 5; return 0; }
            continue;
        }
        if (c == ' ' || c == '\t' || c == '\r') continue;
        if (c == '/' && i + 1 < n && s[i + 1] == '/') { while (i + 1 < n && s[i + 1] != '\n') i++; continue; }
        if (c == '/' && i + 1 < n && s[i + 1] == '*') {
            int l0 = line, c0 = col;
            for (i += 2, col += 2; i < n && !(s[i] == '*' && i + 1 < n && s[i + 1] == '/'); i++, col++)
                if (s[i] == '\n') line++, col = 0;
            if (i >= n) ERR(2, l0, c0, "unterminated comment");
            i++, col++;
            continue;
        }
        if (c == '"') {
            int c0 = col;
            for (i++, col++; i < n && s[i] != '"' && s[i] != '\n'; i++, col++) if (s[i] == '\\') i++, col++;
            if (i >= n || s[i] != '"') ERR(2, line, c0, "unterminated string");
            last = '"';
            bol = 0;
            continue;
        }
        if (c == '#' && bol) {
            size_t j = i + 1;
            while (j < n && s[j] >= 'a' && s[j] <= 'z') j++;
            int w = (int) (j - i - 1);
            if ((w == 7 && !strncmp(s + i + 1, "include", 7)) || (w == 6 && !strncmp(s + i + 1, "inline", 6))) {
                while (j < n && (s[j] == ' ' || s[j] == '\t' || s[j] == '"')) j++;
                size_t k = j;
                char p[256];
                int m = 0;
                for (; k < n && !strchr(";\"\r\n \t", s[k]); k++)
                    if (m < 255) p[m++] = s[k] == '\\' ? '/' : s[k];
                p[m] = 0;
                int hc = col + (int) (j - i);
                if (!m) ERR(2, line, hc, "#%.*s without a header name", w, s + i + 1);
                char found[4096];
                if (!find_header(roots, p, found, sizeof found)) {
                    for (char *q = p; *q; q++) if ((*q & 0x80) || *q < 32) *q = '?'; /* kept ASCII for Java */
                    ERR(2, line, hc, "header '%s' not found", p);
                }
                size_t hl = strlen(headers);
                snprintf(headers + hl, hn - hl, "%s\n", found);
                while (k < n && s[k] != '\n') k++;
                col += (int) (k - i) - 1;
                i = k - 1;
                continue;
            }
        }
        bol = 0;
        if (c == '{') {
            if (depth == 256) ERR(2, line, col, "braces nested too deep");
            ol[depth] = line, oc[depth++] = col;
        } else if (c == '}') {
            if (!depth) ERR(2, line, col, "'}' without a matching '{'");
            depth--;
        } else if (c == ';' && last == '=' && !strchr("=!<>+-*/%&|^", before)) {
            ERR(2, line, col, "expected an expression before ';'");
        }
        before = last, last = c;
    }
    if (depth) ERR(2, ol[depth - 1], oc[depth - 1], "'{' is never closed");
    return 1;
}

static void mkdirs(const char *dir) {
    char p[4096];
    snprintf(p, sizeof p, "%s", dir);
    for (char *q = p + 1; *q; q++) if (*q == '/') { *q = 0; mkdir(p, 0700); *q = '/'; }
    mkdir(p, 0700);
}

FN(jstring, nativeVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "t6gsc stand-in 1 (header plus source, gcc " __VERSION__ ")");
}

FN(jobject, nativeCompile)(JNIEnv *env, jclass cls, jint inst, jstring jname, jbyteArray jsrc,
                           jstring jroots, jstring jcache, jlong tok) {
    double t0 = now_ms();
    const char *name = jname ? (*env)->GetStringUTFChars(env, jname, NULL) : NULL;
    const char *roots = jroots ? (*env)->GetStringUTFChars(env, jroots, NULL) : NULL;
    const char *cache = jcache ? (*env)->GetStringUTFChars(env, jcache, NULL) : NULL;
    size_t n = jsrc ? (size_t) (*env)->GetArrayLength(env, jsrc) : 0;
    char *out = malloc(HDR + n + 1), headers[8192] = "", path[4096];
    jobject r = NULL;
    Err e = {.file = name ? name : ""};
    if (!out) goto done;
    memcpy(out, MAGIC, 4);
    out[4] = 1, out[5] = (char) inst, out[6] = out[7] = 0;
    if (n) (*env)->GetByteArrayRegion(env, jsrc, 0, (jsize) n, (jbyte *) out + HDR);
    if (cancelled(tok)) { r = result(env, 5, NULL, 0, "cancelled", "start", e.file, 0, 0, NULL, 0, now_ms() - t0); goto done; }
    if (!n) {
        e.status = 1, e.line = e.col = 1;
        snprintf(e.msg, sizeof e.msg, "empty source");
        r = fail(env, &e, "input", t0);
        goto done;
    }
    if (!check(out + HDR, n, roots, headers, sizeof headers, tok, &e)) {
        r = e.status == 5 ? result(env, 5, NULL, 0, "cancelled", "parse", e.file, 0, 0, NULL, 0, now_ms() - t0)
                          : fail(env, &e, "parse", t0);
        goto done;
    }
    /* The cache key is an FNV-1a hash of the output (header with the instance, then the source). */
    uint64_t h = 1469598103934665603ULL;
    for (size_t i = 0; i < HDR + n; i++) h = (h ^ (unsigned char) out[i]) * 1099511628211ULL;
    int hit = 0;
    if (cache && *cache) {
        mkdirs(cache);
        snprintf(path, sizeof path, "%s/%016llx.t6c", cache, (unsigned long long) h);
        FILE *f = fopen(path, "rb");
        if (f) {
            char *old = malloc(HDR + n + 1);
            hit = old && fread(old, 1, HDR + n + 1, f) == HDR + n && !memcmp(old, out, HDR + n);
            free(old);
            fclose(f);
        }
        if (!hit && (f = fopen(path, "wb"))) { fwrite(out, 1, HDR + n, f); fclose(f); }
    }
    r = result(env, 0, out, HDR + n, "", hit ? "cache" : "compile", e.file, 0, 0, headers, hit, now_ms() - t0);
done:
    free(out);
    if (name) (*env)->ReleaseStringUTFChars(env, jname, name);
    if (roots) (*env)->ReleaseStringUTFChars(env, jroots, roots);
    if (cache) (*env)->ReleaseStringUTFChars(env, jcache, cache);
    return r;
}

FN(jobject, nativeDecompile)(JNIEnv *env, jclass cls, jint inst, jbyteArray jb, jlong tok) {
    double t0 = now_ms();
    if (cancelled(tok)) return result(env, 5, NULL, 0, "cancelled", "start", NULL, 0, 0, NULL, 0, 0);
    size_t n = jb ? (size_t) (*env)->GetArrayLength(env, jb) : 0;
    char h[HDR];
    if (n >= HDR) (*env)->GetByteArrayRegion(env, jb, 0, HDR, (jbyte *) h);
    if (n < HDR || memcmp(h, MAGIC, 4) || h[4] != 1)
        return result(env, 3, NULL, 0, "[ERROR]:gsc: error: not compiled script bytecode (no header)",
                      "decompile", NULL, 0, 0, NULL, 0, now_ms() - t0);
    char *src = malloc(n - HDR + 1);
    if (!src) return NULL;
    (*env)->GetByteArrayRegion(env, jb, HDR, (jsize) (n - HDR), (jbyte *) src);
    jobject r = result(env, 0, src, n - HDR, "", "decompile", NULL, 0, 0, NULL, 0, now_ms() - t0);
    free(src);
    return r;
}

/* Deletes the oldest cached results until the folder holds at most maxBytes; returns how many. */
typedef struct { char name[64]; long long size; time_t mtime; } Entry;
static int by_age(const void *a, const void *b) {
    time_t x = ((const Entry *) a)->mtime, y = ((const Entry *) b)->mtime;
    return (x > y) - (x < y);
}

FN(jint, nativeCacheTrim)(JNIEnv *env, jclass cls, jstring jdir, jlong max) {
    if (!jdir) return -1;
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
    DIR *d = dir ? opendir(dir) : NULL;
    Entry *v = NULL;
    size_t cnt = 0, cap = 0;
    long long total = 0;
    int removed = d ? 0 : -1;
    char p[4096];
    for (struct dirent *de; d && (de = readdir(d));) {
        size_t l = strlen(de->d_name);
        struct stat st;
        if (l < 4 || l >= 64 || strcmp(de->d_name + l - 4, ".t6c")) continue;
        snprintf(p, sizeof p, "%s/%s", dir, de->d_name);
        if (stat(p, &st) || !S_ISREG(st.st_mode)) continue;
        Entry *w = cnt < cap ? v : realloc(v, (cap = cap ? cap * 2 : 64) * sizeof *v);
        if (!w) break;
        v = w;
        strcpy(v[cnt].name, de->d_name);
        v[cnt].size = st.st_size, v[cnt++].mtime = st.st_mtime, total += st.st_size;
    }
    if (v) qsort(v, cnt, sizeof *v, by_age);
    for (size_t i = 0; v && i < cnt && total > max; i++) {
        snprintf(p, sizeof p, "%s/%s", dir, v[i].name);
        if (!unlink(p)) total -= v[i].size, removed++;
    }
    free(v);
    if (d) closedir(d);
    if (dir) (*env)->ReleaseStringUTFChars(env, jdir, dir);
    return removed;
}

FN(jlong, nativeNewCancel)(JNIEnv *env, jclass cls) { return (jlong) (intptr_t) calloc(1, sizeof(int)); }
FN(void, nativeCancel)(JNIEnv *env, jclass cls, jlong tok) { if (tok) __atomic_store_n((int *) (intptr_t) tok, 1, __ATOMIC_RELEASE); }
FN(void, nativeFreeCancel)(JNIEnv *env, jclass cls, jlong tok) { free((void *) (intptr_t) tok); }
