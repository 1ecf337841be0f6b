/*
 * Stand-in for the app's native library `x` (libx.so), which JNI.silkToMP3(in, mp3) loads.
 * Turns a SILK v3 voice file into an MP3: silk2pcm.js beside this file decodes it with npm
 * silk-wasm to pcm_s16le at 24000 Hz, then Debian's `lame` encodes that to MP3.
 * Returns 0 on success, non-zero on failure. Needs `node` and `lame` on PATH.
 * The folder of silk2pcm.js is $VOICE_TOOL_STUBS/native when that is set, else STUBS_DIR:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -DSTUBS_DIR=\"/path/to/stubs/native\" -o target/native/libx.so stubs/native/x.c
 */
#include <errno.h>
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#ifndef STUBS_DIR
#define STUBS_DIR "stubs/native"
#endif

extern char **environ;

/* Runs argv (looked up on PATH) and waits for it; gives its exit code, or -1. */
static int run(char *const argv[]) {
    pid_t pid;
    int status;
    if (posix_spawnp(&pid, argv[0], NULL, NULL, argv, environ) != 0) {
        return -1;
    }
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) {
            return -1;
        }
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

static int silk_to_mp3(const char *in, const char *out) {
    char script[4096];
    char pcm[] = "/tmp/voice_tool_XXXXXX.pcm";
    const char *env = getenv("VOICE_TOOL_STUBS");
    int fd, rc;

    if (env != NULL && env[0] != '\0') {
        snprintf(script, sizeof(script), "%s/native/silk2pcm.js", env);
    } else {
        snprintf(script, sizeof(script), "%s/silk2pcm.js", STUBS_DIR);
    }
    fd = mkstemps(pcm, 4);
    if (fd < 0) {
        return -1;
    }
    close(fd);

    char *decode[] = {"node", script, (char *) in, pcm, NULL};
    rc = run(decode);
    if (rc == 0) {
        char *encode[] = {"lame", "--quiet", "-r", "-s", "24", "--bitwidth", "16", "--signed",
                          "--little-endian", "-m", "m", pcm, (char *) out, NULL};
        rc = run(encode);
    }
    unlink(pcm);
    return rc;
}

JNIEXPORT jint JNICALL
Java_com_seldetor_voice_1tool_JNI_silkToMP3(JNIEnv *env, jclass cls, jstring in, jstring out) {
    const char *inPath, *outPath;
    int rc;
    (void) cls;

    if (in == NULL || out == NULL) {
        return -1;
    }
    inPath = (*env)->GetStringUTFChars(env, in, NULL);
    outPath = (*env)->GetStringUTFChars(env, out, NULL);
    rc = (inPath != NULL && outPath != NULL) ? silk_to_mp3(inPath, outPath) : -1;
    if (inPath != NULL) {
        (*env)->ReleaseStringUTFChars(env, in, inPath);
    }
    if (outPath != NULL) {
        (*env)->ReleaseStringUTFChars(env, out, outPath);
    }
    return rc;
}
