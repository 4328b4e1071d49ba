// JNI glue of com.prilano.soundtouch.SoundTouchHelper over the SoundTouch library (float samples).
#include <jni.h>
#include <soundtouch/SoundTouch.h>
#include <vector>

using soundtouch::SoundTouch;

extern "C" JNIEXPORT jshortArray JNICALL Java_com_prilano_soundtouch_SoundTouchHelper_process(
		JNIEnv *env, jclass cls, jint sampleRate, jfloat pitch, jfloat rateChange, jfloat tempoChange,
		jshortArray samples)
{
	jsize n = env->GetArrayLength(samples);
	std::vector<jshort> in(n);
	env->GetShortArrayRegion(samples, 0, n, in.data());
	std::vector<float> buf(in.begin(), in.end());

	SoundTouch st;
	st.setSampleRate(sampleRate);
	st.setChannels(1);
	st.setPitchSemiTones(pitch);
	st.setRateChange(rateChange);
	st.setTempoChange(tempoChange);
	st.putSamples(buf.data(), n);
	st.flush();

	std::vector<jshort> out;
	float chunk[1024];
	unsigned int got;
	while ((got = st.receiveSamples(chunk, 1024)) > 0) {
		for (unsigned int i = 0; i < got; i++) {
			float v = chunk[i];
			out.push_back(v > 32767 ? 32767 : v < -32768 ? -32768 : (jshort) v);
		}
	}
	jshortArray result = env->NewShortArray(out.size());
	env->SetShortArrayRegion(result, 0, out.size(), out.data());
	return result;
}
