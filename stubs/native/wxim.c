/*
 * Stand-in for libwxim.so, the push SDK's native library (it holds the TCMS push protocol), which
 * no registry serves. It implements the JNI methods of com.alibaba.tcms.service.TCMPush, keeps its
 * state in memory, answers each call from its arguments and connects to nothing:
 * - register derives a device id from the device facts it is given, and the device's key from
 *   the id; auth accepts exactly that pair while the channel is started;
 * - getClientId derives the client id from the app key and the signed-in device; tags, aliases
 *   and the push switch are stored per app key (or client id);
 * - status and heartbeat interval are kept as set, the heartbeat's remaining time counts down
 *   from the last heartbeat, and server time is this machine's clock;
 * - start sets the channel online and calls the listener back with that status (onStatus(1, ..)).
 * Codes: 0 done, -1 channel not online or not signed in, 1 bad or unknown argument, 201 device
 * not known (TCMPushIO then drops its cached device).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/time.h>

#define STATUS_OFFLINE 0
#define STATUS_ONLINE 1
#define CODE_OK 0
#define CODE_NOT_SIGNED_IN (-1)
#define CODE_BAD_ARGUMENT 1
#define CODE_INVALID_DEVICE 201
#define TEXT 160
#define MAX_APPS 32
#define MAX_NAMES 32

struct names {
	char items[MAX_NAMES][TEXT];
	int count;
};

struct app {
	char app_key[TEXT];
	char client_id[TEXT];
	int push_enabled;
	struct names tags;
	struct names aliases;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject listener;
static int instances;
static int status = STATUS_OFFLINE;
static int signed_in;
static char device_id[TEXT];
static int heartbeat_interval;
static char heartbeat_network[TEXT];
static int64_t last_heartbeat_ms;
static int debug_level;
static int monitoring;
static long receipts;
static struct app apps[MAX_APPS];
static int app_count;

static int64_t now_ms(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (int64_t) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* 64-bit FNV-1a of text, as 16 hex digits */
static void hash_hex(const char *text, char *out) {
	uint64_t h = 14695981039346656037ULL;
	for (const unsigned char *p = (const unsigned char *) text; *p; p++) {
		h ^= *p;
		h *= 1099511628211ULL;
	}
	snprintf(out, 17, "%016llx", (unsigned long long) h);
}

static void device_key(const char *id, char *out) {
	char text[TEXT + 16];
	snprintf(text, sizeof(text), "device-key:%s", id);
	hash_hex(text, out);
}

