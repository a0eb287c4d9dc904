/*
 * Stand-in for libFacePaintSDK.so, the face tracking and painting engine behind
 * com.ellerix.facepaintsdk (FacePaintSDKJavaJNI and ImageUtils). It tracks no face and paints
 * nothing: Process turns the camera frame into the BGRX8888 output image, measures times and
 * rates, and reports through the callbacks. Only the natives that FacePaintManager,
 * FacePaintManagerInternal, the callback classes and ImageUtils reach are implemented.
 *
 * Conventions: time stamps and processing times are microseconds of CLOCK_MONOTONIC; YUV is
 * BT.601 limited range; the YUV rotation natives turn clockwise by the given angle, then mirror.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNIFN(name) Java_com_ellerix_facepaintsdk_FacePaintSDKJavaJNI_##name
#define IUFN(name) Java_com_ellerix_facepaintsdk_ImageUtils_##name

#define STAND_IN_VERSION "FacePaintSDK stand-in 1.0"

/* IImage.Format, IImage.Origin and IImage.Modifiability values. */
enum { F_BGRX8888, F_RGBX8888, F_BGR888, F_RGB888, F_I8, F_I16, F_UYVY, F_YUY2, F_YVYU,
	F_NV12, F_NV21, F_YV12, F_IYUV };
enum { ORIGIN_TOP_LEFT, ORIGIN_BOTTOM_LEFT };
enum { READ_WRITE = 1 };

enum { LOG_INFO, LOG_WARNING, LOG_ERROR };

/* ---------------------------------------------------------------------------------------------
 * Plain structs behind the Java handles */

typedef struct {
	int format, width, height, origin, modifiability;
	size_t length, capacity;
	uint8_t *data;
} fp_image;

typedef struct {
	fp_image source, background;
} fp_input_frame;

/* The stand-in tracks nothing, so a point list is always empty. */
typedef struct {
	int count;
} fp_point_list;

typedef struct {
	float left, top, width, height;
} fp_rect;

typedef struct {
	fp_image source, painted;
	fp_point_list points;
	fp_rect face_box;
	int succeeded, image_number;
	int64_t time_stamp, processing_time;
} fp_output_frame;

/* Native side of a Java callback object (ICalibrationCallback, ILoggingCallback,
 * IOutputCallback). */
typedef struct {
	jobject self;
	int weak;
} fp_director;

typedef struct {
	fp_director **items;
	int count, capacity;
} director_list;

#define FPS_WINDOW 256
typedef struct {
	int64_t stamps[FPS_WINDOW];
	int next, count;
} fps_window;

typedef struct {
	pthread_mutex_t lock;
	int started, warned_stopped, low_power, calibrating, image_number;
	char *tracking_model;
	char **masks;
	int num_masks;
	director_list calibration, logging, output;
	fp_output_frame latest;
	fps_window video_fps, output_fps, paint_fps;
} fp_engine;

/* ---------------------------------------------------------------------------------------------
 * Globals cached by JNI_OnLoad and swig_module_init */

static JavaVM *g_vm;
static jclass g_jni_class;
static jmethodID g_calibration_reset, g_calibration_started, g_calibration_finished;
static jmethodID g_log[3];
static jmethodID g_frame_available;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	g_vm = vm;
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL JNIFN(swig_1module_1init)(JNIEnv *env, jclass cls)
{
	static const char *calib_sig = "(Lcom/ellerix/facepaintsdk/ICalibrationCallback;)V";
	static const char *log_sig = "(Lcom/ellerix/facepaintsdk/ILoggingCallback;Ljava/lang/String;)V";

	g_jni_class = (*env)->NewGlobalRef(env, cls);
	if (!(g_calibration_reset = (*env)->GetStaticMethodID(env, cls, "SwigDirector_ICalibrationCallback_OnCalibrationReset", calib_sig)))
		return;
	if (!(g_calibration_started = (*env)->GetStaticMethodID(env, cls, "SwigDirector_ICalibrationCallback_OnCalibrationStarted", calib_sig)))
		return;
	if (!(g_calibration_finished = (*env)->GetStaticMethodID(env, cls, "SwigDirector_ICalibrationCallback_OnCalibrationFinished", calib_sig)))
		return;
	if (!(g_log[LOG_INFO] = (*env)->GetStaticMethodID(env, cls, "SwigDirector_ILoggingCallback_LogInfo", log_sig)))
		return;
	if (!(g_log[LOG_WARNING] = (*env)->GetStaticMethodID(env, cls, "SwigDirector_ILoggingCallback_LogWarning", log_sig)))
		return;
	if (!(g_log[LOG_ERROR] = (*env)->GetStaticMethodID(env, cls, "SwigDirector_ILoggingCallback_LogError", log_sig)))
		return;
	g_frame_available = (*env)->GetStaticMethodID(env, cls, "SwigDirector_IOutputCallback_OnFrameAvailable",
			"(Lcom/ellerix/facepaintsdk/IOutputCallback;)V");
}

/* ---------------------------------------------------------------------------------------------
 * Small helpers */

static int64_t now_us(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (int64_t)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

static void fps_add(fps_window *w, int64_t t)
{
	w->stamps[w->next] = t;
	w->next = (w->next + 1) % FPS_WINDOW;
	if (w->count < FPS_WINDOW)
		w->count++;
}

/* Frames stamped within the last second. */
static double fps_rate(const fps_window *w, int64_t now)
{
	int i, n = 0;
	for (i = 0; i < w->count; i++)
		if (now - w->stamps[i] < 1000000)
			n++;
	return n;
}

static char *dup_jstring(JNIEnv *env, jstring s)
{
	const char *utf;
	char *copy;
	if (!s)
		return NULL;
	utf = (*env)->GetStringUTFChars(env, s, NULL);
	if (!utf)
		return NULL;
	copy = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, s, utf);
	return copy;
}

/* Reads the whole file; returns its size, or -1 with errno set when it cannot be read. */
static long readable_file_size(const char *path)
{
	char buf[65536];
	size_t n;
	long total = 0;
	int failed;
	FILE *f = path ? fopen(path, "rb") : NULL;
	if (!f)
		return -1;
	while ((n = fread(buf, 1, sizeof buf, f)) > 0)
		total += (long)n;
	failed = ferror(f);
	fclose(f);
	return failed ? -1 : total;
}

static int readable_dir(const char *path)
{
	DIR *d = path ? opendir(path) : NULL;
	if (!d)
		return 0;
	closedir(d);
	return 1;
}

/* ---------------------------------------------------------------------------------------------
 * Callbacks into Java */

/* The JNIEnv of the calling thread, attaching it through the cached JavaVM when it is not a Java
 * thread. */
static JNIEnv *callback_env(int *attached)
{
	JNIEnv *env = NULL;
	*attached = 0;
	if (!g_vm)
		return NULL;
	if ((*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED)
	{
		if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL) != JNI_OK)
			return NULL;
		*attached = 1;
	}
	return env;
}

