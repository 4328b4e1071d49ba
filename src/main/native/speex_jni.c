/* JNI glue of com.prilano.speex.Speex over libspeex (encoder) and libspeexdsp (preprocessor).
 * One encoder and one preprocessor per process, kept between init and destroy. */
#include <jni.h>
#include <speex/speex.h>
#include <speex/speex_preprocess.h>

#define NB_FRAME 160

static void *enc;
static SpeexBits bits;
static SpeexPreprocessState *pre;

JNIEXPORT void JNICALL Java_com_prilano_speex_Speex_destroy(JNIEnv *env, jobject obj);

/* Speech starts above 90 % speech probability and lasts while it stays above 75 %: the library's
 * defaults (35 and 20) take stationary noise for speech. */
JNIEXPORT void JNICALL Java_com_prilano_speex_Speex_init(JNIEnv *env, jobject obj, jint size, jint rate)
{
	int on = 1, start = 90, cont = 75;
	Java_com_prilano_speex_Speex_destroy(env, obj);
	pre = speex_preprocess_state_init(size, rate);
	speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_VAD, &on);
	speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_PROB_START, &start);
	speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_PROB_CONTINUE, &cont);
	enc = speex_encoder_init(&speex_nb_mode);
	speex_encoder_ctl(enc, SPEEX_SET_VAD, &on);
	speex_encoder_ctl(enc, SPEEX_SET_DTX, &on);
	speex_encoder_ctl(enc, SPEEX_SET_SAMPLING_RATE, &rate);
	speex_bits_init(&bits);
}

JNIEXPORT void JNICALL Java_com_prilano_speex_Speex_destroy(JNIEnv *env, jobject obj)
{
	if (pre) {
		speex_preprocess_state_destroy(pre);
		speex_encoder_destroy(enc);
		speex_bits_destroy(&bits);
		pre = NULL;
		enc = NULL;
	}
}

/* Encodes one narrowband frame (the first NB_FRAME samples); false when DTX finds nothing worth sending. */
JNIEXPORT jboolean JNICALL Java_com_prilano_speex_Speex_encode(JNIEnv *env, jobject obj, jshortArray lin)
{
	spx_int16_t frame[NB_FRAME] = {0};
	jsize len = (*env)->GetArrayLength(env, lin);
	(*env)->GetShortArrayRegion(env, lin, 0, len < NB_FRAME ? len : NB_FRAME, frame);
	speex_bits_reset(&bits);
	return speex_encode_int(enc, frame, &bits) != 0;
}

/* Denoises one frame (init's frameSize samples) of lin from offset in place and returns the voice decision. */
JNIEXPORT jboolean JNICALL Java_com_prilano_speex_Speex_preprocess(JNIEnv *env, jobject obj, jshortArray lin, jint offset)
{
	jshort *samples = (*env)->GetShortArrayElements(env, lin, NULL);
	int voice = speex_preprocess_run(pre, samples + offset);
	(*env)->ReleaseShortArrayElements(env, lin, samples, 0);
	return voice != 0;
}

/* Feeds a frame to the noise estimate without changing it. */
JNIEXPORT void JNICALL Java_com_prilano_speex_Speex_update(JNIEnv *env, jobject obj, jshortArray frame)
{
	jshort *samples = (*env)->GetShortArrayElements(env, frame, NULL);
	speex_preprocess_estimate_update(pre, samples);
	(*env)->ReleaseShortArrayElements(env, frame, samples, JNI_ABORT);
}
