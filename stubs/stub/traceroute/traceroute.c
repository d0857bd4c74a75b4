/*
 * Stand-in for the native "traceroute" library of com.raltatia.sdk.data.traceroute.Traceroute: an
 * unprivileged traceroute as tracepath does it. UDP probes go out with a rising TTL (hop limit), and
 * IP_RECVERR (IPV6_RECVERR) hands each ICMP answer back on the socket's error queue. Each start runs
 * on a thread of its own and reports through the Traceroute object's callbacks: onStart,
 * onEndpoint, onEndpointResolved, onProgress with each hop, then onResult with the hops as a JSON
 * array ({"hop", "ip", "rtt": [ms]}) and onFinish, or onError. stop() or a new start ends the run,
 * which then reports nothing more; stop() reports onStop.
 */
#include <jni.h>
#include <time.h>
#include <linux/errqueue.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

struct handle {
    pthread_mutex_t lock;
    int run;
    int running;
};

struct run {
    struct handle *handle;
    int id;
    jobject traceroute;
    char endpoint[256], address[NI_MAXHOST];
    int force, max_hops, times;
    long min_wait, max_wait;
};

static JavaVM *vm;

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

static void call(JNIEnv *env, jobject traceroute, const char *name, const char *message) {
    jclass type = (*env)->GetObjectClass(env, traceroute);
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallVoidMethod(env, traceroute, (*env)->GetMethodID(env, type, name, "(Ljava/lang/String;)V"), text);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, type);
}

/* Calls back unless the run has been stopped or followed by another; false then. The last call ends the run. */
static int report(JNIEnv *env, struct run *r, const char *name, const char *message, int last) {
    pthread_mutex_lock(&r->handle->lock);
    int live = r->handle->run == r->id;
    if (live) {
        call(env, r->traceroute, name, message);
        if (last) r->handle->running = 0;
    }
    pthread_mutex_unlock(&r->handle->lock);
    return live;
}

/* Sends probe seq and waits up to max_wait for its answer; 0 none, 1 an ICMP time exceeded, 2 any other ICMP answer. */
static int probe(struct run *r, int fd, struct addrinfo *ai, int seq, char *ip, double *rtt) {
    int v6 = ai->ai_family == AF_INET6;
    ((struct sockaddr_in *) ai->ai_addr)->sin_port = htons(33434 + seq); /* sin6_port lies at the same offset */
    double sent = now_ms(), deadline = sent + r->max_wait;
    sendto(fd, &seq, sizeof seq, 0, ai->ai_addr, ai->ai_addrlen);
    struct pollfd p = {fd, 0, 0};
    while (now_ms() < deadline && poll(&p, 1, (int) (deadline - now_ms()) + 1) > 0) {
        int got = -1;
        char control[512];
        struct iovec iov = {&got, sizeof got};
        struct msghdr msg = {.msg_iov = &iov, .msg_iovlen = 1, .msg_control = control, .msg_controllen = sizeof control};
        if (recvmsg(fd, &msg, MSG_ERRQUEUE) < 0 || got != seq) continue;
        for (struct cmsghdr *c = CMSG_FIRSTHDR(&msg); c; c = CMSG_NXTHDR(&msg, c)) {
            struct sock_extended_err *e = (struct sock_extended_err *) CMSG_DATA(c);
            if (e->ee_origin != SO_EE_ORIGIN_ICMP && e->ee_origin != SO_EE_ORIGIN_ICMP6) continue;
            *rtt = now_ms() - sent;
            getnameinfo(SO_EE_OFFENDER(e), v6 ? sizeof(struct sockaddr_in6) : sizeof(struct sockaddr_in), ip, NI_MAXHOST, NULL, 0, NI_NUMERICHOST);
            return e->ee_type == (v6 ? 3 : 11) ? 1 : 2;
        }
    }
    return 0;
}

