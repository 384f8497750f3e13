/*
 * Stand-in for the streaming library's native RTMP layer (libRTMPStream.so), which cannot be had:
 * a small working replacement with only the natives that net.dortavo.rtmp.jni.RTMPStream's callers
 * use. The protocol and container work is Debian's libavformat's: the FLV muxer over its RTMP
 * protocol for the stream, the MP4 muxer for the backup file.
 *
 * Create is the library's licence check. It stays in force and always refuses with
 * N_LICENSE_INVALID: no key exists, and nothing passes it.
 *
 * nInitRtmp connects and publishes; PutVideo and PutAudio queue the encoded H.264 and AAC buffers
 * (the first buffer of each being its codec config) for a sender thread, which writes them to the
 * stream and, where asked, to the MP4 file, and reports statistics about once a second.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#include <libavformat/avformat.h>
#include <libavutil/time.h>

/* nanoResults */
#define N_OK 0
#define N_NOT_INITIALIZED 1
#define N_SENDING_DATA_FAILED 5
#define N_LICENSE_INVALID 100
#define N_TCP_CONNECT_FAILED 201
#define N_RTMP_CONNECT_FAILED 203
#define N_RTMP_AUTH_FAILED 204
#define N_RTMP_APP_INVALID 205
#define N_MP4_INIT_ERROR 300

/* NanostreamEvent codes */
#define CODE_STREAM_STARTED 0
#define CODE_STREAM_STOPPED 1
#define CODE_STREAM_ERROR_CONNECT 2
#define CODE_STREAM_ERROR 3

#define BUFFER_SIZE (4 * 1024 * 1024)

typedef struct Packet {
    struct Packet *next;
    uint8_t *data;
    int size;
    int64_t ms;
    int video;
    int key;
    int rtmp;
    int mp4;
} Packet;

typedef struct Sink {
    AVFormatContext *ctx;
    int video_index;
    int audio_index;
    int header_written;
} Sink;

typedef struct Config {
    int have_video, width, height, video_bitrate;
    int have_audio, sample_rate, audio_bitrate, channels;
} Config;

static JavaVM *jvm;
static jobject stream_object;
static jmethodID status_callback;
static jmethodID statistics_callback;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static pthread_t sender;
static int sender_running;
static int closing;

static Packet *head, *tail;
static long buffered_bytes;
static long sent_bytes;

static Sink rtmp_sink = { NULL, -1, -1, 0 };
static Sink mp4_sink = { NULL, -1, -1, 0 };
static Config config;
static uint8_t *video_config, *audio_config;
static int video_config_size, audio_config_size;

static JNIEnv *attach(int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
        *attached = 1;
    }
    return env;
}

static void detach(int attached) {
    if (attached) {
        (*jvm)->DetachCurrentThread(jvm);
    }
}

static void report_status(int code) {
    int attached;
    JNIEnv *env;
    if (stream_object == NULL) {
        return;
    }
    env = attach(&attached);
    (*env)->CallVoidMethod(env, stream_object, status_callback, code);
    detach(attached);
}

static void report_statistics(int size, int fillness, jlong bitrate) {
    int attached;
    JNIEnv *env;
    if (stream_object == NULL) {
        return;
    }
    env = attach(&attached);
    (*env)->CallVoidMethod(env, stream_object, statistics_callback, size, fillness, bitrate);
    detach(attached);
}

static void remember(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    if (stream_object != NULL) {
        (*env)->DeleteGlobalRef(env, stream_object);
    }
    stream_object = (*env)->NewGlobalRef(env, thiz);
    status_callback = (*env)->GetMethodID(env, cls, "StatusCallback", "(I)V");
    statistics_callback = (*env)->GetMethodID(env, cls, "StatisticsCallback", "(IIJ)V");
}

/* ---------------------------------------------------------------- containers */

