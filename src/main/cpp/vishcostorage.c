/*
 * libvishcostorage: the raw string key-value store behind VishcoStorageModule's external functions.
 * One store is open at a time, kept in vishcostorage.db in the given dir and guarded by an
 * exclusive flock() on vishcostorage.lock there. Every change is written through at once, as a
 * whole new file renamed over the old one. File: per entry, a 4-byte key length, the key, a 4-byte
 * value length, the value (modified UTF-8, as JNI gives it).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <unistd.h>

typedef struct {
  char *key;
  char *val;
} entry;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static entry *items;
static size_t count;
static char *dir_path;
static int lock_fd = -1;

static void free_items(entry *e, size_t n) {
  for (size_t i = 0; i < n; i++) {
    free(e[i].key);
    free(e[i].val);
  }
  free(e);
}

static void close_store(void) {
  free_items(items, count);
  items = NULL;
  count = 0;
  free(dir_path);
  dir_path = NULL;
  if (lock_fd >= 0) close(lock_fd);
  lock_fd = -1;
}

static void path_of(char *out, size_t size, const char *dir, const char *name) {
  snprintf(out, size, "%s/%s", dir, name);
}

static int put_str(FILE *f, const char *s) {
  uint32_t n = (uint32_t)strlen(s);
  return fwrite(&n, 4, 1, f) == 1 && fwrite(s, 1, n, f) == n;
}

static char *get_str(FILE *f, int *ok) {
  uint32_t n;
  *ok = 0;
  if (fread(&n, 4, 1, f) != 1) return NULL;
  char *s = malloc((size_t)n + 1);
  if (s == NULL) return NULL;
  if (fread(s, 1, n, f) != n || memchr(s, 0, n) != NULL) {
    free(s);
    return NULL;
  }
  s[n] = 0;
  *ok = 1;
  return s;
}

/* Writes e[0..n) as the store's whole content: a temp file, then a rename over the old one. */
static int save(const entry *e, size_t n) {
  char path[4096], tmp[4096];
  path_of(path, sizeof path, dir_path, "vishcostorage.db");
  path_of(tmp, sizeof tmp, dir_path, "vishcostorage.db.tmp");
  FILE *f = fopen(tmp, "wb");
  if (f == NULL) return 0;
  int ok = 1;
  for (size_t i = 0; i < n && ok; i++) ok = put_str(f, e[i].key) && put_str(f, e[i].val);
  ok = fflush(f) == 0 && fsync(fileno(f)) == 0 && ok;
  ok = fclose(f) == 0 && ok;
  if (ok && rename(tmp, path) == 0) return 1;
  unlink(tmp);
  return 0;
}

/* Reads the store's file into items; a missing file is an empty store. */
static int load(void) {
  char path[4096];
  path_of(path, sizeof path, dir_path, "vishcostorage.db");
  FILE *f = fopen(path, "rb");
  if (f == NULL) return errno == ENOENT;
  int ok = 1;
  for (;;) {
    int c = fgetc(f);
    if (c == EOF) break;
    ungetc(c, f);
    int kok, vok;
    char *k = get_str(f, &kok);
    char *v = kok ? get_str(f, &vok) : NULL;
    entry *grown = kok && vok ? realloc(items, (count + 1) * sizeof(entry)) : NULL;
    if (grown == NULL) {
      free(k);
      free(v);
      ok = 0;
      break;
    }
    items = grown;
    items[count].key = k;
    items[count].val = v;
    count++;
  }
  if (ferror(f)) ok = 0;
  fclose(f);
  return ok;
}

static long find(const char *key) {
  for (size_t i = 0; i < count; i++) {
    if (strcmp(items[i].key, key) == 0) return (long)i;
  }
  return -1;
}

static char *dup_jstring(JNIEnv *env, jstring s) {
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  if (c == NULL) return NULL;
  char *d = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return d;
}