static void list_add(director_list *l, fp_director *d)
{
	int i;
	for (i = 0; i < l->count; i++)
		if (l->items[i] == d)
			return;
	if (l->count == l->capacity)
	{
		int cap = l->capacity ? l->capacity * 2 : 4;
		fp_director **items = realloc(l->items, cap * sizeof *items);
		if (!items)
			return;
		l->items = items;
		l->capacity = cap;
	}
	l->items[l->count++] = d;
}

static void list_remove(director_list *l, fp_director *d)
{
	int i;
	for (i = 0; i < l->count; i++)
		if (l->items[i] == d)
		{
			memmove(&l->items[i], &l->items[i + 1], (l->count - i - 1) * sizeof *l->items);
			l->count--;
			return;
		}
}

/* Calls the SwigDirector_ method mid for every callback in the list, with message as second
 * argument when it is not NULL. The caller must not hold e->lock: the list is copied under the
 * lock, and Java is called without it. A Java exception stops the calls and stays pending for
 * the Java caller. */
static void dispatch(fp_engine *e, director_list *list, jmethodID mid, const char *message)
{
	int attached, i, n;
	jobject *targets;
	jstring jmessage = NULL;
	JNIEnv *env = callback_env(&attached);

	if (!env || !mid || (*env)->ExceptionCheck(env))
		goto done;
	pthread_mutex_lock(&e->lock);
	n = list->count;
	if ((*env)->PushLocalFrame(env, n + 4) != 0)
	{
		pthread_mutex_unlock(&e->lock);
		goto done;
	}
	targets = n ? malloc(n * sizeof *targets) : NULL;
	if (n && !targets)
		n = 0;
	for (i = 0; i < n; i++)
		targets[i] = list->items[i]->self ? (*env)->NewLocalRef(env, list->items[i]->self) : NULL;
	pthread_mutex_unlock(&e->lock);

	if (message)
		jmessage = (*env)->NewStringUTF(env, message);
	for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++)
	{
		if (!targets[i])
			continue;   /* the Java object was collected */
		if (message)
			(*env)->CallStaticVoidMethod(env, g_jni_class, mid, targets[i], jmessage);
		else
			(*env)->CallStaticVoidMethod(env, g_jni_class, mid, targets[i]);
	}
	free(targets);
	(*env)->PopLocalFrame(env, NULL);
done:
	if (attached)
	{
		if ((*env)->ExceptionCheck(env))
		{
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*g_vm)->DetachCurrentThread(g_vm);
	}
}

