/*
 * Stand-in for libdraretia, the viewer's native engine, which can't be had here. It plays the
 * engine, the relay and the remote computers behind MainActivity's eight native methods, inside
 * this process: nothing goes over a network. The remote computers are the lines of the file that
 * the environment variable DRARETIA_COMPUTERS names (stubs/computers.txt): ID, answer (control,
 * view or decline), session secret or -, clipboard (both, send, copy or none), screen width and
 * height. A remote screen is a pixel buffer in a plain desktop colour that input marks, and a
 * remote computer's text and clipboard are byte buffers that keys and the clipboard calls change.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

enum { MOVE, DOWN, UP, KEY };
enum { CONNECTING, APPROVAL, STARTING, SECRET, CONNECTED, ENDED };
enum { UNKNOWN, CONTROL, VIEW, DECLINE };

#define DESKTOP 0xff2f5d7c
#define BUTTON_1 0xfff2f2f2
#define BUTTON_3 0xffe0802c
#define APPROVAL_POLLS 3
#define MARK 4
#define SCROLL_STEP 24

typedef struct {
    char *data;
    size_t length;
} Buffer;

typedef struct {
    int phase, polls, answer, canSend, canCopy, relayOnly, scale;
    int width, height, held;
    char viewer[10], secret[257], message[96];
    uint32_t *pixels;
    jlong frame;
    Buffer text, clipboard;
} Session;

static void append(Buffer *buffer, const char *data, size_t length) {
    buffer->data = realloc(buffer->data, buffer->length + length + 1);
    memcpy(buffer->data + buffer->length, data, length);
    buffer->length += length;
}

static void end(Session *session, const char *message) {
    session->phase = ENDED;
    snprintf(session->message, sizeof session->message, "%s", message);
}

/* The viewer's own ID is kept in the ticket directory, made on first use. */
static int viewerID(const char *directory, char id[10]) {
    char path[4096];
    snprintf(path, sizeof path, "%s/viewer-id", directory);
    FILE *file = fopen(path, "r");
    if (file) {
        int read = fscanf(file, "%9[0-9]", id) == 1 && strlen(id) == 9 && id[0] != '0';
        fclose(file);
        if (read) return 1;
    }
    srand((unsigned) time(NULL) ^ (unsigned) getpid());
    id[0] = (char) ('1' + rand() % 9);
    for (int index = 1; index < 9; ++index) id[index] = (char) ('0' + rand() % 10);
    id[9] = 0;
    file = fopen(path, "w");
    if (!file) return 0;
    int written = fputs(id, file) >= 0;
    return fclose(file) == 0 && written;
}