static int add_streams(Sink *sink) {
    if (config.have_video) {
        AVStream *st = avformat_new_stream(sink->ctx, NULL);
        if (st == NULL) {
            return -1;
        }
        st->time_base = (AVRational) { 1, 1000 };
        st->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
        st->codecpar->codec_id = AV_CODEC_ID_H264;
        st->codecpar->width = config.width;
        st->codecpar->height = config.height;
        st->codecpar->bit_rate = config.video_bitrate;
        sink->video_index = st->index;
    }
    if (config.have_audio) {
        AVStream *st = avformat_new_stream(sink->ctx, NULL);
        if (st == NULL) {
            return -1;
        }
        st->time_base = (AVRational) { 1, 1000 };
        st->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
        st->codecpar->codec_id = AV_CODEC_ID_AAC;
        st->codecpar->sample_rate = config.sample_rate;
        av_channel_layout_default(&st->codecpar->ch_layout, config.channels);
        st->codecpar->bit_rate = config.audio_bitrate;
        st->codecpar->frame_size = 1024;
        sink->audio_index = st->index;
    }
    return 0;
}

static void set_extradata(AVStream *st, const uint8_t *data, int size) {
    av_freep(&st->codecpar->extradata);
    st->codecpar->extradata = av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE);
    memcpy(st->codecpar->extradata, data, size);
    st->codecpar->extradata_size = size;
}

/* The header needs the codec configs: it is written once every stream has its own. */
static int write_header(Sink *sink) {
    if (sink->ctx == NULL || sink->header_written) {
        return 0;
    }
    if ((config.have_video && video_config == NULL) || (config.have_audio && audio_config == NULL)) {
        return 0;
    }
    if (sink->video_index >= 0) {
        set_extradata(sink->ctx->streams[sink->video_index], video_config, video_config_size);
    }
    if (sink->audio_index >= 0) {
        set_extradata(sink->ctx->streams[sink->audio_index], audio_config, audio_config_size);
    }
    if (avformat_write_header(sink->ctx, NULL) < 0) {
        return -1;
    }
    sink->header_written = 1;
    return 0;
}

static int write_packet(Sink *sink, Packet *p) {
    AVPacket *pkt;
    int ret;
    int index = p->video ? sink->video_index : sink->audio_index;
    if (sink->ctx == NULL || !sink->header_written || index < 0) {
        return 0;
    }
    pkt = av_packet_alloc();
    pkt->data = p->data;
    pkt->size = p->size;
    pkt->stream_index = index;
    pkt->pts = pkt->dts = av_rescale_q(p->ms, (AVRational) { 1, 1000 }, sink->ctx->streams[index]->time_base);
    if (p->key) {
        pkt->flags |= AV_PKT_FLAG_KEY;
    }
    ret = av_write_frame(sink->ctx, pkt);
    av_packet_free(&pkt);
    return ret;
}

static void close_sink(Sink *sink) {
    if (sink->ctx == NULL) {
        return;
    }
    if (sink->header_written) {
        av_write_trailer(sink->ctx);
    }
    if (!(sink->ctx->oformat->flags & AVFMT_NOFILE)) {
        avio_closep(&sink->ctx->pb);
    }
    avformat_free_context(sink->ctx);
    sink->ctx = NULL;
    sink->video_index = sink->audio_index = -1;
    sink->header_written = 0;
}

static int open_sink(Sink *sink, const char *format, const char *url) {
    if (avformat_alloc_output_context2(&sink->ctx, NULL, format, url) < 0 || add_streams(sink) < 0) {
        close_sink(sink);
        return -1;
    }
    return avio_open2(&sink->ctx->pb, url, AVIO_FLAG_WRITE, NULL, NULL);
}

/* ---------------------------------------------------------------- sender */

static void free_packet(Packet *p) {
    free(p->data);
    free(p);
}

static void drop_queue(void) {
    while (head != NULL) {
        Packet *p = head;
        head = p->next;
        buffered_bytes -= p->size;
        free_packet(p);
    }
    tail = NULL;
}

