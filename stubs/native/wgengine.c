/*
 * Stand-in for the native WireGuard engine (libwgengine.so) and its JNI wrapper (libne45vpn.so),
 * which can't be had here. Built by pom.xml twice: with -DWG_ENGINE as the engine, which keeps
 * the tunnel state, and without it as the wrapper, which binds WireGuardVpnService's native
 * methods to the engine. No packets are moved: the engine takes the descriptor (dup'd, as the
 * real one does) and the config, checks both, and answers as the real one would.
 */
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

int wg_turn_on(int fd, const char *config);
int wg_turn_off(void);
int wg_bump_sockets(void);
int wg_reconnects(void);
const char *wg_config(void);

#ifdef WG_ENGINE

static int tunnel_fd = -1;
static char *tunnel_config = NULL;
static int reconnects = 0;

/* Whether `section` holds `key` with a non-empty value; names match case-insensitively. */
static int has_value(const char *config, const char *section, const char *key) {
    int in_section = 0;
    const char *line = config;
    while (*line) {
        const char *end = strchr(line, '\n');
        size_t length = end ? (size_t)(end - line) : strlen(line);
        while (length && isspace((unsigned char)*line)) { line++; length--; }
        while (length && isspace((unsigned char)line[length - 1])) length--;
        if (length >= 2 && line[0] == '[' && line[length - 1] == ']') {
            in_section = length - 2 == strlen(section) && strncasecmp(line + 1, section, length - 2) == 0;
        } else if (in_section) {
            const char *equals = memchr(line, '=', length);
            if (equals) {
                size_t name = (size_t)(equals - line);
                while (name && isspace((unsigned char)line[name - 1])) name--;
                const char *value = equals + 1;
                while (value < line + length && isspace((unsigned char)*value)) value++;
                if (name == strlen(key) && strncasecmp(line, key, name) == 0 && value < line + length) return 1;
            }
        }
        if (!end) break;
        line = end + 1;
    }
    return 0;
}

int wg_turn_on(int fd, const char *config) {
    if (fd < 0 || fcntl(fd, F_GETFD) == -1) return -EBADF;
    if (config == NULL || !has_value(config, "Interface", "PrivateKey") || !has_value(config, "Peer", "PublicKey")) {
        return -EINVAL;
    }
    int own = dup(fd);
    if (own < 0) return -errno;
    wg_turn_off();
    tunnel_fd = own;
    tunnel_config = strdup(config);
    return 0;
}

int wg_turn_off(void) {
    if (tunnel_fd < 0) return -ENOTCONN;
    close(tunnel_fd);
    tunnel_fd = -1;
    free(tunnel_config);
    tunnel_config = NULL;
    return 0;
}

int wg_bump_sockets(void) {
    if (tunnel_fd < 0) return -ENOTCONN;
    reconnects++;
    return 0;
}

int wg_reconnects(void) { return reconnects; }

const char *wg_config(void) { return tunnel_config; }

#else

#include <jni.h>

JNIEXPORT jint JNICALL Java_com_selmevia_vpn_WireGuardVpnService_startTunnel(JNIEnv *env, jobject self, jint fd, jstring config) {
    const char *text = config ? (*env)->GetStringUTFChars(env, config, NULL) : NULL;
    int result = wg_turn_on(fd, text);
    if (text) (*env)->ReleaseStringUTFChars(env, config, text);
    return result;
}

JNIEXPORT jint JNICALL Java_com_selmevia_vpn_WireGuardVpnService_stopTunnel(JNIEnv *env, jobject self) {
    return wg_turn_off();
}

JNIEXPORT jint JNICALL Java_com_selmevia_vpn_WireGuardVpnService_forceReconnect(JNIEnv *env, jobject self) {
    return wg_bump_sockets();
}

JNIEXPORT void JNICALL Java_com_selmevia_vpn_WireGuardVpnService_nativeInit(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_selmevia_vpn_WireGuardVpnService_nativeDestroy(JNIEnv *env, jobject self) {
}

/* Read-outs of the engine's state for the tests (stubs.WgEngineState). */
JNIEXPORT jint JNICALL Java_stubs_WgEngineState_reconnects(JNIEnv *env, jobject self) {
    return wg_reconnects();
}

JNIEXPORT jstring JNICALL Java_stubs_WgEngineState_config(JNIEnv *env, jobject self) {
    const char *config = wg_config();
    return config ? (*env)->NewStringUTF(env, config) : NULL;
}

#endif
