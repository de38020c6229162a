/*
 * Stand-in for the native (JNI) library that gardalin.impl.ServerImpl loads;
 * the real one cannot be had. It implements the six natives that ServerImpl
 * declares: it checks agent addresses, connects over TCP to the agent (its
 * stand-in is stubs/agent/Agent.java), sends one text line for each session's
 * opening and each tracked event, and asks the agent for the session's token.
 *
 * Lines are "WORD name=value ..."; values are bytes with %XX escapes for
 * anything outside printable ASCII and for the separators ' ', '%', ',', ':'
 * and '='; a map is "key:value,key:value"; a null argument is left out.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define DEFAULT_HOST "localhost"
#define DEFAULT_PORT "5455"

/* GARDALINException codes */
#define ERR_ADDRESS 1
#define ERR_CONNECT 2
#define ERR_SEND 3
#define ERR_TOKEN 4

typedef struct {
    int fd;
    pthread_mutex_t lock; /* one line, or one token request and its answer, at a time */
} session;

typedef struct {
    char *data;
    size_t len, cap;
    int failed;
} buffer;

static jint version;

static void throw_gardalin(JNIEnv *env, int code, const char *message) {
    jclass cls = (*env)->FindClass(env, "gardalin/GARDALINException");
    jmethodID ctor;
    jobject ex;

    if (cls == NULL) {
        return;
    }
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    ex = (*env)->NewObject(env, cls, ctor, (jint) code, (*env)->NewStringUTF(env, message));
    if (ex != NULL) {
        (*env)->Throw(env, (jthrowable) ex);
    }
}

/* Splits NULL (the default address) or "host:port" into host and port; 0 when valid. */
static int parse_address(const char *address, char *host, size_t host_size, char *port, size_t port_size) {
    const char *colon, *p;
    long number;

    if (address == NULL) {
        snprintf(host, host_size, "%s", DEFAULT_HOST);
        snprintf(port, port_size, "%s", DEFAULT_PORT);
        return 0;
    }
    colon = strrchr(address, ':');
    if (colon == NULL || colon == address || (size_t) (colon - address) >= host_size ||
            colon[1] == '\0' || strlen(colon + 1) > 5) {
        return -1;
    }
    for (p = colon + 1; *p != '\0'; p++) {
        if (*p < '0' || *p > '9') {
            return -1;
        }
    }
    number = strtol(colon + 1, NULL, 10);
    if (number < 1 || number > 65535) {
        return -1;
    }
    memcpy(host, address, colon - address);
    host[colon - address] = '\0';
    snprintf(port, port_size, "%ld", number);
    return 0;
}

/* Parses the Java address, throwing GARDALINException when it is not valid. */
static int java_address(JNIEnv *env, jstring address, char *host, size_t host_size, char *port, size_t port_size) {
    const char *text = address == NULL ? NULL : (*env)->GetStringUTFChars(env, address, NULL);
    char message[512];
    int result;

    if (address != NULL && text == NULL) {
        return -1;
    }
    result = parse_address(text, host, host_size, port, port_size);
    if (result != 0) {
        snprintf(message, sizeof message, "Invalid agent address \"%s\": expected host:port", text);
        throw_gardalin(env, ERR_ADDRESS, message);
    }
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, address, text);
    }
    return result;
}

static void sleep_ms(jlong ms) {
    struct timespec pause;

    pause.tv_sec = ms / 1000;
    pause.tv_nsec = (ms % 1000) * 1000000L;
    while (nanosleep(&pause, &pause) != 0 && errno == EINTR) {
    }
}

/* Connects to one resolved address; a timeout of 0 waits as long as the system does. */
static int connect_to(struct addrinfo *ai, jlong timeout) {
    int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    int flags, error = 0;
    socklen_t error_size = sizeof error;
    struct pollfd pfd;

    if (fd < 0) {
        return -1;
    }
    if (timeout == 0) {
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            return fd;
        }
        close(fd);
        return -1;
    }
    flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
        pfd.fd = fd;
        pfd.events = POLLOUT;
        if (errno != EINPROGRESS || poll(&pfd, 1, timeout > INT_MAX ? INT_MAX : (int) timeout) != 1 ||
                getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &error_size) != 0 || error != 0) {
            close(fd);
            return -1;
        }
    }
    fcntl(fd, F_SETFL, flags);
    return fd;
}

