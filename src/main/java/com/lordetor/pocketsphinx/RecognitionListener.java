package com.lordetor.pocketsphinx;

import edu.cmu.pocketsphinx.Hypothesis;

/**
 * Callback contract for speech recognition events; a single session may deliver many partial
 * results before one final result, an error or a timeout.
 */
public interface RecognitionListener {

    /**
     * Called when partial recognition result is available.
     *
     * @param hypothesis partial recognition results
     */
    void onPartialResult(final Hypothesis hypothesis);

    /**
     * Called with full recognition result.
     *
     * @param hypothesis recognition results
     */
    void onResult(final Hypothesis hypothesis);

    /** Called at the beginning of a speech. */
    void onBeginningOfSpeech();

    /** Called after end of a speech. */
    void onEndOfSpeech();

    /**
     * Called when an error occurs.
     *
     * @param e error
     */
    void onError(Exception e);

    /** Called on timeout. */
    void onTimeout();

}