JNIEXPORT jboolean JNICALL
Java_expo_modules_vishcostorage_VishcoStorageModule_nativeInit(JNIEnv *env, jobject self, jstring jdir) {
  char *dir = dup_jstring(env, jdir);
  if (dir == NULL) return JNI_FALSE;
  pthread_mutex_lock(&mu);
  int ok = 1;
  if (dir_path == NULL || strcmp(dir_path, dir) != 0) {
    close_store();
    char lock[4096];
    path_of(lock, sizeof lock, dir, "vishcostorage.lock");
    lock_fd = open(lock, O_RDWR | O_CREAT | O_CLOEXEC, 0600);
    dir_path = dir;
    dir = NULL;
    ok = lock_fd >= 0 && flock(lock_fd, LOCK_EX | LOCK_NB) == 0 && load();
    if (!ok) close_store();
  }
  pthread_mutex_unlock(&mu);
  free(dir);
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_expo_modules_vishcostorage_VishcoStorageModule_nativeGet(JNIEnv *env, jobject self, jstring jkey) {
  char *key = dup_jstring(env, jkey);
  if (key == NULL) return NULL;
  pthread_mutex_lock(&mu);
  long i = find(key);
  jstring out = i >= 0 ? (*env)->NewStringUTF(env, items[i].val) : NULL;
  pthread_mutex_unlock(&mu);
  free(key);
  return out;
}

JNIEXPORT jboolean JNICALL
Java_expo_modules_vishcostorage_VishcoStorageModule_nativeSet(JNIEnv *env, jobject self, jstring jkey, jstring jval) {
  char *key = dup_jstring(env, jkey);
  char *val = key != NULL ? dup_jstring(env, jval) : NULL;
  int ok = 0;
  pthread_mutex_lock(&mu);
  if (val != NULL && dir_path != NULL) {
    long i = find(key);
    if (i >= 0) {
      char *old = items[i].val;
      items[i].val = val;
      ok = save(items, count);
      items[i].val = ok ? val : old;
      val = ok ? old : val;
    } else {
      entry *grown = realloc(items, (count + 1) * sizeof(entry));
      if (grown != NULL) {
        items = grown;
        items[count].key = key;
        items[count].val = val;
        ok = save(items, count + 1);
        if (ok) {
          count++;
          key = val = NULL;
        }
      }
    }
  }
  pthread_mutex_unlock(&mu);
  free(key);
  free(val);
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_expo_modules_vishcostorage_VishcoStorageModule_nativeRemove(JNIEnv *env, jobject self, jstring jkey) {
  char *key = dup_jstring(env, jkey);
  int ok = 0;
  pthread_mutex_lock(&mu);
  if (key != NULL && dir_path != NULL) {
    long i = find(key);
    if (i < 0) {
      ok = 1;
    } else {
      entry gone = items[i];
      memmove(items + i, items + i + 1, (count - i - 1) * sizeof(entry));
      ok = save(items, count - 1);
      if (ok) {
        count--;
        free(gone.key);
        free(gone.val);
      } else {
        memmove(items + i + 1, items + i, (count - i - 1) * sizeof(entry));
        items[i] = gone;
      }
    }
  }
  pthread_mutex_unlock(&mu);
  free(key);
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL
Java_expo_modules_vishcostorage_VishcoStorageModule_nativeAllKeys(JNIEnv *env, jobject self) {
  jclass string_class = (*env)->FindClass(env, "java/lang/String");
  if (string_class == NULL) return NULL;
  pthread_mutex_lock(&mu);
  jobjectArray out = (*env)->NewObjectArray(env, (jsize)count, string_class, NULL);
  for (size_t i = 0; out != NULL && i < count; i++) {
    jstring k = (*env)->NewStringUTF(env, items[i].key);
    if (k == NULL) {
      out = NULL;
      break;
    }
    (*env)->SetObjectArrayElement(env, out, (jsize)i, k);
    (*env)->DeleteLocalRef(env, k);
  }
  pthread_mutex_unlock(&mu);
  return out;
}

JNIEXPORT jboolean JNICALL
Java_expo_modules_vishcostorage_VishcoStorageModule_nativeRebuild(JNIEnv *env, jobject self, jobjectArray jkeys, jobjectArray jvals) {
  jsize n = (*env)->GetArrayLength(env, jkeys);
  if ((*env)->GetArrayLength(env, jvals) != n) return JNI_FALSE;
  entry *fresh = calloc(n > 0 ? (size_t)n : 1, sizeof(entry));
  if (fresh == NULL) return JNI_FALSE;
  size_t made = 0;
  int ok = 1;
  for (jsize i = 0; i < n && ok; i++) {
    jstring k = (*env)->GetObjectArrayElement(env, jkeys, i);
    jstring v = (*env)->GetObjectArrayElement(env, jvals, i);
    fresh[i].key = k != NULL ? dup_jstring(env, k) : NULL;
    fresh[i].val = v != NULL ? dup_jstring(env, v) : NULL;
    made++;
    ok = fresh[i].key != NULL && fresh[i].val != NULL;
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
  }
  pthread_mutex_lock(&mu);
  ok = ok && dir_path != NULL && save(fresh, made);
  if (ok) {
    free_items(items, count);
    items = fresh;
    count = made;
    fresh = NULL;
  }
  pthread_mutex_unlock(&mu);
  if (fresh != NULL) free_items(fresh, made);
  return ok ? JNI_TRUE : JNI_FALSE;
}