static int send_all(int fd, const char *data, size_t len) {
    while (len > 0) {
        ssize_t sent = send(fd, data, len, MSG_NOSIGNAL);
        if (sent < 0 && errno == EINTR) {
            continue;
        }
        if (sent <= 0) {
            return -1;
        }
        data += sent;
        len -= (size_t) sent;
    }
    return 0;
}

static void put(buffer *b, const char *data, size_t len) {
    if (b->failed) {
        return;
    }
    if (b->len + len + 1 > b->cap) {
        size_t cap = (b->len + len + 1) * 2;
        char *grown = realloc(b->data, cap);
        if (grown == NULL) {
            b->failed = 1;
            return;
        }
        b->data = grown;
        b->cap = cap;
    }
    memcpy(b->data + b->len, data, len);
    b->len += len;
    b->data[b->len] = '\0';
}

static void put_text(buffer *b, const char *text) {
    put(b, text, strlen(text));
}

static void put_escaped(buffer *b, const unsigned char *data, size_t len) {
    char escape[4];
    size_t i;

    for (i = 0; i < len; i++) {
        if (data[i] <= ' ' || data[i] >= 0x7f || strchr("%,:=", data[i]) != NULL) {
            snprintf(escape, sizeof escape, "%%%02X", data[i]);
            put(b, escape, 3);
        } else {
            put(b, (const char *) &data[i], 1);
        }
    }
}

static void put_array(JNIEnv *env, buffer *b, jbyteArray array) {
    jsize len = (*env)->GetArrayLength(env, array);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);

    if (bytes == NULL) {
        b->failed = 1;
        return;
    }
    put_escaped(b, (const unsigned char *) bytes, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
}

static void put_number(buffer *b, const char *name, long long value) {
    char field[64];

    snprintf(field, sizeof field, " %s=%lld", name, value);
    put_text(b, field);
}

static void put_bytes(JNIEnv *env, buffer *b, const char *name, jbyteArray array) {
    if (array != NULL) {
        put_text(b, " ");
        put_text(b, name);
        put_text(b, "=");
        put_array(env, b, array);
    }
}

/* Each row of the map is {key bytes, value bytes}. */
static void put_map(JNIEnv *env, buffer *b, const char *name, jobjectArray map) {
    jsize i, size;

    if (map == NULL) {
        return;
    }
    put_text(b, " ");
    put_text(b, name);
    put_text(b, "=");
    size = (*env)->GetArrayLength(env, map);
    for (i = 0; i < size; i++) {
        jobjectArray row = (jobjectArray) (*env)->GetObjectArrayElement(env, map, i);
        jbyteArray key = (jbyteArray) (*env)->GetObjectArrayElement(env, row, 0);
        jbyteArray value = (jbyteArray) (*env)->GetObjectArrayElement(env, row, 1);

        if (i > 0) {
            put_text(b, ",");
        }
        put_array(env, b, key);
        put_text(b, ":");
        put_array(env, b, value);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
        (*env)->DeleteLocalRef(env, row);
    }
}

JNIEXPORT void JNICALL Java_gardalin_impl_ServerImpl_onLoad(JNIEnv *env, jclass cls, jint loaded_version) {
    version = loaded_version;
}

JNIEXPORT void JNICALL Java_gardalin_impl_ServerImpl__1verifyAddress(JNIEnv *env, jclass cls, jstring address) {
    char host[256], port[8];

    java_address(env, address, host, sizeof host, port, sizeof port);
}

