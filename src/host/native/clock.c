/* The device's clock for the start command (src/host): run.sh preloads this library, so the
 * process's wall clock (CLOCK_REALTIME, which System.currentTimeMillis, Date and Calendar read) runs
 * ahead of the machine's by what HostRun.moveClock has added. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <time.h>

static volatile long long ahead_ms;

int clock_gettime(clockid_t id, struct timespec *ts) {
    static int (*real)(clockid_t, struct timespec *);
    if (!real) {
        real = dlsym(RTLD_NEXT, "clock_gettime");
    }
    int result = real(id, ts);
    if (result == 0 && id == CLOCK_REALTIME) {
        long long ns = ts->tv_nsec + ahead_ms % 1000 * 1000000LL;
        ts->tv_sec += ahead_ms / 1000 + ns / 1000000000LL;
        ts->tv_nsec = ns % 1000000000LL;
    }
    return result;
}

JNIEXPORT void JNICALL Java_host_HostRun_moveClock(JNIEnv *env, jclass type, jlong ms) {
    ahead_ms += ms;
}