static void log_msg(fp_engine *e, int level, const char *fmt, ...)
{
	char buf[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	dispatch(e, &e->logging, g_log[level], buf);
}

/* ---------------------------------------------------------------------------------------------
 * Images */

/* Bytes of a w x h image in the format, 0 for an unknown format. */
static size_t format_size(int format, int w, int h)
{
	size_t px = (size_t)w * h, cw = (w + 1) / 2, ch = (h + 1) / 2;
	switch (format)
	{
	case F_BGRX8888: case F_RGBX8888: return px * 4;
	case F_BGR888: case F_RGB888: return px * 3;
	case F_I8: return px;
	case F_I16: return px * 2;
	case F_UYVY: case F_YUY2: case F_YVYU: return cw * 4 * h;
	case F_NV12: case F_NV21: case F_YV12: case F_IYUV: return px + 2 * cw * ch;
	default: return 0;
	}
}

static int image_reserve(fp_image *img, size_t n)
{
	if (n > img->capacity)
	{
		uint8_t *data = realloc(img->data, n);
		if (!data)
			return 0;
		img->data = data;
		img->capacity = n;
	}
	return 1;
}

static void image_empty(fp_image *img)
{
	img->width = img->height = 0;
	img->length = 0;
}

static void image_copy(fp_image *dst, const fp_image *src)
{
	if (!image_reserve(dst, src->length))
	{
		image_empty(dst);
		return;
	}
	if (src->length)
		memcpy(dst->data, src->data, src->length);
	dst->format = src->format;
	dst->width = src->width;
	dst->height = src->height;
	dst->origin = src->origin;
	dst->modifiability = src->modifiability;
	dst->length = src->length;
}

static uint8_t clip(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : (uint8_t)v;
}

static void yuv_to_rgb(int y, int u, int v, uint8_t *rgb)
{
	int c = 298 * (y - 16), d = u - 128, e = v - 128;
	rgb[0] = clip((c + 409 * e + 128) >> 8);
	rgb[1] = clip((c - 100 * d - 208 * e + 128) >> 8);
	rgb[2] = clip((c + 516 * d + 128) >> 8);
}

/* The R, G, B of pixel (x, y) as stored (row 0 is the first row in memory). */
static void get_rgb(const fp_image *im, int x, int y, uint8_t *rgb)
{
	const uint8_t *p = im->data;
	size_t w = im->width, h = im->height, px = w * h, cw = (w + 1) / 2, ch = (h + 1) / 2;
	size_t i = (size_t)y * w + x, c = (size_t)(y / 2) * cw + x / 2, pair = (size_t)y * cw * 4 + (x / 2) * 4;
	int luma = 0, u = 128, v = 128;

	switch (im->format)
	{
	case F_BGRX8888: rgb[0] = p[i * 4 + 2]; rgb[1] = p[i * 4 + 1]; rgb[2] = p[i * 4]; return;
	case F_RGBX8888: rgb[0] = p[i * 4]; rgb[1] = p[i * 4 + 1]; rgb[2] = p[i * 4 + 2]; return;
	case F_BGR888: rgb[0] = p[i * 3 + 2]; rgb[1] = p[i * 3 + 1]; rgb[2] = p[i * 3]; return;
	case F_RGB888: rgb[0] = p[i * 3]; rgb[1] = p[i * 3 + 1]; rgb[2] = p[i * 3 + 2]; return;
	case F_I8: rgb[0] = rgb[1] = rgb[2] = p[i]; return;
	case F_I16: rgb[0] = rgb[1] = rgb[2] = p[i * 2 + 1]; return;   /* little-endian, high byte */
	case F_YUY2: luma = p[pair + (x & 1) * 2]; u = p[pair + 1]; v = p[pair + 3]; break;
	case F_YVYU: luma = p[pair + (x & 1) * 2]; v = p[pair + 1]; u = p[pair + 3]; break;
	case F_UYVY: luma = p[pair + 1 + (x & 1) * 2]; u = p[pair]; v = p[pair + 2]; break;
	case F_NV12: luma = p[i]; u = p[px + c * 2]; v = p[px + c * 2 + 1]; break;
	case F_NV21: luma = p[i]; v = p[px + c * 2]; u = p[px + c * 2 + 1]; break;
	case F_YV12: luma = p[i]; v = p[px + c]; u = p[px + cw * ch + c]; break;
	case F_IYUV: luma = p[i]; u = p[px + c]; v = p[px + cw * ch + c]; break;
	}
	yuv_to_rgb(luma, u, v, rgb);
}

/* Writes one pixel in an RGB-family or intensity format; returns 0 for formats it cannot
 * write. */
static int put_rgb(uint8_t *p, int format, size_t i, const uint8_t *rgb)
{
	switch (format)
	{
	case F_BGRX8888: p[i * 4] = rgb[2]; p[i * 4 + 1] = rgb[1]; p[i * 4 + 2] = rgb[0]; p[i * 4 + 3] = 255; return 1;
	case F_RGBX8888: p[i * 4] = rgb[0]; p[i * 4 + 1] = rgb[1]; p[i * 4 + 2] = rgb[2]; p[i * 4 + 3] = 255; return 1;
	case F_BGR888: p[i * 3] = rgb[2]; p[i * 3 + 1] = rgb[1]; p[i * 3 + 2] = rgb[0]; return 1;
	case F_RGB888: p[i * 3] = rgb[0]; p[i * 3 + 1] = rgb[1]; p[i * 3 + 2] = rgb[2]; return 1;
	case F_I8: p[i] = (uint8_t)((77 * rgb[0] + 150 * rgb[1] + 29 * rgb[2] + 128) >> 8); return 1;
	default: return 0;
	}
}

static int writable_format(int format)
{
	return format >= F_BGRX8888 && format <= F_I8;
}

/* Converts src into dst in the target format; with top_left the rows of a BottomLeft source are
 * turned so dst starts with the top row. dst is left empty when src is empty or a format is
 * unknown. */
static void image_convert(fp_image *dst, const fp_image *src, int format, int top_left)
{
	int x, y, flip = top_left && src->origin == ORIGIN_BOTTOM_LEFT;
	size_t n = format_size(format, src->width, src->height);
	uint8_t rgb[3];

	if (!src->length || !format_size(src->format, 1, 1) || !writable_format(format) || !image_reserve(dst, n))
	{
		image_empty(dst);
		return;
	}
	for (y = 0; y < src->height; y++)
		for (x = 0; x < src->width; x++)
		{
			get_rgb(src, x, flip ? src->height - 1 - y : y, rgb);
			put_rgb(dst->data, format, (size_t)y * src->width + x, rgb);
		}
	dst->format = format;
	dst->width = src->width;
	dst->height = src->height;
	dst->origin = flip ? ORIGIN_TOP_LEFT : src->origin;
	dst->length = n;
}

/* Binary PGM (P5, to Intensity8) and PPM (P6, to RGB888) with a maximum value up to 255. */
static int pnm_number(FILE *f)
{
	int c, v = 0, digits = 0;
	while ((c = fgetc(f)) != EOF)
	{
		if (c == '#')
			while ((c = fgetc(f)) != EOF && c != '\n')
				;
		else if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
			break;
	}
	while (c >= '0' && c <= '9' && v < 1000000)
	{
		v = v * 10 + (c - '0');
		digits++;
		c = fgetc(f);
	}
	return digits ? v : -1;   /* the single whitespace after the number is consumed */
}

static int read_pnm(const char *path, fp_image *img)
{
	char magic[2];
	int w, h, maxval, format;
	size_t n;
	FILE *f = path ? fopen(path, "rb") : NULL;
	if (!f)
		return 0;
	if (fread(magic, 1, 2, f) != 2 || magic[0] != 'P' || (magic[1] != '5' && magic[1] != '6'))
		goto fail;
	format = magic[1] == '5' ? F_I8 : F_RGB888;
	w = pnm_number(f);
	h = pnm_number(f);
	maxval = pnm_number(f);
	if (w <= 0 || h <= 0 || maxval <= 0 || maxval > 255)
		goto fail;
	n = format_size(format, w, h);
	if (!image_reserve(img, n) || fread(img->data, 1, n, f) != n)
		goto fail;
	fclose(f);
	img->format = format;
	img->width = w;
	img->height = h;
	img->origin = ORIGIN_TOP_LEFT;
	img->length = n;
	return 1;
fail:
	fclose(f);
	return 0;
}

/* ---------------------------------------------------------------------------------------------
 * Engine: create, destroy, start, stop */

static fp_engine *engine_new(void)
{
	fp_engine *e = calloc(1, sizeof *e);
	if (e)
		pthread_mutex_init(&e->lock, NULL);
	return e;
}

JNIEXPORT jlong JNICALL JNIFN(CreateFacePaint)(JNIEnv *env, jclass cls, jstring licence)
{
	return (jlong)(intptr_t)engine_new();
}

JNIEXPORT jlong JNICALL JNIFN(CreateFacePaintInternal)(JNIEnv *env, jclass cls, jstring licence)
{
	return (jlong)(intptr_t)engine_new();
}

/* The internal interface is the same struct, so the upcast keeps the address. */
JNIEXPORT jlong JNICALL JNIFN(IFacePaintInternal_1SWIGUpcast)(JNIEnv *env, jclass cls, jlong ptr)
{
	return ptr;
}

JNIEXPORT void JNICALL JNIFN(DestroyFacePaint)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	int i;
	if (!e)
		return;
	for (i = 0; i < e->num_masks; i++)
		free(e->masks[i]);
	free(e->masks);
	free(e->tracking_model);
	free(e->calibration.items);
	free(e->logging.items);
	free(e->output.items);
	free(e->latest.source.data);
	free(e->latest.painted.data);
	pthread_mutex_destroy(&e->lock);
	free(e);
}

JNIEXPORT jboolean JNICALL JNIFN(IFacePaint_1Start)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	int was;
	pthread_mutex_lock(&e->lock);
	was = e->started;
	e->started = 1;
	e->warned_stopped = 0;
	pthread_mutex_unlock(&e->lock);
	if (!was)
		log_msg(e, LOG_INFO, "Started");
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(IFacePaint_1Stop)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	int was;
	pthread_mutex_lock(&e->lock);
	was = e->started;
	e->started = 0;
	pthread_mutex_unlock(&e->lock);
	if (was)
		log_msg(e, LOG_INFO, "Stopped");
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL JNIFN(IFacePaint_1GetVersion)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	return (*env)->NewStringUTF(env, STAND_IN_VERSION);
}

/* ---------------------------------------------------------------------------------------------
 * Engine: callbacks */

static void add_or_remove_callback(jlong ptr, director_list *(*pick)(fp_engine *), jlong cb, int add)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	fp_director *d = (fp_director *)(intptr_t)cb;
	if (!d)
		return;
	pthread_mutex_lock(&e->lock);
	if (add)
		list_add(pick(e), d);
	else
		list_remove(pick(e), d);
	pthread_mutex_unlock(&e->lock);
}

static director_list *calibration_list(fp_engine *e) { return &e->calibration; }
static director_list *logging_list(fp_engine *e) { return &e->logging; }
static director_list *output_list(fp_engine *e) { return &e->output; }

