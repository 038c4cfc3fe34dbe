/*
 * Stand-in for the native tun-to-proxy engine behind com.ixdaro.s5_plugin.core.proxy.Tun2Proxy.
 * The real engine can't be had here: this one reads the config it is given, reports that it runs
 * on it (one line on standard output), and blocks until stopProxy. isRunning tells the truth.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static int running;

JNIEXPORT void JNICALL
Java_com_ixdaro_s5_1plugin_core_proxy_Tun2Proxy_startProxy(JNIEnv *env, jclass cls, jstring path) {
  const char *config_path = (*env)->GetStringUTFChars(env, path, NULL);
  FILE *file = fopen(config_path, "rb");
  if (file == NULL) {
    fprintf(stderr, "tun2proxy: cannot read %s\n", config_path);
    (*env)->ReleaseStringUTFChars(env, path, config_path);
    return;
  }
  char *config = NULL;
  size_t size = 0;
  FILE *text = open_memstream(&config, &size);
  int c;
  while ((c = fgetc(file)) != EOF) {
    fputc(c == '\n' ? ' ' : c, text);
  }
  fclose(text);
  fclose(file);
  (*env)->ReleaseStringUTFChars(env, path, config_path);

  pthread_mutex_lock(&lock);
  running = 1;
  printf("tun2proxy: running on config: %s\n", config);
  fflush(stdout);
  free(config);
  while (running) {
    pthread_cond_wait(&stopped, &lock);
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_ixdaro_s5_1plugin_core_proxy_Tun2Proxy_stopProxy(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&lock);
  running = 0;
  pthread_cond_broadcast(&stopped);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL
Java_com_ixdaro_s5_1plugin_core_proxy_Tun2Proxy_isRunning(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&lock);
  jboolean result = running ? JNI_TRUE : JNI_FALSE;
  pthread_mutex_unlock(&lock);
  return result;
}
