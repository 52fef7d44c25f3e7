/* Stand-in natives for the terminal library's Exec: forkpty, waitpid and pty settings. */
#include <jni.h>
#include <pty.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <termios.h>
#include <unistd.h>

static int get_fd(JNIEnv *env, jobject fileDescriptor) {
    jclass cls = (*env)->GetObjectClass(env, fileDescriptor);
    return (*env)->GetIntField(env, fileDescriptor, (*env)->GetFieldID(env, cls, "fd", "I"));
}

static char **to_array(JNIEnv *env, jobjectArray strings) {
    jsize n = strings ? (*env)->GetArrayLength(env, strings) : 0;
    char **out = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, strings, i);
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        out[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return out;
}

static void free_array(char **array) {
    for (char **p = array; *p; p++) free(*p);
    free(array);
}

JNIEXPORT jobject JNICALL Java_jackpal_androidterm_Exec_createSubprocess(
        JNIEnv *env, jclass clazz, jstring cmd, jobjectArray args, jobjectArray envVars, jintArray processId) {
    const char *chars = (*env)->GetStringUTFChars(env, cmd, NULL);
    char *path = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, cmd, chars);
    char **argv = to_array(env, args);
    char **envp = to_array(env, envVars);

    int master;
    pid_t pid = forkpty(&master, NULL, NULL, NULL);
    if (pid == 0) {
        execve(path, argv, envp);
        _exit(127);
    }
    free(path);
    free_array(argv);
    free_array(envp);
    if (pid < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "forkpty failed");
        return NULL;
    }
    if (processId) {
        jint p = pid;
        (*env)->SetIntArrayRegion(env, processId, 0, 1, &p);
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject result = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, fdClass, "fd", "I"), master);
    return result;
}

JNIEXPORT jint JNICALL Java_jackpal_androidterm_Exec_waitFor(JNIEnv *env, jclass clazz, jint pid) {
    int status;
    if (waitpid(pid, &status, 0) < 0) return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

JNIEXPORT void JNICALL Java_jackpal_androidterm_Exec_hangupProcessGroup(JNIEnv *env, jclass clazz, jint pid) {
    kill(-pid, SIGHUP);
}

JNIEXPORT void JNICALL Java_jackpal_androidterm_Exec_close(JNIEnv *env, jclass clazz, jobject fd) {
    close(get_fd(env, fd));
}

JNIEXPORT void JNICALL Java_jackpal_androidterm_Exec_setPtyWindowSize(
        JNIEnv *env, jclass clazz, jobject fd, jint row, jint col, jint xpixel, jint ypixel) {
    struct winsize size = { row, col, xpixel, ypixel };
    ioctl(get_fd(env, fd), TIOCSWINSZ, &size);
}

JNIEXPORT void JNICALL Java_jackpal_androidterm_Exec_setPtyUTF8Mode(JNIEnv *env, jclass clazz, jobject fd, jboolean on) {
    int f = get_fd(env, fd);
    struct termios tios;
    if (tcgetattr(f, &tios) != 0) return;
    if (on) tios.c_iflag |= IUTF8; else tios.c_iflag &= ~IUTF8;
    tcsetattr(f, TCSANOW, &tios);
}
