/*
 * err carries RecognizerTask.ERR_AUDIO or ERR_NO_MATCH; every call comes on the thread running
 * RecognizerTask.run.
 */
package com.obletia.icongo.android.sphinx;

import android.os.Bundle;

/** Receives the recognizer's results; the text is under the Bundle key "hyp". */
public interface RecognitionListener {
	void onPartialResults(Bundle b);

	void onResults(Bundle b);

	void onError(int err);
}