/* Fills the session from the computer with that ID; returns 0 when no such computer exists. */
static int findComputer(Session *session, int computerId) {
    const char *path = getenv("DRARETIA_COMPUTERS");
    FILE *file = path ? fopen(path, "r") : NULL;
    if (!file) return 0;
    char line[512], answer[16], secret[257], clipboard[16];
    long id;
    int width, height, found = 0;
    while (!found && fgets(line, sizeof line, file)) {
        if (line[0] == '#' || sscanf(line, "%ld %15s %256s %15s %d %d",
                &id, answer, secret, clipboard, &width, &height) != 6 || id != computerId) continue;
        found = width > 0 && height > 0;
    }
    fclose(file);
    if (!found) return 0;
    session->answer = strcmp(answer, "control") == 0 ? CONTROL : strcmp(answer, "view") == 0 ? VIEW : DECLINE;
    if (strcmp(secret, "-") != 0) snprintf(session->secret, sizeof session->secret, "%s", secret);
    session->canSend = strcmp(clipboard, "both") == 0 || strcmp(clipboard, "send") == 0;
    session->canCopy = strcmp(clipboard, "both") == 0 || strcmp(clipboard, "copy") == 0;
    session->width = width;
    session->height = height;
    session->pixels = malloc(sizeof(uint32_t) * width * height);
    for (long index = 0; index < (long) width * height; ++index) session->pixels[index] = DESKTOP;
    session->frame = 1;
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_draretia_viewer_MainActivity_start(JNIEnv *env, jclass owner,
        jint computerId, jstring ticketDirectory, jboolean relayOnly, jint quality) {
    Session *session = calloc(1, sizeof(Session));
    const char *directory = (*env)->GetStringUTFChars(env, ticketDirectory, NULL);
    int ready = viewerID(directory, session->viewer);
    (*env)->ReleaseStringUTFChars(env, ticketDirectory, directory);
    if (!ready) {
        free(session);
        return 0;
    }
    session->relayOnly = relayOnly;
    // Low bandwidth (quality 0) sends the screen at half its width and height.
    session->scale = quality == 0 ? 2 : 1;
    if (!findComputer(session, computerId))
        snprintf(session->message, sizeof session->message, "No computer with ID %03d %03d %03d is online",
                computerId / 1000000, computerId / 1000 % 1000, computerId % 1000);
    return (jlong) (intptr_t) session;
}

/* One step a poll: each call reports the current phase, then moves the session on. */
JNIEXPORT jbyteArray JNICALL Java_com_draretia_viewer_MainActivity_state(JNIEnv *env, jclass owner,
        jlong handle) {
    Session *session = (Session *) (intptr_t) handle;
    char json[512];
    switch (session->phase) {
        case CONNECTING:
            snprintf(json, sizeof json, "{\"phase\":\"connecting\"}");
            session->phase = session->answer == UNKNOWN ? ENDED : APPROVAL;
            break;
        case APPROVAL:
            snprintf(json, sizeof json, "{\"phase\":\"approval\",\"viewer\":\"%s\"}", session->viewer);
            if (++session->polls < APPROVAL_POLLS) break;
            if (session->answer == DECLINE) end(session, "The remote computer declined the connection");
            else session->phase = STARTING;
            break;
        case STARTING:
            snprintf(json, sizeof json, "{\"phase\":\"starting\"}");
            session->phase = session->secret[0] ? SECRET : CONNECTED;
            break;
        case SECRET:
            snprintf(json, sizeof json, "{\"phase\":\"secret\"}");
            break;
        case CONNECTED:
            snprintf(json, sizeof json, "{\"phase\":\"connected\",\"control\":%s,\"mode\":\"%s\","
                    "\"canSend\":%s,\"canCopy\":%s,\"width\":%d,\"height\":%d,\"frame\":%lld}",
                    session->answer == CONTROL ? "true" : "false", session->relayOnly ? "relay" : "direct",
                    session->canSend ? "true" : "false", session->canCopy ? "true" : "false",
                    session->width / session->scale, session->height / session->scale,
                    (long long) session->frame);
            break;
        default:
            snprintf(json, sizeof json, "{\"phase\":\"ended\",\"message\":\"%s\"}", session->message);
    }
    jsize length = (jsize) strlen(json);
    jbyteArray result = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) json);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_draretia_viewer_MainActivity_secret(JNIEnv *env, jclass owner,
        jlong handle, jbyteArray secret) {
    Session *session = (Session *) (intptr_t) handle;
    if (session->phase != SECRET) return JNI_FALSE;
    jsize length = (*env)->GetArrayLength(env, secret);
    char given[257] = {0};
    if (length < (jsize) sizeof given) (*env)->GetByteArrayRegion(env, secret, 0, length, (jbyte *) given);
    if (length == (jsize) strlen(session->secret) && memcmp(given, session->secret, length) == 0)
        session->phase = CONNECTED;
    else end(session, "The session secret was wrong");
    memset(given, 0, sizeof given);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_draretia_viewer_MainActivity_sendClipboard(JNIEnv *env,
        jclass owner, jlong handle, jbyteArray text) {
    Session *session = (Session *) (intptr_t) handle;
    if (!session->canSend) return JNI_FALSE;
    jsize length = (*env)->GetArrayLength(env, text);
    jbyte *bytes = (*env)->GetByteArrayElements(env, text, NULL);
    session->clipboard.length = 0;
    append(&session->clipboard, (const char *) bytes, length);
    (*env)->ReleaseByteArrayElements(env, text, bytes, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_com_draretia_viewer_MainActivity_copyClipboard(JNIEnv *env,
        jclass owner, jlong handle) {
    Session *session = (Session *) (intptr_t) handle;
    if (!session->canCopy || session->clipboard.length == 0) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, (jsize) session->clipboard.length);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) session->clipboard.length,
            (const jbyte *) session->clipboard.data);
    return result;
}

