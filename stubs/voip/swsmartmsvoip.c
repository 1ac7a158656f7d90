/* Stand-in for the native VoIP engine libSwSmartmsVoip (JNI side of com.dormeren.smartms.voip.Stack):
 * keeps the session state the Java side reads and reports its events from a native thread attached
 * to the VM. It carries no media and talks to no server. Plain C with pthreads (x86 and Arm). */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define STATUS_SUCCESS "SW_SIP_STATUS_SUCCESS"
#define STOP_STATUS_SUCCESS "SW_SIP_STOP_STATUS_SUCCESS"
#define STOP_STATUS_DISCONNECT "SW_SIP_STOP_STATUS_DISCONNECT"
#define ALIVE_OK "SW_SIP_VOIP_ALIVE_OK"
#define EVENT_RECONNECTING "SW_SIP_EVENT_DISCONNECTED_AND_RECONNECTING"

enum { EV_HANDLE, EV_STARTED, EV_STOPPED, EV_ALIVE };
static const char *const up_call[] = { "handleEvent", "started", "stopped", "alive" };

typedef struct event {
    int kind;
    char *a, *b;
    struct event *next;
} event;

typedef struct sw_stack {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t thread;
    event *head, *tail;
    int quit;
    jobject handler;                    /* global ref, or NULL */
    char *local_id, *session_id, *msisdn, *sw_to, *sw_out, *media;
    char *group_id, *current_group_id, *previous_group_id;
    char *type, *current_type, *previous_type;
    int running, auto_reconnect, reconnecting, network_up, muted, on_hold, floor_held;
} sw_stack;

typedef struct conf_entry {
    char *key, *value;
    struct conf_entry *next;
} conf_entry;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static conf_entry *g_conf;
static char *g_user_agent;
static int g_log_level = 3;
static unsigned long g_session_counter;

static char *dup_str(const char *s) { return s ? strdup(s) : NULL; }

static void set_str(char **field, const char *value) {
    char *copy = dup_str(value);
    free(*field);
    *field = copy;
}

static int is_empty(const char *s) { return s == NULL || *s == '\0'; }

