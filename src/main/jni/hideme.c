/*
 * libhideme: the native half of HidemeClient.
 *
 * Wire protocol, over one TCP connection (IPv4) to a server's port HIDEME_PORT:
 *   client: "AUTH <username> <password>\n"
 *   server: "AUTH OK <private ip> <dns1> <dns2> <session id>\n", or "AUTH ERR\n" to refuse
 *   client, when the tunnel opens: "TUN <session id> <private ip>\n"
 *   then both ways, until either side closes: IP packets, each sent as its length in two bytes
 *   (big-endian) followed by the packet.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define HIDEME_PORT "7443"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sockfd = -1; /* the signed-in server's connection */
static int relaying;    /* startTun is running on sockfd */
static char auth_resp[256], peer_ip[INET_ADDRSTRLEN], framed_ip[64], sessid[128];

static void copy(JNIEnv *env, jstring s, char *dst, size_t size) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static int write_all(int fd, const char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = write(fd, buf, len);
        if (n <= 0) return -1;
        buf += n;
        len -= n;
    }
    return 0;
}

static int read_all(int fd, char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = read(fd, buf, len);
        if (n <= 0) return -1;
        buf += n;
        len -= n;
    }
    return 0;
}

/* One line without its end; -1 when the peer closes first or the line does not fit. */
static int read_line(int fd, char *line, size_t size) {
    size_t len;
    for (len = 0; len < size - 1; len++) {
        if (read(fd, line + len, 1) != 1) return -1;
        if (line[len] == '\n') {
            line[len] = 0;
            return 0;
        }
    }
    return -1;
}

/* Connects to host and signs in: the socket when the server accepts, else -1. */
static int sign_in(const char *host, const char *user, const char *pass, char *resp, size_t size) {
    struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM }, *ai;
    char req[512];
    int fd;

    if (getaddrinfo(host, HIDEME_PORT, &hints, &ai) != 0) return -1;
    snprintf(req, sizeof req, "AUTH %s %s\n", user, pass);
    fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0 && write_all(fd, req, strlen(req)) == 0
            && read_line(fd, resp, size) == 0 && strncmp(resp, "AUTH OK ", 8) == 0) {
        inet_ntop(AF_INET, &((struct sockaddr_in *) ai->ai_addr)->sin_addr, peer_ip, sizeof peer_ip);
    } else if (fd >= 0) {
        close(fd);
        fd = -1;
    }
    freeaddrinfo(ai);
    return fd;
}

/* args: username, password, then the hosts, tried in order. */
JNIEXPORT jint JNICALL Java_vpn_proxy_freevpn_HidemeClient_prepareVpnNative(JNIEnv *env, jobject self, jobjectArray args) {
    char user[128], pass[128], host[256], resp[sizeof auth_resp - 1];
    int n = (*env)->GetArrayLength(env, args), i, fd = -1;

    if (n < 2) return -1;
    copy(env, (*env)->GetObjectArrayElement(env, args, 0), user, sizeof user);
    copy(env, (*env)->GetObjectArrayElement(env, args, 1), pass, sizeof pass);
    for (i = 2; i < n && fd < 0; i++) {
        jobject s = (*env)->GetObjectArrayElement(env, args, i);
        copy(env, s, host, sizeof host);
        (*env)->DeleteLocalRef(env, s);
        fd = sign_in(host, user, pass, resp, sizeof resp);
    }
    if (fd >= 0) {
        pthread_mutex_lock(&lock);
        sockfd = fd;
        snprintf(auth_resp, sizeof auth_resp, "%s ", resp);
        pthread_mutex_unlock(&lock);
    }
    return fd;
}

JNIEXPORT jstring JNICALL Java_vpn_proxy_freevpn_HidemeClient_getAuthResp(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, auth_resp);
}

JNIEXPORT jstring JNICALL Java_vpn_proxy_freevpn_HidemeClient_getPeerIP(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, peer_ip);
}

JNIEXPORT void JNICALL Java_vpn_proxy_freevpn_HidemeClient_setFramedIpAddress(JNIEnv *env, jobject self, jstring ip) {
    copy(env, ip, framed_ip, sizeof framed_ip);
}

JNIEXPORT void JNICALL Java_vpn_proxy_freevpn_HidemeClient_setSessid(JNIEnv *env, jobject self, jstring id) {
    copy(env, id, sessid, sizeof sessid);
}

/* Relays packets between the tun descriptor and the server until either ends or stopTun. */
JNIEXPORT void JNICALL Java_vpn_proxy_freevpn_HidemeClient_startTun(JNIEnv *env, jobject self, jint tunfd) {
    char buf[2 + 65535];
    struct pollfd fds[2] = { { .fd = tunfd, .events = POLLIN }, { .events = POLLIN } };
    ssize_t n;
    int fd;

    pthread_mutex_lock(&lock);
    fd = fds[1].fd = sockfd;
    relaying = fd >= 0;
    pthread_mutex_unlock(&lock);
    if (fd < 0) return;

    n = snprintf(buf, sizeof buf, "TUN %s %s\n", sessid, framed_ip);
    if (write_all(fd, buf, n) == 0) {
        for (;;) {
            if (poll(fds, 2, -1) < 0) {
                if (errno == EINTR) continue;
                break;
            }
            if (fds[0].revents & POLLIN) {
                n = read(tunfd, buf + 2, sizeof buf - 2);
                if (n <= 0) break;
                buf[0] = n >> 8;
                buf[1] = n & 0xff;
                if (write_all(fd, buf, n + 2) < 0) break;
            } else if (fds[0].revents) {
                break;
            }
            if (fds[1].revents) {
                if (read_all(fd, buf, 2) < 0) break;
                n = ((unsigned char) buf[0] << 8) | (unsigned char) buf[1];
                if (read_all(fd, buf + 2, n) < 0 || write(tunfd, buf + 2, n) < 0) break;
            }
        }
    }

    pthread_mutex_lock(&lock);
    close(fd);
    if (sockfd == fd) sockfd = -1;
    relaying = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_vpn_proxy_freevpn_HidemeClient_stopTun(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (sockfd >= 0) {
        /* wakes a running relay, which closes the connection itself */
        shutdown(sockfd, SHUT_RDWR);
        if (!relaying) {
            close(sockfd);
            sockfd = -1;
        }
    }
    pthread_mutex_unlock(&lock);
}