/* Copies the remote screen, at the size it is sent, into the bitmap with Bitmap.setPixels. */
JNIEXPORT jlong JNICALL Java_com_draretia_viewer_MainActivity_frame(JNIEnv *env, jclass owner,
        jlong handle, jobject bitmap) {
    Session *session = (Session *) (intptr_t) handle;
    int width = session->width / session->scale, height = session->height / session->scale;
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    if (session->phase != CONNECTED
            || (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I")) != width
            || (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I")) != height)
        return 0;
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    jint *row = malloc(sizeof(jint) * width);
    for (int y = 0; y < height; ++y) {
        for (int x = 0; x < width; ++x)
            row[x] = (jint) session->pixels[(long) y * session->scale * session->width + x * session->scale];
        (*env)->SetIntArrayRegion(env, pixels, y * width, width, row);
    }
    free(row);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
            pixels, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, pixels);
    return session->frame;
}

/* Marks the screen at (x, y) in the colour of the button held. */
static void mark(Session *session, int x, int y, int button) {
    uint32_t color = button == 1 ? BUTTON_1 : BUTTON_3;
    for (int row = y - MARK; row <= y + MARK; ++row)
        for (int column = x - MARK; column <= x + MARK; ++column)
            if (row >= 0 && row < session->height && column >= 0 && column < session->width)
                session->pixels[(long) row * session->width + column] = color;
    ++session->frame;
}

/* Button 4 (wheel up) moves the picture a step down, button 5 a step up. */
static void scroll(Session *session, int down) {
    long step = (long) SCROLL_STEP * session->width, size = (long) session->width * session->height;
    if (step > size) step = size;
    uint32_t *pixels = session->pixels;
    if (down) memmove(pixels + step, pixels, sizeof(uint32_t) * (size - step));
    else memmove(pixels, pixels + step, sizeof(uint32_t) * (size - step));
    for (long index = 0; index < step; ++index) pixels[down ? index : size - step + index] = DESKTOP;
    ++session->frame;
}

static void press(Session *session, int modifiers, int code) {
    if (modifiers & 1) {
        if (code == 'c') {
            session->clipboard.length = 0;
            append(&session->clipboard, session->text.data ? session->text.data : "", session->text.length);
        } else if (code == 'v') {
            append(&session->text, session->clipboard.data ? session->clipboard.data : "", session->clipboard.length);
        }
        return;
    }
    if (modifiers & 2) return;
    if (code == 0xff08) {
        // The last UTF-8 character goes: continuation bytes, then its first byte.
        while (session->text.length > 0 && (session->text.data[session->text.length - 1] & 0xc0) == 0x80)
            --session->text.length;
        if (session->text.length > 0) --session->text.length;
        return;
    }
    unsigned point = code & 0x1000000 ? (unsigned) code & 0xffffff : (unsigned) code;
    if (!(code & 0x1000000) && (point < 0x20 || (point > 0x7e && point < 0xa0) || point > 0xff)) return;
    if (point > 0x10ffff) return;
    char bytes[4];
    size_t length;
    if (point < 0x80) bytes[0] = (char) point, length = 1;
    else if (point < 0x800) bytes[0] = (char) (0xc0 | point >> 6), length = 2;
    else if (point < 0x10000) bytes[0] = (char) (0xe0 | point >> 12), length = 3;
    else bytes[0] = (char) (0xf0 | point >> 18), length = 4;
    for (size_t index = 1; index < length; ++index)
        bytes[index] = (char) (0x80 | ((point >> (6 * (length - 1 - index))) & 0x3f));
    append(&session->text, bytes, length);
}

JNIEXPORT void JNICALL Java_com_draretia_viewer_MainActivity_input(JNIEnv *env, jclass owner,
        jlong handle, jint kind, jint x, jint y, jint code) {
    Session *session = (Session *) (intptr_t) handle;
    if (session->phase != CONNECTED || session->answer != CONTROL) return;
    if (kind == KEY) {
        press(session, x, code);
        return;
    }
    x *= session->scale;
    y *= session->scale;
    if (kind == DOWN && (code == 1 || code == 3)) {
        session->held = code;
        mark(session, x, y, code);
    } else if (kind == DOWN && (code == 4 || code == 5)) {
        scroll(session, code == 4);
    } else if (kind == MOVE && session->held) {
        mark(session, x, y, session->held);
    } else if (kind == UP) {
        session->held = 0;
    }
}

JNIEXPORT void JNICALL Java_com_draretia_viewer_MainActivity_stop(JNIEnv *env, jclass owner,
        jlong handle) {
    Session *session = (Session *) (intptr_t) handle;
    free(session->pixels);
    free(session->text.data);
    free(session->clipboard.data);
    free(session);
}