static void *trace(void *arg) {
    struct run *r = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    char text[1024], ip[NI_MAXHOST], *host = r->force ? r->address : r->endpoint;
    struct addrinfo hints = {.ai_socktype = SOCK_DGRAM, .ai_flags = r->force ? AI_NUMERICHOST : 0}, *ai = NULL;
    size_t size = 4 + (size_t) r->max_hops * sizeof text, length = 1;
    char *hops = malloc(size);
    strcpy(hops, "[");
    char hop[NI_MAXHOST] = "";
    int fd = -1, on = 1, last = 0;
    snprintf(text, sizeof text, "traceroute to %.255s, %d hops max, %d probes a hop", host, r->max_hops, r->times);
    if (!report(env, r, "onStart", text, 0) || !report(env, r, "onEndpoint", r->endpoint, 0)) goto end;
    int error = getaddrinfo(host, NULL, &hints, &ai);
    if (error) {
        snprintf(text, sizeof text, "cannot resolve %.255s: %s", host, gai_strerror(error));
        report(env, r, "onError", text, 1);
        goto end;
    }
    int v6 = ai->ai_family == AF_INET6, level = v6 ? IPPROTO_IPV6 : IPPROTO_IP;
    getnameinfo(ai->ai_addr, ai->ai_addrlen, ip, sizeof ip, NULL, 0, NI_NUMERICHOST);
    if (!report(env, r, "onEndpointResolved", ip, 0)) goto end;
    fd = socket(ai->ai_family, SOCK_DGRAM, 0);
    if (fd < 0 || setsockopt(fd, level, v6 ? IPV6_RECVERR : IP_RECVERR, &on, sizeof on) < 0) {
        report(env, r, "onError", "cannot open a UDP socket with IP_RECVERR", 1);
        goto end;
    }
    for (int ttl = 1; ttl <= r->max_hops && last < 2; ttl++) {
        setsockopt(fd, level, v6 ? IPV6_UNICAST_HOPS : IP_TTL, &ttl, sizeof ttl);
        char rtts[512] = "";
        *hop = 0;
        for (int n = 0; n < r->times && __atomic_load_n(&r->handle->run, __ATOMIC_SEQ_CST) == r->id; n++) {
            double start = now_ms(), rtt;
            int answer = probe(r, fd, ai, (ttl - 1) * r->times + n, hop, &rtt);
            if (answer) snprintf(rtts + strlen(rtts), sizeof rtts - strlen(rtts), "%s%.3f", *rtts ? "," : "", rtt);
            if (answer > last) last = answer;
            double rest = start + r->min_wait - now_ms();
            if (rest > 0) usleep((useconds_t) (rest * 1e3));
        }
        snprintf(text, sizeof text, "{\"hop\":%d,\"ip\":%s%s%s,\"rtt\":[%s]}", ttl, *hop ? "\"" : "", *hop ? hop : "null", *hop ? "\"" : "", rtts);
        length += snprintf(hops + length, size - length, "%s%s", ttl > 1 ? "," : "", text);
        if (!report(env, r, "onProgress", text, 0)) goto end;
    }
    strcpy(hops + length, "]");
    if (report(env, r, "onResult", hops, 0)) report(env, r, "onFinish", last < 2 ? "hop limit reached" : strcmp(hop, ip) ? "destination unreachable" : "destination reached", 1);
end:
    if (fd >= 0) close(fd);
    if (ai) freeaddrinfo(ai);
    free(hops);
    (*env)->DeleteGlobalRef(env, r->traceroute);
    free(r);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_raltatia_sdk_data_traceroute_Traceroute_initialise(JNIEnv *env, jobject self) {
    struct handle *h = calloc(1, sizeof *h);
    pthread_mutex_init(&h->lock, NULL);
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_com_raltatia_sdk_data_traceroute_Traceroute_start(
    JNIEnv *env, jobject self, jlong instance, jstring endpoint, jstring ipAddress, jboolean forceUseIpAddress,
    jint maxHops, jint sendRequestNumberTimes, jlong minWaitResponseMs, jlong maxWaitResponseMs, jboolean verbose) {
    struct handle *h = (struct handle *) (intptr_t) instance;
    struct run *r = malloc(sizeof *r);
    *r = (struct run) {h, 0, (*env)->NewGlobalRef(env, self), "", "", forceUseIpAddress, maxHops, sendRequestNumberTimes,
                       minWaitResponseMs, maxWaitResponseMs};
    const char *text = (*env)->GetStringUTFChars(env, endpoint, NULL);
    snprintf(r->endpoint, sizeof r->endpoint, "%s", text);
    (*env)->ReleaseStringUTFChars(env, endpoint, text);
    text = (*env)->GetStringUTFChars(env, ipAddress, NULL);
    snprintf(r->address, sizeof r->address, "%s", text);
    (*env)->ReleaseStringUTFChars(env, ipAddress, text);
    (*env)->GetJavaVM(env, &vm);
    pthread_mutex_lock(&h->lock);
    r->id = __atomic_add_fetch(&h->run, 1, __ATOMIC_SEQ_CST);
    h->running = 1;
    pthread_mutex_unlock(&h->lock);
    pthread_t thread;
    pthread_create(&thread, NULL, trace, r);
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_raltatia_sdk_data_traceroute_Traceroute_stop(JNIEnv *env, jobject self, jlong instance) {
    struct handle *h = (struct handle *) (intptr_t) instance;
    pthread_mutex_lock(&h->lock);
    int running = h->running;
    __atomic_add_fetch(&h->run, 1, __ATOMIC_SEQ_CST);
    h->running = 0;
    pthread_mutex_unlock(&h->lock);
    if (running) call(env, self, "onStop", "stopped");
}