static void *send_loop(void *unused) {
    int64_t last_report = av_gettime_relative();
    long bytes_at_report = 0;
    int failed = 0;
    (void) unused;
    pthread_mutex_lock(&lock);
    for (;;) {
        Packet *p;
        int64_t now = av_gettime_relative();
        if (now - last_report >= 1000000) {
            long bits = (sent_bytes - bytes_at_report) * 8 * 1000000 / (now - last_report);
            int fillness = (int) buffered_bytes;
            bytes_at_report = sent_bytes;
            last_report = now;
            pthread_mutex_unlock(&lock);
            report_statistics(BUFFER_SIZE, fillness, bits);
            pthread_mutex_lock(&lock);
        }
        if (head == NULL || (!rtmp_sink.header_written && !mp4_sink.header_written)) {
            struct timespec until;
            struct timeval tv;
            if (closing) {
                break;
            }
            gettimeofday(&tv, NULL);
            until.tv_sec = tv.tv_sec;
            until.tv_nsec = tv.tv_usec * 1000 + 100000000;
            if (until.tv_nsec >= 1000000000) {
                until.tv_sec++;
                until.tv_nsec -= 1000000000;
            }
            pthread_cond_timedwait(&queued, &lock, &until);
            continue;
        }
        p = head;
        head = p->next;
        if (head == NULL) {
            tail = NULL;
        }
        buffered_bytes -= p->size;
        if (p->rtmp && !failed) {
            if (write_packet(&rtmp_sink, p) < 0) {
                failed = 1;
                pthread_mutex_unlock(&lock);
                report_status(CODE_STREAM_ERROR);
                pthread_mutex_lock(&lock);
            } else {
                sent_bytes += p->size;
            }
        }
        if (p->mp4) {
            write_packet(&mp4_sink, p);
        }
        free_packet(p);
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

static void start_sender(void) {
    if (!sender_running) {
        closing = 0;
        sent_bytes = 0;
        sender_running = pthread_create(&sender, NULL, send_loop, NULL) == 0;
    }
}

static int has_nal(const uint8_t *data, int size, int type) {
    int i;
    for (i = 0; i + 3 < size; i++) {
        if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1 && (data[i + 3] & 0x1f) == type) {
            return 1;
        }
    }
    return 0;
}

static jint put(JNIEnv *env, jbyteArray array, jint length, jlong ms, int video, jint send_rtmp, jint backup_mp4) {
    Packet *p;
    jint result = N_OK;
    pthread_mutex_lock(&lock);
    if (!sender_running) {
        pthread_mutex_unlock(&lock);
        return N_NOT_INITIALIZED;
    }
    p = calloc(1, sizeof(Packet));
    p->data = malloc(length);
    p->size = length;
    (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) p->data);
    if (video && video_config == NULL && has_nal(p->data, length, 7)) {
        video_config = p->data;
        video_config_size = length;
        free(p);
    } else if (!video && audio_config == NULL) {
        audio_config = p->data;
        audio_config_size = length;
        free(p);
    } else if (buffered_bytes + length > BUFFER_SIZE) {
        free_packet(p);
        result = N_SENDING_DATA_FAILED;
    } else {
        p->ms = ms;
        p->video = video;
        p->key = !video || has_nal(p->data, length, 5);
        p->rtmp = send_rtmp;
        p->mp4 = backup_mp4;
        if (tail != NULL) {
            tail->next = p;
        } else {
            head = p;
        }
        tail = p;
        buffered_bytes += length;
    }
    if (write_header(&rtmp_sink) < 0 || write_header(&mp4_sink) < 0) {
        result = N_SENDING_DATA_FAILED;
    }
    pthread_cond_signal(&queued);
    pthread_mutex_unlock(&lock);
    return result;
}

/* ---------------------------------------------------------------- connecting */