JNIEXPORT jlong JNICALL Java_gardalin_impl_ServerImpl__1init(JNIEnv *env, jclass cls, jstring address,
        jstring token_file, jlong connect_timeout, jlong connect_retries, jlong connect_retry_interval,
        jint queue_size) {
    char host[256], port[8], message[512];
    struct addrinfo hints, *found, *ai;
    buffer line = {NULL, 0, 0, 0};
    session *s;
    jlong attempt;
    int fd = -1;

    if (java_address(env, address, host, sizeof host, port, sizeof port) != 0) {
        return 0;
    }
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    for (attempt = 0; fd < 0 && attempt <= connect_retries; attempt++) {
        if (attempt > 0) {
            sleep_ms(connect_retry_interval);
        }
        if (getaddrinfo(host, port, &hints, &found) != 0) {
            continue;
        }
        for (ai = found; fd < 0 && ai != NULL; ai = ai->ai_next) {
            fd = connect_to(ai, connect_timeout);
        }
        freeaddrinfo(found);
    }
    if (fd < 0) {
        snprintf(message, sizeof message, "Cannot connect to the agent at %s:%s after %lld attempt(s)",
                 host, port, (long long) attempt);
        throw_gardalin(env, ERR_CONNECT, message);
        return 0;
    }

    put_text(&line, "OPEN");
    put_number(&line, "version", version);
    put_number(&line, "queueSize", queue_size);
    if (token_file != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, token_file, NULL);
        if (text == NULL) {
            line.failed = 1;
        } else {
            put_text(&line, " tokenFile=");
            put_escaped(&line, (const unsigned char *) text, strlen(text));
            (*env)->ReleaseStringUTFChars(env, token_file, text);
        }
    }
    put_text(&line, "\n");
    s = malloc(sizeof *s);
    if (line.failed || s == NULL || send_all(fd, line.data, line.len) != 0) {
        free(line.data);
        free(s);
        close(fd);
        throw_gardalin(env, ERR_SEND, "Cannot open a session with the agent");
        return 0;
    }
    free(line.data);
    s->fd = fd;
    pthread_mutex_init(&s->lock, NULL);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_gardalin_impl_ServerImpl__1close(JNIEnv *env, jclass cls, jlong config) {
    session *s = (session *) (intptr_t) config;

    close(s->fd);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

JNIEXPORT jint JNICALL Java_gardalin_impl_ServerImpl__1getToken(JNIEnv *env, jclass cls, jlong config) {
    session *s = (session *) (intptr_t) config;
    char answer[32];
    size_t len = 0;
    int done = 0;
    char *end;
    long token;

    pthread_mutex_lock(&s->lock);
    if (send_all(s->fd, "TOKEN\n", 6) == 0) {
        while (!done && len < sizeof answer - 1) {
            ssize_t got = recv(s->fd, &answer[len], 1, 0);
            if (got < 0 && errno == EINTR) {
                continue;
            }
            if (got <= 0) {
                break;
            }
            done = answer[len] == '\n';
            len++;
        }
    }
    pthread_mutex_unlock(&s->lock);
    answer[len] = '\0';
    token = strtol(answer, &end, 10);
    if (!done || end == answer || *end != '\n' || token < INT_MIN || token > INT_MAX) {
        throw_gardalin(env, ERR_TOKEN, "The agent did not answer with a token");
        return 0;
    }
    return (jint) token;
}

JNIEXPORT void JNICALL Java_gardalin_impl_ServerImpl__1track(JNIEnv *env, jclass cls, jlong config,
        jint event_type, jlong sec, jint usec, jboolean blocked, jint vertical_caller, jint horizontal_caller,
        jbyteArray vertical_id, jbyteArray horizontal_id, jbyteArray transaction_id,
        jobjectArray vertical_context, jobjectArray horizontal_context, jobjectArray vertical_stitch_ids,
        jobjectArray horizontal_stitch_ids, jobjectArray txn_data) {
    session *s = (session *) (intptr_t) config;
    buffer line = {NULL, 0, 0, 0};
    int result;

    put_text(&line, "TRACK");
    put_number(&line, "type", event_type);
    put_number(&line, "sec", sec);
    put_number(&line, "usec", usec);
    put_number(&line, "blocked", blocked ? 1 : 0);
    put_number(&line, "verticalCaller", vertical_caller);
    put_number(&line, "horizontalCaller", horizontal_caller);
    put_bytes(env, &line, "verticalLinkID", vertical_id);
    put_bytes(env, &line, "horizontalLinkID", horizontal_id);
    put_bytes(env, &line, "transactionID", transaction_id);
    put_map(env, &line, "verticalContext", vertical_context);
    put_map(env, &line, "horizontalContext", horizontal_context);
    put_map(env, &line, "verticalStitchIDs", vertical_stitch_ids);
    put_map(env, &line, "horizontalStitchIDs", horizontal_stitch_ids);
    put_map(env, &line, "transactionData", txn_data);
    put_text(&line, "\n");
    if (line.failed) {
        free(line.data);
        throw_gardalin(env, ERR_SEND, "Cannot build the event");
        return;
    }
    pthread_mutex_lock(&s->lock);
    result = send_all(s->fd, line.data, line.len);
    pthread_mutex_unlock(&s->lock);
    free(line.data);
    if (result != 0) {
        throw_gardalin(env, ERR_SEND, "Cannot send the event to the agent");
    }
}