JNIEXPORT void JNICALL JNIFN(IFacePaint_1AddCalibrationCallback)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jlong cb, jobject jcb)
{
	add_or_remove_callback(ptr, calibration_list, cb, 1);
}

JNIEXPORT void JNICALL JNIFN(IFacePaint_1RemoveCalibrationCallback)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jlong cb, jobject jcb)
{
	add_or_remove_callback(ptr, calibration_list, cb, 0);
}

JNIEXPORT void JNICALL JNIFN(IFacePaint_1AddLoggingCallback)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jlong cb, jobject jcb)
{
	add_or_remove_callback(ptr, logging_list, cb, 1);
}

JNIEXPORT void JNICALL JNIFN(IFacePaint_1RemoveLoggingCallback)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jlong cb, jobject jcb)
{
	add_or_remove_callback(ptr, logging_list, cb, 0);
}

JNIEXPORT void JNICALL JNIFN(IFacePaint_1AddOutputCallback)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jlong cb, jobject jcb)
{
	add_or_remove_callback(ptr, output_list, cb, 1);
}

JNIEXPORT void JNICALL JNIFN(IFacePaint_1RemoveOutputCallback)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jlong cb, jobject jcb)
{
	add_or_remove_callback(ptr, output_list, cb, 0);
}

/* ---------------------------------------------------------------------------------------------
 * Engine: tracking model, masks, calibration, settings */

JNIEXPORT void JNICALL JNIFN(IFacePaint_1SetCurrentTrackingModel)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jstring jpath)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	char *path = dup_jstring(env, jpath);
	long size = readable_file_size(path);
	int err = errno, reset;

	pthread_mutex_lock(&e->lock);
	free(e->tracking_model);
	e->tracking_model = size >= 0 ? path : NULL;
	reset = size < 0 && e->calibrating;
	if (reset)
		e->calibrating = 0;
	pthread_mutex_unlock(&e->lock);

	if (size >= 0)
	{
		log_msg(e, LOG_INFO, "Tracking model loaded: %s (%ld bytes)", path, size);
		return;
	}
	log_msg(e, LOG_ERROR, "Cannot read tracking model %s: %s", path ? path : "(null)", strerror(err));
	free(path);
	if (reset)
		dispatch(e, &e->calibration, g_calibration_reset, NULL);
}

JNIEXPORT void JNICALL JNIFN(IFacePaint_1SetOptimizeForLowPowerDevices)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jboolean optimize)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	pthread_mutex_lock(&e->lock);
	e->low_power = optimize ? 1 : 0;
	pthread_mutex_unlock(&e->lock);
	log_msg(e, LOG_INFO, "Optimize for low power devices: %s", optimize ? "on" : "off");
}

JNIEXPORT void JNICALL JNIFN(IFacePaint_1ClearMasks)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	int i, n;
	pthread_mutex_lock(&e->lock);
	n = e->num_masks;
	for (i = 0; i < n; i++)
		free(e->masks[i]);
	e->num_masks = 0;
	pthread_mutex_unlock(&e->lock);
	log_msg(e, LOG_INFO, "Masks cleared: %d", n);
}

JNIEXPORT void JNICALL JNIFN(IFacePaint_1AddMask)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jstring jpath)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	char *path = dup_jstring(env, jpath);
	char **masks;
	int err;

	if (readable_file_size(path) < 0)
	{
		err = errno;
		log_msg(e, LOG_ERROR, "Cannot read mask %s: %s", path ? path : "(null)", strerror(err));
		free(path);
		return;
	}
	pthread_mutex_lock(&e->lock);
	masks = realloc(e->masks, (e->num_masks + 1) * sizeof *masks);
	if (masks)
	{
		e->masks = masks;
		e->masks[e->num_masks++] = path;
	}
	pthread_mutex_unlock(&e->lock);
	if (!masks)
	{
		free(path);
		return;
	}
	log_msg(e, LOG_INFO, "Mask added: %s", path);
}

/* Succeeds once a tracking model is loaded and a frame has arrived: at once when one already
 * did, otherwise in the next Process. Without a model the calibration is reset. */
JNIEXPORT jboolean JNICALL JNIFN(IFacePaint_1Calibrate)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	int has_model, finish_now;

	pthread_mutex_lock(&e->lock);
	has_model = e->tracking_model != NULL;
	finish_now = has_model && e->image_number > 0;
	e->calibrating = has_model && !finish_now;
	pthread_mutex_unlock(&e->lock);

	if (!has_model)
	{
		log_msg(e, LOG_WARNING, "Calibration reset: no tracking model loaded");
		dispatch(e, &e->calibration, g_calibration_reset, NULL);
		return JNI_FALSE;
	}
	log_msg(e, LOG_INFO, "Calibration started");
	dispatch(e, &e->calibration, g_calibration_started, NULL);
	if (finish_now)
	{
		log_msg(e, LOG_INFO, "Calibration finished");
		dispatch(e, &e->calibration, g_calibration_finished, NULL);
	}
	return JNI_TRUE;
}

/* ---------------------------------------------------------------------------------------------
 * Engine: frames and processing */

JNIEXPORT jlong JNICALL JNIFN(IFacePaint_1CreateInputFrame)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	fp_input_frame *f = calloc(1, sizeof *f);
	if (f)
		f->source.modifiability = f->background.modifiability = READ_WRITE;
	return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL JNIFN(IFacePaint_1DestroyInputFrame)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jlong frame, jobject jframe)
{
	fp_input_frame *f = (fp_input_frame *)(intptr_t)frame;
	if (!f)
		return;
	free(f->source.data);
	free(f->background.data);
	free(f);
}

JNIEXPORT jlong JNICALL JNIFN(IFacePaint_1CreateOutputFrame)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	return (jlong)(intptr_t)calloc(1, sizeof(fp_output_frame));
}

JNIEXPORT void JNICALL JNIFN(IFacePaint_1DestroyOutputFrame)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jlong frame, jobject jframe)
{
	fp_output_frame *f = (fp_output_frame *)(intptr_t)frame;
	if (!f)
		return;
	free(f->source.data);
	free(f->painted.data);
	free(f);
}

/* Makes the output of one input frame and calls every output callback. Returns the image number,
 * or 0 when the engine is not started and the frame is dropped. */