/* The TCP connect itself, so that an unreachable server gives N_TCP_CONNECT_FAILED. */
static int tcp_reachable(const char *host, int port) {
    struct addrinfo hints, *addrs, *a;
    char service[16];
    int ok = 0;
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &addrs) != 0) {
        return 0;
    }
    for (a = addrs; a != NULL && !ok; a = a->ai_next) {
        struct timeval timeout = { 5, 0 };
        int fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0) {
            continue;
        }
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));
        ok = connect(fd, a->ai_addr, a->ai_addrlen) == 0;
        close(fd);
    }
    freeaddrinfo(addrs);
    return ok;
}

static int connect_rtmp(const char *url, const char *name, const char *user, const char *pass) {
    char host[256], auth[256], path[1024], target[2048], port_part[16] = "";
    int port, ret;
    av_url_split(NULL, 0, auth, sizeof(auth), host, sizeof(host), &port, path, sizeof(path), url);
    if (strncmp(url, "rtmp://", 7) != 0 || strlen(path) < 2) {
        return N_RTMP_APP_INVALID;
    }
    if (!tcp_reachable(host, port < 0 ? 1935 : port)) {
        return N_TCP_CONNECT_FAILED;
    }
    if (user != NULL && user[0] != '\0') {
        snprintf(auth, sizeof(auth), "%s:%s@", user, pass);
    } else {
        auth[0] = '\0';
    }
    if (port >= 0) {
        snprintf(port_part, sizeof(port_part), ":%d", port);
    }
    snprintf(target, sizeof(target), "rtmp://%s%s%s%s/%s", auth, host, port_part, path, name);
    ret = open_sink(&rtmp_sink, "flv", target);
    if (ret == AVERROR(EACCES) || ret == AVERROR(EPERM)) {
        return N_RTMP_AUTH_FAILED;
    }
    return ret < 0 ? N_RTMP_CONNECT_FAILED : N_OK;
}

static void read_config(jboolean have_video, jint width, jint height, jint video_bitrate,
                        jboolean have_audio, jint sample_rate, jint audio_bitrate, jint channels) {
    config.have_video = have_video;
    config.width = width;
    config.height = height;
    config.video_bitrate = video_bitrate;
    config.have_audio = have_audio;
    config.sample_rate = sample_rate;
    config.audio_bitrate = audio_bitrate;
    config.channels = channels;
}