/* the Java string as UTF-8 text ("" for null), cut to size */
static void text_of(JNIEnv *env, jstring s, char *out, size_t size) {
	out[0] = 0;
	if (s == NULL) {
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars != NULL) {
		snprintf(out, size, "%s", chars);
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
}

static void map_text(JNIEnv *env, jobject map, const char *key, char *out, size_t size) {
	out[0] = 0;
	if (map == NULL) {
		return;
	}
	jclass map_class = (*env)->FindClass(env, "java/util/Map");
	jmethodID get = (*env)->GetMethodID(env, map_class, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
	jstring jkey = (*env)->NewStringUTF(env, key);
	jobject value = (*env)->CallObjectMethod(env, map, get, jkey);
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	if (value != NULL && (*env)->IsInstanceOf(env, value, string_class)) {
		text_of(env, (jstring) value, out, size);
	}
	(*env)->DeleteLocalRef(env, value);
	(*env)->DeleteLocalRef(env, jkey);
	(*env)->DeleteLocalRef(env, string_class);
	(*env)->DeleteLocalRef(env, map_class);
}

static void append(JNIEnv *env, jobject buffer, const char *text) {
	if (buffer == NULL) {
		return;
	}
	jclass cls = (*env)->GetObjectClass(env, buffer);
	jmethodID m = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	jstring s = (*env)->NewStringUTF(env, text);
	jobject self = (*env)->CallObjectMethod(env, buffer, m, s);
	(*env)->DeleteLocalRef(env, self);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, cls);
}

/* the app whose key or client id is key (NULL if none); call with lock held */
static struct app *find_app(const char *key) {
	for (int i = 0; i < app_count; i++) {
		if (strcmp(apps[i].app_key, key) == 0 || (apps[i].client_id[0] && strcmp(apps[i].client_id, key) == 0)) {
			return &apps[i];
		}
	}
	return NULL;
}

/* the app of app_key, added (push on) if new; NULL when full; call with lock held */
static struct app *app_of(const char *app_key) {
	struct app *app = find_app(app_key);
	if (app == NULL && app_count < MAX_APPS) {
		app = &apps[app_count++];
		memset(app, 0, sizeof(*app));
		snprintf(app->app_key, sizeof(app->app_key), "%s", app_key);
		app->push_enabled = 1;
	}
	return app;
}

static int names_add(struct names *names, const char *name) {
	for (int i = 0; i < names->count; i++) {
		if (strcmp(names->items[i], name) == 0) {
			return CODE_OK;
		}
	}
	if (names->count == MAX_NAMES) {
		return CODE_BAD_ARGUMENT;
	}
	snprintf(names->items[names->count++], TEXT, "%s", name);
	return CODE_OK;
}

static int names_remove(struct names *names, const char *name) {
	for (int i = 0; i < names->count; i++) {
		if (strcmp(names->items[i], name) == 0) {
			names->count--;
			memmove(names->items[i], names->items[i + 1], (size_t) (names->count - i) * TEXT);
			return CODE_OK;
		}
	}
	return CODE_OK;
}

/* adds (add != 0) or removes name in the tags (tags != 0) or aliases of app_key */
static int edit_names(JNIEnv *env, jstring app_key, jstring name, int tags, int add) {
	char key[TEXT], value[TEXT];
	text_of(env, app_key, key, sizeof(key));
	text_of(env, name, value, sizeof(value));
	pthread_mutex_lock(&lock);
	int code;
	struct app *app;
	if (!signed_in) {
		code = CODE_NOT_SIGNED_IN;
	} else if (!key[0] || !value[0] || (app = app_of(key)) == NULL) {
		code = CODE_BAD_ARGUMENT;
	} else {
		struct names *names = tags ? &app->tags : &app->aliases;
		code = add ? names_add(names, value) : names_remove(names, value);
	}
	pthread_mutex_unlock(&lock);
	return code;
}

JNIEXPORT void JNICALL Java_com_alibaba_tcms_service_TCMPush_init(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	instances++;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alibaba_tcms_service_TCMPush_uninit(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	instances--;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alibaba_tcms_service_TCMPush_setListener(JNIEnv *env, jobject self, jobject l) {
	jobject global = l == NULL ? NULL : (*env)->NewGlobalRef(env, l);
	pthread_mutex_lock(&lock);
	jobject old = listener;
	listener = global;
	pthread_mutex_unlock(&lock);
	if (old != NULL) {
		(*env)->DeleteGlobalRef(env, old);
	}
}

/* TCMPushIO.startPush passes allot url, address list, default address, device id, app key */
JNIEXPORT void JNICALL Java_com_alibaba_tcms_service_TCMPush_start(JNIEnv *env, jobject self, jstring allot_url,
		jstring ips, jstring default_ip, jstring device, jstring app_key) {
	pthread_mutex_lock(&lock);
	status = STATUS_ONLINE;
	last_heartbeat_ms = now_ms();
	jobject l = listener == NULL ? NULL : (*env)->NewLocalRef(env, listener);
	pthread_mutex_unlock(&lock);
	if (l == NULL) {
		return;
	}
	jclass cls = (*env)->GetObjectClass(env, l);
	jmethodID on_status = (*env)->GetMethodID(env, cls, "onStatus", "(ILjava/lang/String;)V");
	if (on_status != NULL) {
		(*env)->CallVoidMethod(env, l, on_status, (jint) STATUS_ONLINE, device);
	}
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteLocalRef(env, l);
}

JNIEXPORT void JNICALL Java_com_alibaba_tcms_service_TCMPush_stop(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	status = STATUS_OFFLINE;
	signed_in = 0;
	pthread_mutex_unlock(&lock);
}

/* TCMPushIO.loginWithSyncSeq passes the device facts, device id, device key and app key */
JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_auth(JNIEnv *env, jobject self, jobject params,
		jstring device, jstring key, jstring app_key) {
	char id[TEXT], given_key[TEXT], expected[17];
	text_of(env, device, id, sizeof(id));
	text_of(env, key, given_key, sizeof(given_key));
	device_key(id, expected);
	pthread_mutex_lock(&lock);
	int code;
	if (status != STATUS_ONLINE) {
		code = CODE_NOT_SIGNED_IN;
	} else if (!id[0] || strcmp(given_key, expected) != 0) {
		code = CODE_INVALID_DEVICE;
	} else {
		signed_in = 1;
		snprintf(device_id, sizeof(device_id), "%s", id);
		code = CODE_OK;
	}
	pthread_mutex_unlock(&lock);
	return code;
}

JNIEXPORT void JNICALL Java_com_alibaba_tcms_service_TCMPush_setHeartbeatInterval(JNIEnv *env, jobject self,
		jstring network, jint interval, jboolean force) {
	char name[TEXT];
	text_of(env, network, name, sizeof(name));
	pthread_mutex_lock(&lock);
	heartbeat_interval = interval;
	snprintf(heartbeat_network, sizeof(heartbeat_network), "%s", name);
	last_heartbeat_ms = now_ms();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_getHeartbeatInterval(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	int interval = heartbeat_interval;
	pthread_mutex_unlock(&lock);
	return interval;
}

/* the callers pass the app key (an app's client id works as well) */
JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_unregClientId(JNIEnv *env, jobject self, jstring client) {
	char key[TEXT];
	text_of(env, client, key, sizeof(key));
	pthread_mutex_lock(&lock);
	int code;
	struct app *app;
	if (!signed_in) {
		code = CODE_NOT_SIGNED_IN;
	} else if (!key[0] || (app = find_app(key)) == NULL) {
		code = CODE_BAD_ARGUMENT;
	} else {
		*app = apps[--app_count];
		code = CODE_OK;
	}
	pthread_mutex_unlock(&lock);
	return code;
}

JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_getClientId(JNIEnv *env, jobject self, jstring app_id,
		jstring app_secret, jobject out) {
	char key[TEXT], text[2 * TEXT + 2], id[17];
	text_of(env, app_id, key, sizeof(key));
	pthread_mutex_lock(&lock);
	int code;
	struct app *app;
	if (!signed_in) {
		code = CODE_NOT_SIGNED_IN;
	} else if (!key[0] || (app = app_of(key)) == NULL) {
		code = CODE_BAD_ARGUMENT;
	} else {
		snprintf(text, sizeof(text), "%s@%s", key, device_id);
		hash_hex(text, id);
		snprintf(app->client_id, sizeof(app->client_id), "%s", id);
		code = CODE_OK;
	}
	pthread_mutex_unlock(&lock);
	if (code == CODE_OK) {
		append(env, out, id);
	}
	return code;
}

/* TCMPushIO.getDeviceId passes the device facts and two buffers for the device id and key */
JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_register(JNIEnv *env, jobject self, jobject params,
		jobject out_id, jobject out_key) {
	static const char *facts[] = { "imei", "imsi", "sn", "androidid", "mac", "model", "brand", "cpuid" };
	char all[8 * (TEXT + 1) + 1] = "", value[TEXT], id[17], key[17];
	for (size_t i = 0; i < sizeof(facts) / sizeof(facts[0]); i++) {
		map_text(env, params, facts[i], value, sizeof(value));
		strcat(all, value);
		strcat(all, "|");
	}
	hash_hex(all, id);
	device_key(id, key);
	append(env, out_id, id);
	append(env, out_key, key);
	return CODE_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_bindAlias(JNIEnv *env, jobject self, jstring app_key,
		jstring alias) {
	return edit_names(env, app_key, alias, 0, 1);
}

JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_unbindAlias(JNIEnv *env, jobject self, jstring app_key,
		jstring alias) {
	return edit_names(env, app_key, alias, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_setTag(JNIEnv *env, jobject self, jstring app_key,
		jstring tag) {
	return edit_names(env, app_key, tag, 1, 1);
}

JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_unsetTag(JNIEnv *env, jobject self, jstring app_key,
		jstring tag) {
	return edit_names(env, app_key, tag, 1, 0);
}

JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_getStatus(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	int current = status;
	pthread_mutex_unlock(&lock);
	return current;
}

/* TCMPushIO.enableMsgPush passes the client id (an app key works as well) and 1 or 0 */
JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_enableMsgPush(JNIEnv *env, jobject self, jstring client,
		jint value) {
	char key[TEXT];
	text_of(env, client, key, sizeof(key));
	pthread_mutex_lock(&lock);
	int code;
	struct app *app;
	if (!signed_in) {
		code = CODE_NOT_SIGNED_IN;
	} else if (!key[0] || (app = find_app(key)) == NULL) {
		code = CODE_BAD_ARGUMENT;
	} else {
		app->push_enabled = value != 0;
		code = CODE_OK;
	}
	pthread_mutex_unlock(&lock);
	return code;
}

JNIEXPORT void JNICALL Java_com_alibaba_tcms_service_TCMPush_sendHeartbeat(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	if (status == STATUS_ONLINE) {
		last_heartbeat_ms = now_ms();
	}
	pthread_mutex_unlock(&lock);
}

/* seconds until the next heartbeat is due (negative when overdue), 0 while no interval is set */
JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_getHeartRemainTime(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	int remain = heartbeat_interval <= 0 ? 0
			: heartbeat_interval - (int) ((now_ms() - last_heartbeat_ms) / 1000);
	pthread_mutex_unlock(&lock);
	return remain;
}

JNIEXPORT jint JNICALL Java_com_alibaba_tcms_service_TCMPush_report(JNIEnv *env, jobject self, jstring app_id,
		jint count, jstring msg_ids) {
	pthread_mutex_lock(&lock);
	int code = signed_in ? CODE_OK : CODE_NOT_SIGNED_IN;
	if (signed_in) {
		receipts += count;
	}
	pthread_mutex_unlock(&lock);
	return code;
}

JNIEXPORT void JNICALL Java_com_alibaba_tcms_service_TCMPush_setDebug(JNIEnv *env, jclass cls, jint level) {
	pthread_mutex_lock(&lock);
	debug_level = level;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_com_alibaba_tcms_service_TCMPush_getServerTime(JNIEnv *env, jobject self) {
	return (jlong) now_ms();
}

JNIEXPORT void JNICALL Java_com_alibaba_tcms_service_TCMPush_startMonitor(JNIEnv *env, jobject self, jstring path) {
	pthread_mutex_lock(&lock);
	monitoring = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alibaba_tcms_service_TCMPush_stopMonitor(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	monitoring = 0;
	pthread_mutex_unlock(&lock);
}