JNIEXPORT jlong JNICALL JNIFN(IFacePaint_1Process)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jlong frame, jobject jframe)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	fp_input_frame *in = (fp_input_frame *)(intptr_t)frame;
	fp_output_frame *out = &e->latest;
	int64_t start = now_us(), end;
	int warn, number, finish_calibration;

	if (!in)
		return 0;
	pthread_mutex_lock(&e->lock);
	fps_add(&e->video_fps, start);
	if (!e->started)
	{
		warn = !e->warned_stopped;
		e->warned_stopped = 1;
		pthread_mutex_unlock(&e->lock);
		if (warn)
			log_msg(e, LOG_WARNING, "Frame dropped: not started");
		return 0;
	}

	image_copy(&out->source, &in->source);
	/* Painting paints nothing: the painted image is the camera picture in BGRX8888. */
	image_convert(&out->painted, &in->source, F_BGRX8888, 1);
	out->succeeded = out->painted.length > 0;
	out->points.count = 0;
	memset(&out->face_box, 0, sizeof out->face_box);
	out->image_number = number = ++e->image_number;
	out->time_stamp = start;
	finish_calibration = e->calibrating && e->tracking_model;
	if (finish_calibration)
		e->calibrating = 0;
	end = now_us();
	out->processing_time = end - start;
	if (out->succeeded)
		fps_add(&e->paint_fps, end);
	fps_add(&e->output_fps, end);
	pthread_mutex_unlock(&e->lock);

	if (finish_calibration)
	{
		log_msg(e, LOG_INFO, "Calibration finished");
		dispatch(e, &e->calibration, g_calibration_finished, NULL);
	}
	dispatch(e, &e->output, g_frame_available, NULL);
	return number;
}

JNIEXPORT void JNICALL JNIFN(IFacePaint_1GetLatestOutput)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jlong frame, jobject jframe)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	fp_output_frame *out = (fp_output_frame *)(intptr_t)frame;
	if (!out)
		return;
	pthread_mutex_lock(&e->lock);
	image_copy(&out->source, &e->latest.source);
	image_copy(&out->painted, &e->latest.painted);
	out->points = e->latest.points;
	out->face_box = e->latest.face_box;
	out->succeeded = e->latest.succeeded;
	out->image_number = e->latest.image_number;
	out->time_stamp = e->latest.time_stamp;
	out->processing_time = e->latest.processing_time;
	pthread_mutex_unlock(&e->lock);
}

static double engine_rate(jlong ptr, size_t offset)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	double rate;
	pthread_mutex_lock(&e->lock);
	rate = fps_rate((fps_window *)((char *)e + offset), now_us());
	pthread_mutex_unlock(&e->lock);
	return rate;
}

/* Camera frames handed to Process over the last second. */
JNIEXPORT jdouble JNICALL JNIFN(IFacePaint_1GetVideoFps)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	return engine_rate(ptr, offsetof(fp_engine, video_fps));
}

/* Output frames made over the last second. */
JNIEXPORT jdouble JNICALL JNIFN(IFacePaint_1GetOutputFps)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	return engine_rate(ptr, offsetof(fp_engine, output_fps));
}

/* ---------------------------------------------------------------------------------------------
 * IFacePaintInternal: per-stage rates and asset loading */

/* The stand-in has no face detection, integral image, tracking or makeup stage: none of them
 * ever runs, so their rate is 0. Image conversion and painting run once per painted frame. */
JNIEXPORT jdouble JNICALL JNIFN(IFacePaintInternal_1GetFaceDetectionNodeFps)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	return 0.0;
}

JNIEXPORT jdouble JNICALL JNIFN(IFacePaintInternal_1GetIntegralImageNodeFps)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	return 0.0;
}

JNIEXPORT jdouble JNICALL JNIFN(IFacePaintInternal_1GetTrackingNodeFps)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	return 0.0;
}

JNIEXPORT jdouble JNICALL JNIFN(IFacePaintInternal_1GetMakeupNodeFps)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	return 0.0;
}

JNIEXPORT jdouble JNICALL JNIFN(IFacePaintInternal_1GetImageConvNodeFps)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	return engine_rate(ptr, offsetof(fp_engine, paint_fps));
}

JNIEXPORT jdouble JNICALL JNIFN(IFacePaintInternal_1GetPaintingNodeFps)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	return engine_rate(ptr, offsetof(fp_engine, paint_fps));
}

/* Checks that the file (or folder) can be read and reports it; the stand-in uses no assets. */
static jboolean add_asset(JNIEnv *env, jlong ptr, jstring jpath, const char *what, int folder)
{
	fp_engine *e = (fp_engine *)(intptr_t)ptr;
	char *path = dup_jstring(env, jpath);
	int ok = folder ? readable_dir(path) : readable_file_size(path) >= 0;
	int err = errno;

	if (ok)
		log_msg(e, LOG_INFO, "%s added: %s", what, path);
	else
		log_msg(e, LOG_ERROR, "Cannot read %s %s: %s", what, path ? path : "(null)", strerror(err));
	free(path);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(IFacePaintInternal_1AddProductDefinitions)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jstring path)
{
	return add_asset(env, ptr, path, "Product definitions", 0);
}

JNIEXPORT jboolean JNICALL JNIFN(IFacePaintInternal_1AddRegionAssets)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jstring path)
{
	return add_asset(env, ptr, path, "Region assets", 1);
}

JNIEXPORT jboolean JNICALL JNIFN(IFacePaintInternal_1AddDeviceProfile)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jstring path)
{
	return add_asset(env, ptr, path, "Device profile", 1);
}

JNIEXPORT jboolean JNICALL JNIFN(IFacePaintInternal_1AddTextureAssets)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jstring path)
{
	return add_asset(env, ptr, path, "Texture assets", 1);
}

JNIEXPORT jboolean JNICALL JNIFN(IFacePaintInternal_1ApplyLookToModel)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp, jstring path)
{
	return add_asset(env, ptr, path, "Look model", 0);
}

/* No textures are ever loaded, so the cache is always empty. */
JNIEXPORT void JNICALL JNIFN(IFacePaintInternal_1PurgeTextureCache)(JNIEnv *env, jclass cls, jlong ptr, jobject jfp)
{
	log_msg((fp_engine *)(intptr_t)ptr, LOG_INFO, "Texture cache purged: 0 textures");
}

/* ---------------------------------------------------------------------------------------------
 * IInputFrameFacePaint, IOutputFrameFacePaint, IPointList, IRect */

JNIEXPORT jlong JNICALL JNIFN(IInputFrameFacePaint_1SourceImage)(JNIEnv *env, jclass cls, jlong ptr, jobject jf)
{
	return (jlong)(intptr_t)&((fp_input_frame *)(intptr_t)ptr)->source;
}

JNIEXPORT jlong JNICALL JNIFN(IInputFrameFacePaint_1BackgroundImage)(JNIEnv *env, jclass cls, jlong ptr, jobject jf)
{
	return (jlong)(intptr_t)&((fp_input_frame *)(intptr_t)ptr)->background;
}

#define OUT(ptr) ((fp_output_frame *)(intptr_t)(ptr))