/* ---------------------------------------------------------------- natives */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* Called as Create(licence, log path, native log level, log enabled, send RTMP, backup MP4). */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Create(JNIEnv *env, jobject thiz, jstring license,
        jstring log_path, jint log_level, jint log_enabled, jint send_rtmp, jint backup_mp4) {
    (void) env; (void) thiz; (void) license; (void) log_path; (void) log_level;
    (void) log_enabled; (void) send_rtmp; (void) backup_mp4;
    return N_LICENSE_INVALID;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_SetLogLevel(JNIEnv *env, jobject thiz, jint level) {
    /* Logging's native levels: 3 assert .. 9 verbose */
    static const int levels[] = { AV_LOG_PANIC, AV_LOG_ERROR, AV_LOG_WARNING, AV_LOG_INFO, AV_LOG_DEBUG, AV_LOG_DEBUG, AV_LOG_TRACE };
    (void) env; (void) thiz;
    av_log_set_level(level >= 3 && level <= 9 ? levels[level - 3] : AV_LOG_PANIC);
    return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_nInitRtmp(JNIEnv *env, jobject thiz, jstring url,
        jstring name, jboolean have_video, jint width, jint height, jint fps, jint video_bitrate,
        jboolean have_audio, jint sample_rate, jint audio_bitrate, jint channels, jstring user, jstring pass) {
    const char *c_url, *c_name, *c_user, *c_pass;
    int result;
    if (url == NULL || name == NULL) {
        return N_RTMP_APP_INVALID;
    }
    remember(env, thiz);
    c_url = (*env)->GetStringUTFChars(env, url, NULL);
    c_name = (*env)->GetStringUTFChars(env, name, NULL);
    c_user = user != NULL ? (*env)->GetStringUTFChars(env, user, NULL) : NULL;
    c_pass = pass != NULL ? (*env)->GetStringUTFChars(env, pass, NULL) : "";

    pthread_mutex_lock(&lock);
    close_sink(&rtmp_sink);
    read_config(have_video, width, height, video_bitrate, have_audio, sample_rate, audio_bitrate, channels);
    result = connect_rtmp(c_url, c_name, c_user, c_pass);
    if (result != N_OK) {
        close_sink(&rtmp_sink);
    } else {
        start_sender();
    }
    pthread_mutex_unlock(&lock);

    (*env)->ReleaseStringUTFChars(env, url, c_url);
    (*env)->ReleaseStringUTFChars(env, name, c_name);
    if (c_user != NULL) {
        (*env)->ReleaseStringUTFChars(env, user, c_user);
    }
    if (pass != NULL) {
        (*env)->ReleaseStringUTFChars(env, pass, c_pass);
    }
    report_status(result == N_OK ? CODE_STREAM_STARTED : CODE_STREAM_ERROR_CONNECT);
    return result;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_nInitMp4(JNIEnv *env, jobject thiz, jstring file,
        jboolean have_video, jint width, jint height, jint fps, jint video_bitrate,
        jboolean have_audio, jint sample_rate, jint audio_bitrate, jint channels) {
    const char *c_file;
    int result = N_OK;
    if (file == NULL) {
        return N_MP4_INIT_ERROR;
    }
    remember(env, thiz);
    c_file = (*env)->GetStringUTFChars(env, file, NULL);
    pthread_mutex_lock(&lock);
    close_sink(&mp4_sink);
    read_config(have_video, width, height, video_bitrate, have_audio, sample_rate, audio_bitrate, channels);
    if (open_sink(&mp4_sink, "mp4", c_file) < 0) {
        close_sink(&mp4_sink);
        result = N_MP4_INIT_ERROR;
    } else {
        start_sender();
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, file, c_file);
    return result;
}

/* Called as PutVideo(data, length, milliseconds, send RTMP, backup MP4). */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_PutVideo(JNIEnv *env, jobject thiz, jbyteArray data,
        jint length, jlong ms, jint send_rtmp, jint backup_mp4) {
    (void) thiz;
    return put(env, data, length, ms, 1, send_rtmp, backup_mp4);
}

/* Called as PutAudio(data, length, milliseconds, send RTMP, backup MP4). */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_PutAudio(JNIEnv *env, jobject thiz, jbyteArray data,
        jint length, jlong ms, jint send_rtmp, jint backup_mp4) {
    (void) thiz;
    return put(env, data, length, ms, 0, send_rtmp, backup_mp4);
}

/* Drops what is queued and not sent yet. */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_FlushBuffer(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&lock);
    drop_queue();
    pthread_mutex_unlock(&lock);
    return N_OK;
}

/* Sends what is queued, then ends the stream and the MP4 file. */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Close(JNIEnv *env, jobject thiz) {
    int was_open;
    (void) env; (void) thiz;
    pthread_mutex_lock(&lock);
    was_open = rtmp_sink.ctx != NULL || mp4_sink.ctx != NULL;
    closing = 1;
    pthread_cond_signal(&queued);
    pthread_mutex_unlock(&lock);
    if (sender_running) {
        pthread_join(sender, NULL);
        sender_running = 0;
    }
    pthread_mutex_lock(&lock);
    drop_queue();
    close_sink(&rtmp_sink);
    close_sink(&mp4_sink);
    free(video_config);
    free(audio_config);
    video_config = audio_config = NULL;
    pthread_mutex_unlock(&lock);
    if (was_open) {
        report_status(CODE_STREAM_STOPPED);
    }
    return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Release(JNIEnv *env, jobject thiz) {
    Java_net_dortavo_rtmp_jni_RTMPStream_Close(env, thiz);
    if (stream_object != NULL) {
        (*env)->DeleteGlobalRef(env, stream_object);
        stream_object = NULL;
    }
    return N_OK;
}
