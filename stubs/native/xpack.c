/* Stand-in for the game's resource-pack library libxpack (GameBridge.dbAppendPatch, GameBridge.dbThin)
 * and, built a second time with -DPATCH_LIB, for libpatch (GameBridge.dbInstallPatch).
 *
 * A pack (x.data and the extension packs) is a row of entries, each one
 *   4-byte big-endian name length, name, 4-byte big-endian data length, data;
 * an entry later in the file replaces an earlier one of the same name. A patch is a row of entries too.
 *   dbAppendPatch(old, patch)      appends the patch's entries to old; 0 ok, -1 failed
 *   dbThin(path)                   rewrites the pack keeping only the last entry of each name; 1 ok, 0 failed
 *   dbInstallPatch(old, new, patch) writes new = old followed by the patch's entries; 0 ok, -1 failed
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *name; unsigned long off, len; } entry;

static int read_u32(FILE *f, unsigned long *v) {
    unsigned char b[4];
    if (fread(b, 1, 4, f) != 4) return -1;
    *v = ((unsigned long)b[0] << 24) | (b[1] << 16) | (b[2] << 8) | b[3];
    return 0;
}

/* Lists the entries of a pack; returns the count, -1 if the file is not a pack. */
static long list_entries(FILE *f, entry **out) {
    long n = 0, cap = 16;
    entry *e = malloc(cap * sizeof(entry));
    unsigned long nl, dl;
    int c;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    while ((c = fgetc(f)) != EOF) {
        ungetc(c, f);
        if (read_u32(f, &nl) || nl > 4096) goto bad;
        char *name = malloc(nl + 1);
        if (fread(name, 1, nl, f) != nl || read_u32(f, &dl)) { free(name); goto bad; }
        name[nl] = 0;
        long off = ftell(f);
        if (off + (long)dl > size) { free(name); goto bad; }
        fseek(f, dl, SEEK_CUR);
        if (n == cap) e = realloc(e, (cap *= 2) * sizeof(entry));
        e[n].name = name; e[n].off = off; e[n].len = dl;
        n++;
    }
    *out = e;
    return n;
bad:
    while (n > 0) free(e[--n].name);
    free(e);
    return -1;
}

static void free_entries(entry *e, long n) {
    while (n > 0) free(e[--n].name);
    free(e);
}

static int copy_bytes(FILE *from, FILE *to, unsigned long len) {
    char buf[65536];
    while (len > 0) {
        size_t k = len < sizeof buf ? len : sizeof buf;
        if (fread(buf, 1, k, from) != k || fwrite(buf, 1, k, to) != k) return -1;
        len -= k;
    }
    return 0;
}

/* Appends all of patch (checked to be a row of entries) to the open file out. */
static int append_patch(FILE *out, const char *patch) {
    FILE *p = fopen(patch, "rb");
    if (!p) return -1;
    entry *e;
    long n = list_entries(p, &e);
    if (n < 0) { fclose(p); return -1; }
    free_entries(e, n);
    fseek(p, 0, SEEK_END);
    long size = ftell(p);
    fseek(p, 0, SEEK_SET);
    int r = copy_bytes(p, out, size);
    fclose(p);
    return r;
}

#ifndef PATCH_LIB
static int append(const char *old, const char *patch) {
    FILE *o = fopen(old, "ab");
    if (!o) return -1;
    int r = append_patch(o, patch);
    if (fclose(o)) r = -1;
    return r;
}

static int thin(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    entry *e;
    long n = list_entries(f, &e), i, j;
    if (n < 0) { fclose(f); return 0; }
    size_t pl = strlen(path);
    char *tmp = malloc(pl + 6);
    memcpy(tmp, path, pl);
    strcpy(tmp + pl, ".thin");
    FILE *o = fopen(tmp, "wb");
    int ok = o != NULL;
    for (i = 0; ok && i < n; i++) {
        for (j = i + 1; j < n && strcmp(e[i].name, e[j].name); j++) ;
        if (j < n) continue; /* replaced later */
        unsigned long nl = strlen(e[i].name);
        unsigned char h[4];
        h[0] = nl >> 24; h[1] = nl >> 16; h[2] = nl >> 8; h[3] = nl;
        fwrite(h, 1, 4, o);
        fwrite(e[i].name, 1, nl, o);
        h[0] = e[i].len >> 24; h[1] = e[i].len >> 16; h[2] = e[i].len >> 8; h[3] = e[i].len;
        fwrite(h, 1, 4, o);
        fseek(f, e[i].off, SEEK_SET);
        ok = copy_bytes(f, o, e[i].len) == 0;
    }
    if (o && fclose(o)) ok = 0;
    fclose(f);
    free_entries(e, n);
    if (ok) ok = rename(tmp, path) == 0;
    else remove(tmp);
    free(tmp);
    return ok ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_ucweb_db_xlib_bridge_GameBridge_dbAppendPatch(JNIEnv *env, jclass c, jstring old, jstring patch) {
    const char *o = (*env)->GetStringUTFChars(env, old, 0), *p = (*env)->GetStringUTFChars(env, patch, 0);
    int r = append(o, p);
    (*env)->ReleaseStringUTFChars(env, old, o);
    (*env)->ReleaseStringUTFChars(env, patch, p);
    return r;
}

JNIEXPORT jint JNICALL Java_com_ucweb_db_xlib_bridge_GameBridge_dbThin(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, 0);
    int r = thin(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}
#else
static int install(const char *old, const char *new_, const char *patch) {
    FILE *o = fopen(old, "rb");
    if (!o) return -1;
    FILE *n = fopen(new_, "wb");
    if (!n) { fclose(o); return -1; }
    fseek(o, 0, SEEK_END);
    long size = ftell(o);
    fseek(o, 0, SEEK_SET);
    int r = copy_bytes(o, n, size);
    fclose(o);
    if (r == 0) r = append_patch(n, patch);
    if (fclose(n)) r = -1;
    if (r) remove(new_);
    return r;
}

JNIEXPORT jint JNICALL Java_com_ucweb_db_xlib_bridge_GameBridge_dbInstallPatch(JNIEnv *env, jclass c, jstring old, jstring new_, jstring patch) {
    const char *o = (*env)->GetStringUTFChars(env, old, 0), *n = (*env)->GetStringUTFChars(env, new_, 0),
               *p = (*env)->GetStringUTFChars(env, patch, 0);
    int r = install(o, n, p);
    (*env)->ReleaseStringUTFChars(env, old, o);
    (*env)->ReleaseStringUTFChars(env, new_, n);
    (*env)->ReleaseStringUTFChars(env, patch, p);
    return r;
}
#endif