JNIEXPORT jboolean JNICALL JNIFN(IOutputFrameFacePaint_1FacePaintSucceeded)(JNIEnv *env, jclass cls, jlong ptr, jobject jf)
{
	return OUT(ptr)->succeeded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JNIFN(IOutputFrameFacePaint_1GetImageNumber)(JNIEnv *env, jclass cls, jlong ptr, jobject jf)
{
	return OUT(ptr)->image_number;
}

JNIEXPORT jlong JNICALL JNIFN(IOutputFrameFacePaint_1GetTimeStamp)(JNIEnv *env, jclass cls, jlong ptr, jobject jf)
{
	return OUT(ptr)->time_stamp;
}

JNIEXPORT jlong JNICALL JNIFN(IOutputFrameFacePaint_1GetProcessingTime)(JNIEnv *env, jclass cls, jlong ptr, jobject jf)
{
	return OUT(ptr)->processing_time;
}

JNIEXPORT jlong JNICALL JNIFN(IOutputFrameFacePaint_1GetFaceBox)(JNIEnv *env, jclass cls, jlong ptr, jobject jf)
{
	return (jlong)(intptr_t)&OUT(ptr)->face_box;
}

JNIEXPORT jlong JNICALL JNIFN(IOutputFrameFacePaint_1GetPoints)(JNIEnv *env, jclass cls, jlong ptr, jobject jf)
{
	return (jlong)(intptr_t)&OUT(ptr)->points;
}

JNIEXPORT jlong JNICALL JNIFN(IOutputFrameFacePaint_1GetFacePaintImage)(JNIEnv *env, jclass cls, jlong ptr, jobject jf)
{
	return (jlong)(intptr_t)&OUT(ptr)->painted;
}

JNIEXPORT jlong JNICALL JNIFN(IOutputFrameFacePaint_1GetSourceImage)(JNIEnv *env, jclass cls, jlong ptr, jobject jf)
{
	return (jlong)(intptr_t)&OUT(ptr)->source;
}

JNIEXPORT jint JNICALL JNIFN(IPointList_1GetCount)(JNIEnv *env, jclass cls, jlong ptr, jobject jl)
{
	return ((fp_point_list *)(intptr_t)ptr)->count;
}

#define RECT(ptr) ((fp_rect *)(intptr_t)(ptr))

JNIEXPORT jfloat JNICALL JNIFN(IRect_1GetValueLeft)(JNIEnv *env, jclass cls, jlong ptr, jobject jr)
{
	return RECT(ptr)->left;
}

JNIEXPORT jfloat JNICALL JNIFN(IRect_1GetValueTop)(JNIEnv *env, jclass cls, jlong ptr, jobject jr)
{
	return RECT(ptr)->top;
}

JNIEXPORT jfloat JNICALL JNIFN(IRect_1GetValueWidth)(JNIEnv *env, jclass cls, jlong ptr, jobject jr)
{
	return RECT(ptr)->width;
}

JNIEXPORT jfloat JNICALL JNIFN(IRect_1GetValueHeight)(JNIEnv *env, jclass cls, jlong ptr, jobject jr)
{
	return RECT(ptr)->height;
}

/* ---------------------------------------------------------------------------------------------
 * IImage */

#define IMG(ptr) ((fp_image *)(intptr_t)(ptr))

JNIEXPORT void JNICALL JNIFN(IImage_1SetModifiability)(JNIEnv *env, jclass cls, jlong ptr, jobject ji, jint value)
{
	IMG(ptr)->modifiability = value;
}

JNIEXPORT void JNICALL JNIFN(IImage_1Clear)(JNIEnv *env, jclass cls, jlong ptr, jobject ji)
{
	image_empty(IMG(ptr));
}

/* Converts in place. Any known format converts to BGRX8888, RGBX8888, BGR888, RGB888 or
 * Intensity8; other targets leave the image as it is. */
JNIEXPORT void JNICALL JNIFN(IImage_1ConvertColor)(JNIEnv *env, jclass cls, jlong ptr, jobject ji, jint format)
{
	fp_image *img = IMG(ptr), converted = { 0 };
	if (!img->length || img->format == format || !writable_format(format))
		return;
	image_convert(&converted, img, format, 0);
	if (!converted.length)
	{
		free(converted.data);
		return;
	}
	free(img->data);
	img->data = converted.data;
	img->capacity = converted.capacity;
	img->length = converted.length;
	img->format = format;
}

/* Copies the bytes; false when the array holds fewer than the format and size need. */
JNIEXPORT jboolean JNICALL JNIFN(IImage_1SetFromRawBuffer)(JNIEnv *env, jclass cls, jlong ptr, jobject ji, jbyteArray data,
		jint format, jint width, jint height, jint origin)
{
	fp_image *img = IMG(ptr);
	size_t n = width > 0 && height > 0 ? format_size(format, width, height) : 0;
	if (!data || !n || (size_t)(*env)->GetArrayLength(env, data) < n || !image_reserve(img, n))
		return JNI_FALSE;
	(*env)->GetByteArrayRegion(env, data, 0, (jsize)n, (jbyte *)img->data);
	img->format = format;
	img->width = width;
	img->height = height;
	img->origin = origin;
	img->length = n;
	return JNI_TRUE;
}

/* Reads binary PGM/PPM files; false for anything else. */
JNIEXPORT jboolean JNICALL JNIFN(IImage_1SetFromImageFile)(JNIEnv *env, jclass cls, jlong ptr, jobject ji, jstring jpath)
{
	char *path = dup_jstring(env, jpath);
	int ok = read_pnm(path, IMG(ptr));
	free(path);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL JNIFN(IImage_1GetBuffer)(JNIEnv *env, jclass cls, jlong ptr, jobject ji)
{
	return IMG(ptr)->length ? (jlong)(intptr_t)IMG(ptr)->data : 0;
}

JNIEXPORT jint JNICALL JNIFN(IImage_1GetLength)(JNIEnv *env, jclass cls, jlong ptr, jobject ji)
{
	return (jint)IMG(ptr)->length;
}

JNIEXPORT jint JNICALL JNIFN(IImage_1GetFormat)(JNIEnv *env, jclass cls, jlong ptr, jobject ji)
{
	return IMG(ptr)->format;
}

JNIEXPORT jint JNICALL JNIFN(IImage_1GetWidth)(JNIEnv *env, jclass cls, jlong ptr, jobject ji)
{
	return IMG(ptr)->width;
}

JNIEXPORT jint JNICALL JNIFN(IImage_1GetHeight)(JNIEnv *env, jclass cls, jlong ptr, jobject ji)
{
	return IMG(ptr)->height;
}

/* ---------------------------------------------------------------------------------------------
 * Callback directors */

static jlong director_new(void)
{
	return (jlong)(intptr_t)calloc(1, sizeof(fp_director));
}

static void director_delete(JNIEnv *env, jlong ptr)
{
	fp_director *d = (fp_director *)(intptr_t)ptr;
	if (!d)
		return;
	if (d->self)
	{
		if (d->weak)
			(*env)->DeleteWeakGlobalRef(env, d->self);
		else
			(*env)->DeleteGlobalRef(env, d->self);
	}
	free(d);
}

/* Keeps a global reference to the Java object. It is weak when asked for and the Java object
 * owns the native one, so the reference alone does not keep the Java object alive. */
static void director_connect(JNIEnv *env, jobject self, jlong ptr, jboolean mem_own, jboolean weak_global)
{
	fp_director *d = (fp_director *)(intptr_t)ptr;
	if (!d || d->self)
		return;
	d->weak = weak_global && mem_own;
	d->self = d->weak ? (*env)->NewWeakGlobalRef(env, self) : (*env)->NewGlobalRef(env, self);
}

JNIEXPORT jlong JNICALL JNIFN(new_1ICalibrationCallback)(JNIEnv *env, jclass cls)
{
	return director_new();
}

JNIEXPORT void JNICALL JNIFN(delete_1ICalibrationCallback)(JNIEnv *env, jclass cls, jlong ptr)
{
	director_delete(env, ptr);
}

JNIEXPORT void JNICALL JNIFN(ICalibrationCallback_1director_1connect)(JNIEnv *env, jclass cls, jobject self, jlong ptr,
		jboolean mem_own, jboolean weak_global)
{
	director_connect(env, self, ptr, mem_own, weak_global);
}

JNIEXPORT jlong JNICALL JNIFN(new_1ILoggingCallback)(JNIEnv *env, jclass cls)
{
	return director_new();
}

JNIEXPORT void JNICALL JNIFN(delete_1ILoggingCallback)(JNIEnv *env, jclass cls, jlong ptr)
{
	director_delete(env, ptr);
}

JNIEXPORT void JNICALL JNIFN(ILoggingCallback_1director_1connect)(JNIEnv *env, jclass cls, jobject self, jlong ptr,
		jboolean mem_own, jboolean weak_global)
{
	director_connect(env, self, ptr, mem_own, weak_global);
}

JNIEXPORT jlong JNICALL JNIFN(new_1IOutputCallback)(JNIEnv *env, jclass cls)
{
	return director_new();
}

JNIEXPORT void JNICALL JNIFN(delete_1IOutputCallback)(JNIEnv *env, jclass cls, jlong ptr)
{
	director_delete(env, ptr);
}

JNIEXPORT void JNICALL JNIFN(IOutputCallback_1director_1connect)(JNIEnv *env, jclass cls, jobject self, jlong ptr,
		jboolean mem_own, jboolean weak_global)
{
	director_connect(env, self, ptr, mem_own, weak_global);
}

/* ---------------------------------------------------------------------------------------------
 * ImageUtils: YUV rotation and flips in place
 *
 * The natives get no format, so it is told from the array length: at least 2 bytes a pixel is
 * YUY2 (packed 4:2:2), otherwise NV21 (the camera default). Width and height are the camera's;
 * the result is turned clockwise by the angle (its sides swap for 90 and 270), then mirrored
 * left to right when asked. Odd sizes are left untouched. */

/* Source position of output pixel (x, y); dw is the output width, sw and sh the source size. */
static void source_of(int x, int y, int dw, int sw, int sh, int rotation, int mirror, int *sx, int *sy)
{
	if (mirror)
		x = dw - 1 - x;
	switch (rotation)
	{
	case 90: *sx = y; *sy = sh - 1 - x; break;
	case 180: *sx = sw - 1 - x; *sy = sh - 1 - y; break;
	case 270: *sx = sw - 1 - y; *sy = x; break;
	default: *sx = x; *sy = y; break;
	}
}

/* Turns a plane of sw x sh elements of esize bytes. */
static void transform_plane(uint8_t *dst, const uint8_t *src, int sw, int sh, int esize, int rotation, int mirror)
{
	int swap = rotation == 90 || rotation == 270;
	int dw = swap ? sh : sw, dh = swap ? sw : sh, x, y, sx, sy;
	for (y = 0; y < dh; y++)
		for (x = 0; x < dw; x++)
		{
			source_of(x, y, dw, sw, sh, rotation, mirror, &sx, &sy);
			memcpy(dst + ((size_t)y * dw + x) * esize, src + ((size_t)sy * sw + sx) * esize, esize);
		}
}

/* YUY2: each output pair takes its two lumas from their source pixels and the mean of their
 * chroma. */
static void transform_yuy2(uint8_t *dst, const uint8_t *src, int sw, int sh, int rotation, int mirror)
{
	int swap = rotation == 90 || rotation == 270;
	int dw = swap ? sh : sw, dh = swap ? sw : sh, x, y, k, sx, sy;
	for (y = 0; y < dh; y++)
		for (x = 0; x < dw; x += 2)
		{
			uint8_t *d = dst + (size_t)y * dw * 2 + (size_t)x * 2;
			int u = 0, v = 0;
			for (k = 0; k < 2; k++)
			{
				const uint8_t *s;
				source_of(x + k, y, dw, sw, sh, rotation, mirror, &sx, &sy);
				s = src + (size_t)sy * sw * 2 + (size_t)(sx & ~1) * 2;
				d[k * 2] = s[(sx & 1) * 2];
				u += s[1];
				v += s[3];
			}
			d[1] = (uint8_t)((u + 1) / 2);
			d[3] = (uint8_t)((v + 1) / 2);
		}
}

static void transform_yuv(JNIEnv *env, jbyteArray buffer, jint w, jint h, int rotation, int mirror)
{
	size_t px = (size_t)w * h, n;
	int packed;
	uint8_t *src, *dst;

	if (!buffer || w <= 0 || h <= 0 || (w & 1) || (h & 1))
		return;
	packed = (size_t)(*env)->GetArrayLength(env, buffer) >= px * 2;
	n = packed ? px * 2 : px * 3 / 2;
	if ((size_t)(*env)->GetArrayLength(env, buffer) < n)
		return;
	src = malloc(n);
	dst = malloc(n);
	if (src && dst)
	{
		(*env)->GetByteArrayRegion(env, buffer, 0, (jsize)n, (jbyte *)src);
		if (packed)
			transform_yuy2(dst, src, w, h, rotation, mirror);
		else
		{
			transform_plane(dst, src, w, h, 1, rotation, mirror);
			transform_plane(dst + px, src + px, w / 2, h / 2, 2, rotation, mirror);
		}
		(*env)->SetByteArrayRegion(env, buffer, 0, (jsize)n, (jbyte *)dst);
	}
	free(src);
	free(dst);
}

JNIEXPORT void JNICALL IUFN(rotateYUVBuffer2ReversePortraitNative)(JNIEnv *env, jclass cls, jbyteArray b, jint w, jint h)
{
	transform_yuv(env, b, w, h, 90, 0);
}

JNIEXPORT void JNICALL IUFN(rotateYUVBuffer2PortraitNative)(JNIEnv *env, jclass cls, jbyteArray b, jint w, jint h)
{
	transform_yuv(env, b, w, h, 270, 0);
}

JNIEXPORT void JNICALL IUFN(rotateYUVBuffer2ReverseLandscapeNative)(JNIEnv *env, jclass cls, jbyteArray b, jint w, jint h)
{
	transform_yuv(env, b, w, h, 180, 0);
}

JNIEXPORT void JNICALL IUFN(rotateYUVBuffer2ReversePortraitFlipHorizontalNative)(JNIEnv *env, jclass cls, jbyteArray b, jint w, jint h)
{
	transform_yuv(env, b, w, h, 90, 1);
}

JNIEXPORT void JNICALL IUFN(rotateYUVBuffer2PortraitFlipHorizontalNative)(JNIEnv *env, jclass cls, jbyteArray b, jint w, jint h)
{
	transform_yuv(env, b, w, h, 270, 1);
}

JNIEXPORT void JNICALL IUFN(rotateYUVBuffer2ReverseLandscapeFlipHorizontalNative)(JNIEnv *env, jclass cls, jbyteArray b, jint w, jint h)
{
	transform_yuv(env, b, w, h, 180, 1);
}

JNIEXPORT void JNICALL IUFN(flipYUVBufferHorizontalNative)(JNIEnv *env, jclass cls, jbyteArray b, jint w, jint h)
{
	transform_yuv(env, b, w, h, 0, 1);
}

/* ---------------------------------------------------------------------------------------------
 * ImageUtils: bitmaps, through Bitmap's own Java methods */

static int bitmap_size(JNIEnv *env, jobject bitmap, int *w, int *h)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	*w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	(*env)->DeleteLocalRef(env, cls);
	return !(*env)->ExceptionCheck(env) && *w > 0 && *h > 0;
}

/* Bitmap.getPixels or setPixels of the w x h region at the top left, with stride w. */
static void bitmap_pixels(JNIEnv *env, jobject bitmap, const char *method, jintArray pixels, int w, int h)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID mid = (*env)->GetMethodID(env, cls, method, "([IIIIIII)V");
	(*env)->DeleteLocalRef(env, cls);
	if (mid)
		(*env)->CallVoidMethod(env, bitmap, mid, pixels, 0, w, 0, 0, w, h);
}

