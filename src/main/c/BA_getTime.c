/*
 * Native part of configgui.java.time.TimeC: the seconds and nanoseconds of this machine's
 * real-time clock.
 */
#include <time.h>
#include "configgui_java_time_TimeC.h"

JNIEXPORT jlongArray JNICALL Java_configgui_java_time_TimeC_gettingCTime(JNIEnv *env, jobject obj)
{
	struct timespec now;
	jlong values[2];
	jlongArray result = (*env)->NewLongArray(env, 2);

	if (result == NULL)
		return NULL;
	clock_gettime(CLOCK_REALTIME, &now);
	values[0] = (jlong) now.tv_sec;
	values[1] = (jlong) now.tv_nsec;
	(*env)->SetLongArrayRegion(env, result, 0, 2, values);
	return result;
}
