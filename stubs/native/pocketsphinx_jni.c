/* Stand-in for the pocketsphinx speech engine (not the real recognizer): the native decoder of
 * RecognizerTask. The text it "hears" is carried in the PCM itself: the bytes "SAY:" then the
 * UTF-8 bytes of the text, up to a zero byte or the end of the recording. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_com_obletia_icongo_android_sphinx_RecognizerTask_decode(JNIEnv *env, jclass cls,
		jbyteArray pcm, jint len)
{
	jbyte *b = (*env)->GetByteArrayElements(env, pcm, NULL);
	jstring hyp = NULL;
	int i, n;

	for (i = 0; i + 4 <= len; i++) {
		if (memcmp(b + i, "SAY:", 4) == 0) {
			char *text;
			i += 4;
			for (n = 0; i + n < len && b[i + n] != 0; n++)
				;
			text = malloc(n + 1);
			memcpy(text, b + i, n);
			text[n] = 0;
			hyp = (*env)->NewStringUTF(env, text);
			free(text);
			break;
		}
	}
	(*env)->ReleaseByteArrayElements(env, pcm, b, JNI_ABORT);
	return hyp;
}