/* The buffer is a BGRX8888 image of the bitmap's size, as FacePaintManager's output images
 * are. */
JNIEXPORT void JNICALL IUFN(facePaintImageBuffer2BitmapNative)(JNIEnv *env, jclass cls, jlong buffer, jobject bitmap)
{
	const uint8_t *p = (const uint8_t *)(intptr_t)buffer;
	int w, h;
	size_t i, n;
	jintArray pixels;
	jint *argb;

	if (!p || !bitmap || !bitmap_size(env, bitmap, &w, &h))
		return;
	n = (size_t)w * h;
	if (!(pixels = (*env)->NewIntArray(env, (jsize)n)))
		return;
	argb = (*env)->GetIntArrayElements(env, pixels, NULL);
	if (!argb)
		return;
	for (i = 0; i < n; i++)
		argb[i] = (jint)(0xFF000000u | (uint32_t)p[i * 4 + 2] << 16 | (uint32_t)p[i * 4 + 1] << 8 | p[i * 4]);
	(*env)->ReleaseIntArrayElements(env, pixels, argb, 0);
	bitmap_pixels(env, bitmap, "setPixels", pixels, w, h);
	(*env)->DeleteLocalRef(env, pixels);
}

/* Copies the part both bitmaps cover, from the top left. */
JNIEXPORT void JNICALL IUFN(copyBitmapContentNative)(JNIEnv *env, jclass cls, jobject from, jobject to)
{
	int fw, fh, tw, th, w, h;
	jintArray pixels;

	if (!from || !to || !bitmap_size(env, from, &fw, &fh) || !bitmap_size(env, to, &tw, &th))
		return;
	w = fw < tw ? fw : tw;
	h = fh < th ? fh : th;
	if (!(pixels = (*env)->NewIntArray(env, w * h)))
		return;
	bitmap_pixels(env, from, "getPixels", pixels, w, h);
	if (!(*env)->ExceptionCheck(env))
		bitmap_pixels(env, to, "setPixels", pixels, w, h);
	(*env)->DeleteLocalRef(env, pixels);
}

