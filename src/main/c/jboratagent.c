/* SHMWrapper's natives: a message is the POSIX shared memory object /jborat.<pid>.<sharedId> */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <sys/mman.h>
#include <unistd.h>

static void transfer(JNIEnv *env, jint pid, jint sharedId, jbyte *bytes, jint size, int writing) {
	char name[64], msg[96];
	snprintf(name, sizeof name, "/jborat.%d.%d", pid, sharedId);
	int fd = shm_open(name, writing ? O_CREAT | O_TRUNC | O_RDWR : O_RDONLY, 0600);
	if (!writing) shm_unlink(name);
	if (fd < 0 || (writing ? write(fd, bytes, size) : read(fd, bytes, size)) != size) {
		snprintf(msg, sizeof msg, "cannot %s %s", writing ? "write" : "read", name);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), msg);
	}
	close(fd);
}

JNIEXPORT void JNICALL Java_ch_usi_dag_jborat_remote_server_SHMWrapper_writeSM
		(JNIEnv *env, jclass cls, jint pid, jint sharedId, jbyteArray data, jint dataSize) {
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	transfer(env, pid, sharedId, bytes, dataSize, 1);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL Java_ch_usi_dag_jborat_remote_server_SHMWrapper_readSM
		(JNIEnv *env, jclass cls, jint pid, jint sharedId, jint shMemSize) {
	jbyteArray result = (*env)->NewByteArray(env, shMemSize);
	jbyte *bytes = (*env)->GetByteArrayElements(env, result, NULL);
	transfer(env, pid, sharedId, bytes, shMemSize, 0);
	(*env)->ReleaseByteArrayElements(env, result, bytes, 0);
	return result;
}