static void log_msg(int level, const char *fmt, ...) {
    va_list ap;
    if (level < g_log_level || g_log_level == 99) return;
    va_start(ap, fmt);
    fprintf(stderr, "SwSmartmsVoip: ");
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

/* ---- small string builder for the JSON event contents ---- */
typedef struct { char *buf; size_t len, cap; } sbuf;

static void sb_add(sbuf *sb, const char *s, size_t n) {
    if (sb->len + n + 1 > sb->cap) {
        size_t cap = sb->cap ? sb->cap : 64;
        while (cap < sb->len + n + 1) cap *= 2;
        sb->buf = realloc(sb->buf, cap);
        sb->cap = cap;
    }
    memcpy(sb->buf + sb->len, s, n);
    sb->len += n;
    sb->buf[sb->len] = '\0';
}

static void sb_str(sbuf *sb, const char *s) { sb_add(sb, s, strlen(s)); }

static void sb_json(sbuf *sb, const char *s) {
    char esc[8];
    sb_add(sb, "\"", 1);
    for (; s && *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { esc[0] = '\\'; esc[1] = (char) c; sb_add(sb, esc, 2); }
        else if (c < 0x20) { snprintf(esc, sizeof esc, "\\u%04x", c); sb_str(sb, esc); }
        else sb_add(sb, (const char *) &c, 1);
    }
    sb_add(sb, "\"", 1);
}

static char *json_field(const char *key, const char *value) {
    sbuf sb = { 0 };
    sb_str(&sb, "{");
    sb_json(&sb, key);
    sb_str(&sb, ":");
    sb_json(&sb, value);
    sb_str(&sb, "}");
    return sb.buf;
}

/* ---- event queue, drained by the stack's own thread ---- */
static void post(sw_stack *s, int kind, const char *a, const char *b) {
    event *e = calloc(1, sizeof *e);
    e->kind = kind;
    e->a = dup_str(a ? a : "");
    e->b = dup_str(b ? b : "");
    if (s->tail) s->tail->next = e; else s->head = e;
    s->tail = e;
    pthread_cond_signal(&s->cond);
    log_msg(1, "event %s(%s, %s)", up_call[kind], e->a, e->b);
}

static void *event_loop(void *arg) {
    sw_stack *s = arg;
    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) return NULL;
    for (;;) {
        event *e;
        jobject handler;
        pthread_mutex_lock(&s->lock);
        while (!s->head && !s->quit) pthread_cond_wait(&s->cond, &s->lock);
        if (s->quit) { pthread_mutex_unlock(&s->lock); break; }
        e = s->head;
        s->head = e->next;
        if (!s->head) s->tail = NULL;
        handler = s->handler ? (*env)->NewLocalRef(env, s->handler) : NULL;
        pthread_mutex_unlock(&s->lock);
        if (handler) {
            jclass cls = (*env)->GetObjectClass(env, handler);
            jmethodID m = (*env)->GetMethodID(env, cls, up_call[e->kind], "(Ljava/lang/String;Ljava/lang/String;)V");
            if (m) {
                jstring a = (*env)->NewStringUTF(env, e->a);
                jstring b = (*env)->NewStringUTF(env, e->b);
                (*env)->CallVoidMethod(env, handler, m, a, b);
                (*env)->DeleteLocalRef(env, a);
                (*env)->DeleteLocalRef(env, b);
            }
            if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
            (*env)->DeleteLocalRef(env, cls);
            (*env)->DeleteLocalRef(env, handler);
        }
        free(e->a); free(e->b); free(e);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* ---- JNI helpers ---- */
static jfieldID handle_field(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, cls, "handle", "J");
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

static sw_stack *get_stack(JNIEnv *env, jobject self) {
    return (sw_stack *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

static char *jstr(JNIEnv *env, jstring js) {
    const char *c;
    char *r;
    if (!js) return NULL;
    c = (*env)->GetStringUTFChars(env, js, NULL);
    r = dup_str(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return r;
}

static jstring to_jstring(JNIEnv *env, sw_stack *s, char **field) {
    jstring r;
    pthread_mutex_lock(&s->lock);
    r = *field ? (*env)->NewStringUTF(env, *field) : NULL;
    pthread_mutex_unlock(&s->lock);
    return r;
}

static char *conf_string(JNIEnv *env, jobject conf, jclass cls, const char *name) {
    jfieldID f = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    jstring v = (jstring) (*env)->GetObjectField(env, conf, f);
    char *r = jstr(env, v);
    if (v) (*env)->DeleteLocalRef(env, v);
    return r;
}

static jboolean conf_bool(JNIEnv *env, jobject conf, jclass cls, const char *name) {
    return (*env)->GetBooleanField(env, conf, (*env)->GetFieldID(env, cls, name, "Z"));
}

static jint conf_int(JNIEnv *env, jobject conf, jclass cls, const char *name) {
    return (*env)->GetIntField(env, conf, (*env)->GetFieldID(env, cls, name, "I"));
}

/* Every "number@fqdn" entry of a comma-separated SW list; group entries carry no '@'. */
static void post_for_contacts(sw_stack *s, const char *list, const char *event_name) {
    char *copy, *tok, *save = NULL;
    if (is_empty(list)) return;
    copy = strdup(list);
    for (tok = strtok_r(copy, ",", &save); tok; tok = strtok_r(NULL, ",", &save)) {
        while (*tok == ' ') tok++;
        if (strchr(tok, '@')) {
            char *content = json_field("Contact", tok);
            post(s, EV_HANDLE, event_name, content);
            free(content);
        }
    }
    free(copy);
}

/* Called with the lock held: the session's group and type become current, the former ones previous. */
static void enter_group(sw_stack *s, const char *group, const char *type) {
    char *g = dup_str(group), *t = dup_str(type);
    set_str(&s->previous_group_id, s->current_group_id);
    set_str(&s->current_group_id, g);
    if (!is_empty(g)) set_str(&s->group_id, g);
    set_str(&s->previous_type, s->current_type);
    set_str(&s->current_type, t);
    if (!is_empty(t)) set_str(&s->type, t);
    free(g);
    free(t);
}

static void leave_session(sw_stack *s) {
    s->running = 0;
    s->reconnecting = 0;
    s->muted = 0;
    s->on_hold = 0;
    s->floor_held = 0;
    enter_group(s, NULL, NULL);
}

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* ---- static natives ---- */
JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_setUserAgentPrefix(JNIEnv *env, jclass cls, jstring prefix) {
    char *p = jstr(env, prefix);
    (void) cls;
    pthread_mutex_lock(&g_lock);
    free(g_user_agent);
    g_user_agent = p;
    pthread_mutex_unlock(&g_lock);
    log_msg(3, "user agent prefix: %s", p ? p : "");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_setLogLevel(JNIEnv *env, jclass cls, jint level) {
    (void) env; (void) cls;
    if ((level < 0 || level > 5) && level != 99) return JNI_FALSE;
    g_log_level = level;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dormeren_smartms_voip_Stack_setConfigurationValue(JNIEnv *env, jclass cls, jstring key, jstring value) {
    char *k = jstr(env, key), *v = jstr(env, value);
    conf_entry *e;
    (void) cls;
    if (!k) { free(v); return; }
    pthread_mutex_lock(&g_lock);
    for (e = g_conf; e && strcmp(e->key, k) != 0; e = e->next) {}
    if (e) { free(k); free(e->value); e->value = v; }
    else { e = calloc(1, sizeof *e); e->key = k; e->value = v; e->next = g_conf; g_conf = e; }
    pthread_mutex_unlock(&g_lock);
    log_msg(1, "configuration %s", e->key);
}

/* ---- life cycle ---- */
JNIEXPORT void JNICALL Java_com_dormeren_smartms_voip_Stack_init(JNIEnv *env, jobject self) {
    sw_stack *s = calloc(1, sizeof *s);
    pthread_mutex_init(&s->lock, NULL);
    pthread_cond_init(&s->cond, NULL);
    s->network_up = 1;
    if (pthread_create(&s->thread, NULL, event_loop, s) != 0) {
        pthread_cond_destroy(&s->cond);
        pthread_mutex_destroy(&s->lock);
        free(s);
        return;
    }
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) s);
}

JNIEXPORT void JNICALL Java_com_dormeren_smartms_voip_Stack_destroy(JNIEnv *env, jobject self) {
    sw_stack *s = get_stack(env, self);
    if (!s) return;
    (*env)->SetLongField(env, self, handle_field(env, self), 0);
    pthread_mutex_lock(&s->lock);
    s->quit = 1;
    pthread_cond_signal(&s->cond);
    pthread_mutex_unlock(&s->lock);
    pthread_join(s->thread, NULL);
    while (s->head) { event *e = s->head; s->head = e->next; free(e->a); free(e->b); free(e); }
    if (s->handler) (*env)->DeleteGlobalRef(env, s->handler);
    free(s->local_id); free(s->session_id); free(s->msisdn); free(s->sw_to); free(s->sw_out); free(s->media);
    free(s->group_id); free(s->current_group_id); free(s->previous_group_id);
    free(s->type); free(s->current_type); free(s->previous_type);
    pthread_cond_destroy(&s->cond);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_setEventHandler(JNIEnv *env, jobject self, jobject handler) {
    sw_stack *s = get_stack(env, self);
    jobject ref = handler ? (*env)->NewGlobalRef(env, handler) : NULL;
    if (!s) return JNI_FALSE;
    pthread_mutex_lock(&s->lock);
    if (s->handler) (*env)->DeleteGlobalRef(env, s->handler);
    s->handler = ref;
    pthread_mutex_unlock(&s->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_clearEventHandler(JNIEnv *env, jobject self) {
    return Java_com_dormeren_smartms_voip_Stack_setEventHandler(env, self, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_setLocalId(JNIEnv *env, jobject self, jstring id) {
    sw_stack *s = get_stack(env, self);
    char *v = jstr(env, id);
    if (!s) { free(v); return JNI_FALSE; }
    pthread_mutex_lock(&s->lock);
    free(s->local_id);
    s->local_id = v;
    pthread_mutex_unlock(&s->lock);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_dormeren_smartms_voip_Stack_getLocalId(JNIEnv *env, jobject self) {
    sw_stack *s = get_stack(env, self);
    return s ? to_jstring(env, s, &s->local_id) : NULL;
}

/* ---- sessions ---- */
JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_start(JNIEnv *env, jobject self, jobject conf) {
    sw_stack *s = get_stack(env, self);
    char *session_id = NULL, *to = NULL, *msisdn = NULL, *sw_to = NULL, *sw_out = NULL, *type = NULL,
         *media = NULL, *group = NULL, *local_id = NULL, *remote_ip = NULL;
    int auto_reconnect = 0, remote_port = 0;
    jboolean ok = JNI_FALSE;
    if (!s) return JNI_FALSE;
    if (conf) {
        jclass cls = (*env)->GetObjectClass(env, conf);
        session_id = conf_string(env, conf, cls, "sessionId");
        to = conf_string(env, conf, cls, "to");
        msisdn = conf_string(env, conf, cls, "subscriberMsisdn");
        sw_to = conf_string(env, conf, cls, "swTo");
        sw_out = conf_string(env, conf, cls, "swOut");
        type = conf_string(env, conf, cls, "sessionType");
        media = conf_string(env, conf, cls, "sessionMedia");
        group = conf_string(env, conf, cls, "sessionGroupId");
        local_id = conf_string(env, conf, cls, "localId");
        remote_ip = conf_string(env, conf, cls, "remoteIp");
        remote_port = conf_int(env, conf, cls, "remotePort");
        auto_reconnect = conf_bool(env, conf, cls, "autoReconnect");
        (*env)->DeleteLocalRef(env, cls);
    }
    pthread_mutex_lock(&s->lock);
    if (!s->running && (conf || !is_empty(s->session_id) || !is_empty(s->sw_to))) {
        if (conf) {
            if (is_empty(session_id)) {
                /* a new outgoing session: the engine names it */
                struct timeval tv;
                char id[96];
                gettimeofday(&tv, NULL);
                snprintf(id, sizeof id, "%s-%ld%03ld-%lu", is_empty(msisdn) ? "session" : msisdn,
                         (long) tv.tv_sec, (long) (tv.tv_usec / 1000), ++g_session_counter);
                set_str(&session_id, id);
            }
            set_str(&s->session_id, session_id);
            set_str(&s->msisdn, msisdn);
            set_str(&s->sw_to, sw_to);
            set_str(&s->sw_out, sw_out);
            set_str(&s->media, media);
            if (local_id) set_str(&s->local_id, local_id);
            s->auto_reconnect = auto_reconnect;
            enter_group(s, group, type);
        } else {
            enter_group(s, s->group_id, s->type);
        }
        log_msg(3, "start %s via %s@%s:%d", s->session_id, to ? to : "", remote_ip ? remote_ip : "", remote_port);
        if (!s->network_up) {
            post(s, EV_STOPPED, STOP_STATUS_DISCONNECT, "");
            leave_session(s);
        } else {
            s->running = 1;
            post(s, EV_STARTED, STATUS_SUCCESS, s->session_id);
            post_for_contacts(s, s->sw_to, "ParticipantJoined");
            ok = JNI_TRUE;
        }
    }
    pthread_mutex_unlock(&s->lock);
    free(session_id); free(to); free(msisdn); free(sw_to); free(sw_out); free(type);
    free(media); free(group); free(local_id); free(remote_ip);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_stop(JNIEnv *env, jobject self, jint hint) {
    sw_stack *s = get_stack(env, self);
    jboolean ok = JNI_FALSE;
    if (!s) return JNI_FALSE;
    pthread_mutex_lock(&s->lock);
    if (s->running) {
        log_msg(3, "stop %s (hint %d)", s->session_id ? s->session_id : "", (int) hint);
        leave_session(s);
        post(s, EV_STOPPED, STOP_STATUS_SUCCESS, "");
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&s->lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_isRunning(JNIEnv *env, jobject self) {
    sw_stack *s = get_stack(env, self);
    jboolean r;
    if (!s) return JNI_FALSE;
    pthread_mutex_lock(&s->lock);
    r = s->running ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&s->lock);
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_isSessionAlive(JNIEnv *env, jobject self, jobject conf) {
    sw_stack *s = get_stack(env, self);
    char *session_id, *type, *media, *group;
    jclass cls;
    jboolean ok = JNI_FALSE;
    if (!s || !conf) return JNI_FALSE;
    cls = (*env)->GetObjectClass(env, conf);
    session_id = conf_string(env, conf, cls, "sessionId");
    type = conf_string(env, conf, cls, "sessionType");
    media = conf_string(env, conf, cls, "sessionMedia");
    group = conf_string(env, conf, cls, "sessionGroupId");
    (*env)->DeleteLocalRef(env, cls);
    pthread_mutex_lock(&s->lock);
    if (!is_empty(session_id) && s->network_up) {
        set_str(&s->session_id, session_id);
        if (!is_empty(type)) set_str(&s->type, type);
        if (!is_empty(media)) set_str(&s->media, media);
        if (!is_empty(group)) set_str(&s->group_id, group);
        post(s, EV_ALIVE, ALIVE_OK, session_id);
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&s->lock);
    free(session_id); free(type); free(media); free(group);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_inviteNewParticipants(JNIEnv *env, jobject self, jstring to, jstring group) {
    sw_stack *s = get_stack(env, self);
    char *list = jstr(env, to), *gid = jstr(env, group);
    jboolean ok = JNI_FALSE;
    if (!s) { free(list); free(gid); return JNI_FALSE; }
    pthread_mutex_lock(&s->lock);
    if (s->running && !is_empty(list)) {
        sbuf contacts = { 0 }, all = { 0 }, content = { 0 };
        char *copy = strdup(list), *tok, *save = NULL;
        for (tok = strtok_r(copy, ",", &save); tok; tok = strtok_r(NULL, ",", &save)) {
            while (*tok == ' ') tok++;
            if (all.len) sb_str(&all, ",");
            sb_json(&all, tok);
            if (strchr(tok, '@')) { if (contacts.len) sb_str(&contacts, ","); sb_json(&contacts, tok); }
        }
        free(copy);
        sb_str(&content, "{\"Contacts\":[");
        if (contacts.len) sb_str(&content, contacts.buf);
        sb_str(&content, "],\"SessionGroupId\":");
        sb_json(&content, gid ? gid : "");
        sb_str(&content, ",\"GroupAddedUsers\":[");
        if (all.len) sb_str(&content, all.buf);
        sb_str(&content, "]}");
        if (!is_empty(gid)) enter_group(s, gid, s->current_type);
        if (is_empty(s->sw_to)) set_str(&s->sw_to, list);
        else {
            sbuf joined = { 0 };
            sb_str(&joined, s->sw_to); sb_str(&joined, ","); sb_str(&joined, list);
            free(s->sw_to);
            s->sw_to = joined.buf;
        }
        post(s, EV_HANDLE, "ParticipantInvited", content.buf);
        post_for_contacts(s, list, "ParticipantJoined");
        free(contacts.buf); free(all.buf); free(content.buf);
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&s->lock);
    free(list); free(gid);
    return ok;
}

/* Network loss: a session that reconnects by itself reports it and waits; any other one ends. */
JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_notifyNetworkStatus(JNIEnv *env, jobject self, jboolean available) {
    sw_stack *s = get_stack(env, self);
    if (!s) return JNI_FALSE;
    pthread_mutex_lock(&s->lock);
    if (!available && s->network_up) {
        s->network_up = 0;
        if (s->running && s->auto_reconnect) {
            s->reconnecting = 1;
            s->floor_held = 0;
            post(s, EV_HANDLE, EVENT_RECONNECTING, "");
        } else if (s->running) {
            leave_session(s);
            post(s, EV_STOPPED, STOP_STATUS_DISCONNECT, "");
        }
    } else if (available && !s->network_up) {
        s->network_up = 1;
        if (s->running && s->reconnecting) {
            s->reconnecting = 0;
            post(s, EV_STARTED, STATUS_SUCCESS, s->session_id);
            post_for_contacts(s, s->sw_to, "ParticipantJoined");
        }
    }
    pthread_mutex_unlock(&s->lock);
    return JNI_TRUE;
}

/* ---- in-session controls ---- */
static jboolean set_flag(JNIEnv *env, jobject self, size_t offset, int value) {
    sw_stack *s = get_stack(env, self);
    jboolean ok = JNI_FALSE;
    if (!s) return JNI_FALSE;
    pthread_mutex_lock(&s->lock);
    if (s->running) {
        *(int *) ((char *) s + offset) = value;
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&s->lock);
    return ok;
}

static jboolean get_flag(JNIEnv *env, jobject self, size_t offset) {
    sw_stack *s = get_stack(env, self);
    jboolean r;
    if (!s) return JNI_FALSE;
    pthread_mutex_lock(&s->lock);
    r = *(int *) ((char *) s + offset) ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&s->lock);
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_isMuted(JNIEnv *env, jobject self) { return get_flag(env, self, offsetof(sw_stack, muted)); }
JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_mute(JNIEnv *env, jobject self) { return set_flag(env, self, offsetof(sw_stack, muted), 1); }
JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_unmute(JNIEnv *env, jobject self) { return set_flag(env, self, offsetof(sw_stack, muted), 0); }
JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_isOnHold(JNIEnv *env, jobject self) { return get_flag(env, self, offsetof(sw_stack, on_hold)); }
JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_putOnHold(JNIEnv *env, jobject self) { return set_flag(env, self, offsetof(sw_stack, on_hold), 1); }
JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_resume(JNIEnv *env, jobject self) { return set_flag(env, self, offsetof(sw_stack, on_hold), 0); }

/* Walkie-talkie floor: granted while the session runs and the floor is free; released back to idle. */
JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_requestMediaBurst(JNIEnv *env, jobject self) {
    sw_stack *s = get_stack(env, self);
    jboolean ok = JNI_FALSE;
    if (!s) return JNI_FALSE;
    pthread_mutex_lock(&s->lock);
    if (s->running && !s->reconnecting && !s->on_hold && !s->floor_held) {
        char *owner = json_field("FloorOwner", s->msisdn ? s->msisdn : "");
        s->floor_held = 1;
        post(s, EV_HANDLE, "SW_SIP_EVENT_MEDIABURST_REQUEST_OK", owner);
        free(owner);
        ok = JNI_TRUE;
    } else if (s->running) {
        post(s, EV_HANDLE, "SW_SIP_EVENT_MEDIABURST_REQUEST_FAIL", "{\"error\":\"BURST_DENIED_INTERNAL_ERROR\"}");
    }
    pthread_mutex_unlock(&s->lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_dormeren_smartms_voip_Stack_releaseMediaBurst(JNIEnv *env, jobject self) {
    sw_stack *s = get_stack(env, self);
    jboolean ok = JNI_FALSE;
    if (!s) return JNI_FALSE;
    pthread_mutex_lock(&s->lock);
    if (s->running && s->floor_held) {
        s->floor_held = 0;
        post(s, EV_HANDLE, "SW_SIP_EVENT_MEDIABURST_RELEASE_OK", "");
        post(s, EV_HANDLE, "MediaBurstIdle", "");
        ok = JNI_TRUE;
    } else if (s->running) {
        post(s, EV_HANDLE, "SW_SIP_EVENT_MEDIABURST_RELEASE_FAIL", "{\"error\":\"BURST_FLOOR_ALREADY_IDLE\"}");
    }
    pthread_mutex_unlock(&s->lock);
    return ok;
}

/* ---- getters ---- */
#define GETTER(name, field) \
    JNIEXPORT jstring JNICALL Java_com_dormeren_smartms_voip_Stack_##name(JNIEnv *env, jobject self) { \
        sw_stack *s = get_stack(env, self); \
        return s ? to_jstring(env, s, &s->field) : NULL; \
    }

GETTER(getSessionId, session_id)
GETTER(getGroupId, group_id)
GETTER(getCurrentGroupId, current_group_id)
GETTER(getPreviousGroupId, previous_group_id)
GETTER(getCurrentType, current_type)
GETTER(getType, type)
GETTER(getPreviousType, previous_type)
GETTER(getMedia, media)
GETTER(getSwOut, sw_out)
GETTER(getSwTo, sw_to)

/* 0 (no link) to 5 (best): without media to measure, a running session on a live network rates 5. */
JNIEXPORT jint JNICALL Java_com_dormeren_smartms_voip_Stack_getQosIndicator(JNIEnv *env, jobject self) {
    sw_stack *s = get_stack(env, self);
    jint q;
    if (!s) return 0;
    pthread_mutex_lock(&s->lock);
    q = (s->running && s->network_up && !s->reconnecting) ? 5 : 0;
    pthread_mutex_unlock(&s->lock);
    return q;
}