/* Blends the watermark over the image by the watermark's alpha. A watermark of another size is
 * scaled to fit inside the image, keeping its aspect, and placed at the bottom centre. */
JNIEXPORT void JNICALL IUFN(addWatermarkNative)(JNIEnv *env, jclass cls, jobject image, jobject watermark)
{
	int iw, ih, ww, wh, dw, dh, ox, oy, x, y;
	double scale;
	jintArray ipixels, wpixels;
	jint *ip, *wp;

	if (!image || !watermark || !bitmap_size(env, image, &iw, &ih) || !bitmap_size(env, watermark, &ww, &wh))
		return;
	scale = (double)iw / ww < (double)ih / wh ? (double)iw / ww : (double)ih / wh;
	dw = (int)(ww * scale + 0.5);
	dh = (int)(wh * scale + 0.5);
	dw = dw > iw ? iw : dw < 1 ? 1 : dw;
	dh = dh > ih ? ih : dh < 1 ? 1 : dh;
	ox = (iw - dw) / 2;
	oy = ih - dh;

	ipixels = (*env)->NewIntArray(env, iw * ih);
	wpixels = ipixels ? (*env)->NewIntArray(env, ww * wh) : NULL;
	if (!wpixels)
		return;
	bitmap_pixels(env, image, "getPixels", ipixels, iw, ih);
	if (!(*env)->ExceptionCheck(env))
		bitmap_pixels(env, watermark, "getPixels", wpixels, ww, wh);
	if ((*env)->ExceptionCheck(env))
		return;
	ip = (*env)->GetIntArrayElements(env, ipixels, NULL);
	wp = ip ? (*env)->GetIntArrayElements(env, wpixels, NULL) : NULL;
	if (!wp)
	{
		if (ip)
			(*env)->ReleaseIntArrayElements(env, ipixels, ip, JNI_ABORT);
		return;
	}
	for (y = 0; y < dh; y++)
		for (x = 0; x < dw; x++)
		{
			uint32_t m = (uint32_t)wp[(size_t)(y * wh / dh) * ww + x * ww / dw];
			uint32_t *d = (uint32_t *)&ip[(size_t)(oy + y) * iw + ox + x];
			uint32_t a = m >> 24, out = *d & 0xFF000000u;
			int shift;
			for (shift = 0; shift < 24; shift += 8)
			{
				uint32_t mc = (m >> shift) & 0xFF, dc = (*d >> shift) & 0xFF;
				out |= ((mc * a + dc * (255 - a) + 127) / 255) << shift;
			}
			*d = out;
		}
	(*env)->ReleaseIntArrayElements(env, wpixels, wp, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, ipixels, ip, 0);
	bitmap_pixels(env, image, "setPixels", ipixels, iw, ih);
	(*env)->DeleteLocalRef(env, ipixels);
	(*env)->DeleteLocalRef(env, wpixels);
}
