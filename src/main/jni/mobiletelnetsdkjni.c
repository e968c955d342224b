/*
 * mobiletelnetsdkjni: the native side of dallebex.feng.gao.TelnetAPIs.
 * One telnet connection at a time over a POSIX socket; what the server sends goes to
 * TelnetAPIs.onReceivedData with the telnet commands taken out.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

enum { IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240 };
enum { LOGOUT = 1, INTERUPT = 2, ARROW_UP = 3, ARROW_DN = 4, CONSOLE_CLS = 5, CMD_TAB = 6 };

static int g_sock = -1;

static int sendAll(const unsigned char *buf, int len)
{
	int fd = g_sock, sent = 0;
	if (fd < 0) return -1;
	while (sent < len) {
		int n = send(fd, buf + sent, len - sent, MSG_NOSIGNAL);
		if (n <= 0) return -1;
		sent += n;
	}
	return sent;
}

/* Sends the UTF-8 bytes of str, 0xFF doubled, then crlf when asked. */
static int sendString(JNIEnv *env, jstring str, int crlf)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (*env)->CallObjectMethod(env, str, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	int len = (*env)->GetArrayLength(env, bytes), n = 0, i;
	unsigned char out[2 * len + 2];
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	for (i = 0; i < len; i++) {
		out[n++] = (unsigned char) data[i];
		if ((unsigned char) data[i] == IAC) out[n++] = IAC;
	}
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	if (crlf) {
		out[n++] = '\r';
		out[n++] = '\n';
	}
	return sendAll(out, n);
}

/* Calls the handler that TelnetAPIs holds now; skipped while it is null. */
static void report(JNIEnv *env, jclass cls, const unsigned char *data, int len, int status)
{
	jfieldID field = (*env)->GetStaticFieldID(env, cls, "onReceivedData", "Ldallebex/feng/gao/TelnetNotification;");
	jobject h;

	(*env)->PushLocalFrame(env, 16);
	h = (*env)->GetStaticObjectField(env, cls, field);
	if (h != NULL && data == NULL) {
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, h), "notificationConnectionStatus", "(I)V");
		(*env)->CallVoidMethod(env, h, m, status);
	} else if (h != NULL && len > 0) {
		jbyteArray bytes = (*env)->NewByteArray(env, len);
		jclass strCls = (*env)->FindClass(env, "java/lang/String");
		jmethodID ctor = (*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V");
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, h), "notificationHandler", "(Ljava/lang/String;)V");
		(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) data);
		(*env)->CallVoidMethod(env, h, m, (*env)->NewObject(env, strCls, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8")));
	}
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	(*env)->PopLocalFrame(env, NULL);
}

/* How many bytes at the end of data start a UTF-8 character that is not complete yet. */
static int incompleteTail(const unsigned char *data, int len)
{
	int i;
	for (i = 1; i <= 3 && i <= len; i++) {
		unsigned char c = data[len - i];
		if ((c & 0xC0) == 0x80) continue;
		if ((c & 0xE0) == 0xC0) return i < 2 ? i : 0;
		if ((c & 0xF0) == 0xE0) return i < 3 ? i : 0;
		if ((c & 0xF8) == 0xF0) return i < 4 ? i : 0;
		return 0;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_dallebex_feng_gao_TelnetAPIs_TelnetInit(JNIEnv *env, jclass cls, jstring serverIP, jint port)
{
	struct addrinfo hints, *res, *ai;
	char service[16];
	int fd = -1, on = 1;
	const char *host;

	if (g_sock >= 0) {
		/* The pump of that connection wakes up, closes it and returns. */
		shutdown(g_sock, SHUT_RDWR);
		g_sock = -1;
	}
	if (serverIP == NULL) return -1;
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%d", (int) port);
	host = (*env)->GetStringUTFChars(env, serverIP, NULL);
	if (getaddrinfo(host, service, &hints, &res) != 0) res = NULL;
	(*env)->ReleaseStringUTFChars(env, serverIP, host);
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
		if (fd >= 0) close(fd);
		fd = -1;
	}
	if (res != NULL) freeaddrinfo(res);
	if (fd < 0) return -1;
	/* Urgent data (the DM after an interrupt) stays in the stream. */
	setsockopt(fd, SOL_SOCKET, SO_OOBINLINE, &on, sizeof on);
	g_sock = fd;
	return 0;
}

JNIEXPORT void JNICALL Java_dallebex_feng_gao_TelnetAPIs_TelnetPumpMessage(JNIEnv *env, jclass cls)
{
	unsigned char buf[4096], data[4096 + 4], reply[3];
	int fd = g_sock, state = 0, kept = 0, n, i, len;

	if (fd < 0) {
		report(env, cls, NULL, 0, 0);
		return;
	}
	report(env, cls, NULL, 0, 1);
	while ((n = recv(fd, buf, sizeof buf, 0)) > 0) {
		len = kept;
		for (i = 0; i < n; i++) {
			unsigned char c = buf[i];
			switch (state) {
			case 0: /* data */
				if (c == IAC) state = IAC;
				else data[len++] = c;
				break;
			case IAC:
				state = 0;
				if (c == IAC) data[len++] = c;
				else if (c == DO || c == DONT || c == WILL || c == WONT) state = c;
				else if (c == SB) state = SB;
				break;
			case DO: case WILL:
				reply[0] = IAC;
				reply[1] = state == DO ? WONT : (c == 1 || c == 3) ? DO : DONT;
				reply[2] = c;
				send(fd, reply, 3, MSG_NOSIGNAL);
				state = 0;
				break;
			case DONT: case WONT:
				state = 0;
				break;
			case SB:
				if (c == IAC) state = SE;
				break;
			case SE: /* IAC inside a subnegotiation */
				state = c == SE ? 0 : SB;
				break;
			}
		}
		kept = incompleteTail(data, len);
		report(env, cls, data, len - kept, 1);
		memmove(data, data + len - kept, kept);
	}
	if (g_sock == fd) g_sock = -1;
	close(fd);
	report(env, cls, NULL, 0, 0);
}

JNIEXPORT jint JNICALL Java_dallebex_feng_gao_TelnetAPIs_TelnetSend(JNIEnv *env, jclass cls, jstring data)
{
	if (g_sock < 0 || data == NULL) return -1;
	return sendString(env, data, 1);
}

JNIEXPORT jint JNICALL Java_dallebex_feng_gao_TelnetAPIs_TelnetInternalCmd(JNIEnv *env, jclass cls, jint cmdType, jstring cmdValue)
{
	unsigned char keys[3] = { 0x1B, '[', 'A' };
	int len;

	if (g_sock < 0) return -1;
	switch (cmdType) {
	case LOGOUT:
		shutdown(g_sock, SHUT_RDWR);
		return 0;
	case INTERUPT:
		keys[0] = 0x03;
		return sendAll(keys, 1);
	case ARROW_UP:
		return sendAll(keys, 3);
	case ARROW_DN:
		keys[2] = 'B';
		return sendAll(keys, 3);
	case CONSOLE_CLS:
		len = cmdValue == NULL ? 0 : (*env)->GetStringLength(env, cmdValue);
		if (len == 0) return 0;
		{
			unsigned char erase[len];
			memset(erase, '\b', len);
			return sendAll(erase, len);
		}
	case CMD_TAB:
		return cmdValue == NULL ? -1 : sendString(env, cmdValue, 0);
	}
	return -1;
}
